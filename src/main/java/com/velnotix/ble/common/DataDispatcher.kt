/*
 * Fans incoming BLE profile data out to registered callbacks; a callback that returns true has
 * finished and is removed. onDataReceived runs the callbacks on an IO scope. listen, addCallback,
 * removeCallback and clear change the same list under the same mutex, blocking their caller with
 * runBlocking. listenFor registers a one-shot callback before starting onPrepared, so a reply to
 * whatever onPrepared sends is not missed, then suspends until a matching packet comes.
 */
package com.velnotix.ble.common

import android.bluetooth.BluetoothDevice
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import no.nordicsemi.android.ble.callback.profile.ProfileDataCallback
import no.nordicsemi.android.ble.data.Data

class DataDispatcher: ProfileDataCallback {
    /**
     * The empty handler discards exceptions from launched coroutines, including any thrown by a
     * callback during removeAll.
     */
    private val scope = CoroutineScope(Dispatchers.IO) + CoroutineExceptionHandler { _, _ -> }
    private val mutex = Mutex()

    private val callbacks = mutableListOf<DataCallback>()

    override fun onDataReceived(device: BluetoothDevice, data: Data) {
        // Each packet's coroutine starts on the calling thread and takes the lock, or queues for it,
        // before this returns; the mutex is fair, so callbacks see packets in arrival order.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            mutex.withLock {
                // A callback that reports the data as handled is dropped from the list
                callbacks.removeAll { it(data) }
            }
        }
    }

    /**
     * The mutex is held while callbacks run and is not reentrant, so this must not be called from
     * inside a callback, or it blocks forever.
     */
    fun listen(callback: (Data) -> Boolean): DataCallback {
        val dataCallback = DataCallback(callback)
        runBlocking {
            mutex.withLock {
                callbacks.add(dataCallback)
            }
        }

        return dataCallback
    }

    /**
     * The default predicate accepts the first packet that arrives.
     */
    suspend fun listenFor(onPrepared: suspend () -> Unit, callback: (Data) -> Boolean = { true }): Data {
        var dataCallback: DataCallback? = null

        try {
            return suspendCancellableCoroutine { continuation ->
                dataCallback = listen { data ->
                    if (callback(data)) {
                        continuation.resume(data)

                        true
                    } else { false }
                }

                // Launched only after the callback is in the list; an exception from onPrepared
                // ends the wait with that exception.
                scope.launch {
                    try {
                        onPrepared()
                    } catch (e: Exception) {
                        continuation.resumeWithException(e)
                    }
                }
            }
        } finally {
            // Runs on a match, a failure or cancellation; after a match removeAll has already
            // dropped the callback, so this remove finds nothing.
            mutex.withLock {
                if (dataCallback != null) {
                    callbacks.remove(dataCallback!!)
                }
            }
        }
    }

    suspend fun listenForCode(onPrepared: suspend () -> Unit, code: ByteArray): Data {
        // Matches on the opcode in byte 0; callers read the value further in.
        return listenFor(onPrepared) { data -> data.getByte(0)?.let { code.contains(it) } == true }
    }

    fun addCallback(callback: DataCallback) {
        runBlocking {
            mutex.withLock {
                // A callback already in the list is not added a second time.
                if (!callbacks.contains(callback)) {
                    callbacks.add(callback)
                }
            }
        }
    }

    @Throws(InterruptedException::class)
    fun removeCallback(callback: DataCallback) {
        runBlocking {
            mutex.withLock {
                callbacks.remove(callback)
            }
        }
    }

    fun clear () {
        runBlocking {
            mutex.withLock {
                callbacks.clear()
            }
        }
    }
}
