/*
 * Watches incoming BLE data for the device's set-time or grant-expire request, answers it by
 * fetching a time for the device serial and calling setTime, then replays the command that was in
 * flight. Each run overload records its command in lastCmd under the mutex before executing it, so
 * a time request arriving mid-command triggers one retry.
 */
package com.velnotix.ble.b0

import com.velnotix.ble.common.DataCallback
import com.velnotix.ble.common.DataDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import no.nordicsemi.android.ble.data.Data

class B0SyncTimeCallback(private val manager: B0Manager): DataCallback() {
    private val scope = CoroutineScope(Dispatchers.IO) + CoroutineExceptionHandler { _, exception ->
        exception.printStackTrace()
    }

    /**
     * Command currently in flight, shared between the run methods and the sync coroutine; taking
     * it for replay clears it.
     */
    private var lastCmd: (suspend () -> Unit)? = null
    private val mutex = Mutex()
    // 处理同步时间的DataReceived回调
    override val callback: ((Data) -> Boolean) = {
        if (it.getByte(0) == B0OpCode.TX_SET_SYS_TIME_REQ.code || it.getByte(0) == B0OpCode.TX_GRANT_EXPIRE.code) {
            val sn = manager.device.name?.run {
                substring(3) // B0-9C14031XXXXX
            }
            // A device with no name never gets a time sync.
            if (sn != null) {
                scope.launch(Dispatchers.IO) {
                    try {
                        val timeProvider = B0Manager.timeProvider
                        // Only a 16-character key with a timestamp-preferring provider uses the
                        // numeric time, where 0 means none; otherwise null time data aborts.
                        if (manager.key.length == 16 && timeProvider.preferTimestamp) {
                            val time = timeProvider.getTime(sn)
                            if (time == 0L) return@launch
                            manager.setTime(time)
                        } else {
                            val time = timeProvider.getTimeData(sn)?: return@launch
                            manager.setTime(time)
                        }
                        // 时间同步完成后重新执行被打断的指令
                        val cmd = mutex.withLock {
                            // Taking and clearing under the lock means one sync replays a command
                            // once.
                            lastCmd?.also {
                                lastCmd = null
                            }
                        }
                        cmd?.invoke()
                    } catch (_: Exception){}
                }

            }
        }
        false
    }

    /**
     * Never cleared afterwards, so this command stays replayable until a sync takes it or another
     * run replaces it.
     */
    suspend fun run(cmd: suspend () -> Unit) {
        mutex.withLock {
            lastCmd = cmd
        }
        cmd()
    }

    suspend fun run(dispatcher: DataDispatcher, cmd: suspend () -> Unit, code: ByteArray): Data {
        try {
            mutex.withLock {
                lastCmd = cmd
            }
            return dispatcher.listenForCode(cmd, code)
        } finally {
            mutex.withLock {
                // The equality check keeps a newer command registered meanwhile from being erased.
                if (lastCmd == cmd) lastCmd = null
            }
        }
    }

    suspend fun run(dispatcher: DataDispatcher, cmd: suspend () -> Unit, callback: (Data) -> Boolean): Data {
        try {
            mutex.withLock {
                lastCmd = cmd
            }
            return dispatcher.listenFor(cmd, callback)
        } finally {
            mutex.withLock {
                if (lastCmd == cmd) lastCmd = null
            }
        }
    }
}
