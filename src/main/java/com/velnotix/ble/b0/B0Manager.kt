/*
 * Controls a B0 lock over BLE. Each command builds a packet through B0Data, mostly keyed with key,
 * and sends it with sendSync. Most commands go through syncTimeCallback, which the GATT callback
 * registers with the shared dispatcher during initialize. Queries then wait for a reply whose
 * first byte matches a B0OpCode and read their value from it. Each public command comes as a
 * suspend method plus a ResultCallback twin that wraps it in safeCallWithTimeout. Firmware updates
 * reuse the inherited Dialog SUOTA flow, preceded by enterOta.
 */
package com.velnotix.ble.b0

import android.bluetooth.BluetoothDevice
import android.content.Context
import com.velnotix.ble.common.BleTimeProvider
import com.velnotix.ble.common.ResultCallback
import com.velnotix.ble.common.UUIDs
import com.velnotix.ble.common.getUInt
import com.velnotix.ble.ota.dialog.DialogSuotaManager
import no.nordicsemi.android.ble.data.Data

open class B0Manager(context: Context, device: BluetoothDevice, var key: String) : DialogSuotaManager(context, device) {
    companion object {
        /**
         * Held in the companion object, so one provider is shared by every B0Manager instance.
         */
        var timeProvider = BleTimeProvider()
    }

    /**
     * Built with this manager and added to the dispatcher in B0BleManagerGattCallback.initialize.
     */
    private val syncTimeCallback = B0SyncTimeCallback(this)

    override fun getGattCallback(): BleManagerGattCallback {
        return B0BleManagerGattCallback()
    }

    suspend fun unlock(unlockMode: UnlockMode = UnlockMode.AUTO, waitForComplete: Boolean = false) {
        // 如果指定的是开关锁模式，那么获取当前锁的状态，如果已经是锁状态，那么改为开锁模式
        val mode = when (unlockMode) {
            // TOGGLE costs an extra round trip through getLockState: true maps to LOCK and false
            // to UNLOCK, so the packet built below never carries TOGGLE.
            UnlockMode.TOGGLE -> if (getLockState()) UnlockMode.LOCK else UnlockMode.UNLOCK
            else -> unlockMode
        }
        // Picks the reply that ends the wait, and waitForComplete chooses between the completion
        // and start opcodes. For example, AUTO with waitForComplete waits for TX_LOCK_CMP, and
        // without it waits for TX_UNLOCK_START. Any other mode returns false, so no reply can
        // satisfy it.
        val predicate: (data: Data) -> Boolean = {
            when (mode) {
                UnlockMode.UNLOCK -> if (waitForComplete) it.getByte(0) == B0OpCode.TX_UNLOCK_CMP.code else it.getByte(0) == B0OpCode.TX_UNLOCK_START.code
                UnlockMode.AUTO -> if (waitForComplete) it.getByte(0) == B0OpCode.TX_LOCK_CMP.code else it.getByte(0) == B0OpCode.TX_UNLOCK_START.code
                UnlockMode.LOCK -> if (waitForComplete) it.getByte(0) == B0OpCode.TX_LOCK_CMP.code else it.getByte(0) == B0OpCode.TX_LOCK_START.code
                else -> false
            }
        }
        // 先同步时间，完成之后再开锁
        syncTimeCallback.run(dispatcher, { sendSync(B0Data.unlock(key, mode)) }, predicate)
    }

    fun unlock(unlockMode: UnlockMode, waitForComplete: Boolean, callback: ResultCallback<in Boolean>?) {
        // Two nested timed calls run here. The outer one runs requireConnect, and only if it
        // reports true does the inner one run unlock, with the same timeout. Otherwise the caller
        // gets false with the outer exception.
        safeCallWithTimeout(ResultCallback { isConnect, exception ->
            if (isConnect) {
                safeCallWithTimeout(callback, false, timeout) {
                    unlock(unlockMode, waitForComplete)
                    true
                }
            } else {
                callback?.onResult(false, exception)
            }
        }, false, timeout) {
            requireConnect()
            true
        }
    }

    suspend fun getTime(): Long {
        // Listens on the dispatcher directly rather than through syncTimeCallback, and accepts any
        // of three opcodes as the answer.
        val res = dispatcher.listenFor({ sendSync(B0Data.getTime(key)) }, {
            it.getByte(0) == B0OpCode.TX_TIME_VAL.code || it.getByte(0) == B0OpCode.TX_SET_SYS_TIME_REQ.code || it.getByte(0) == B0OpCode.TX_GRANT_EXPIRE.code
        })
        // Only a TX_TIME_VAL reply carries a time, so the other two accepted replies both yield 0.
        return if (res.getByte(0) == B0OpCode.TX_TIME_VAL.code) {
            // 设置的时间值为秒级的时间戳，这里转成毫秒级的并进行读取
            val time = getUInt(res, 2)
            // The seconds value read at offset 2 is scaled to milliseconds, so 1000 becomes
            // 1000000. The !! throws if getUInt yields null.
            time!! * 1000
        } else {
            0
        }
    }

    fun getTime(callback: ResultCallback<in Long>?) {
        safeCallWithTimeout(callback, null) {
            getTime()
        }
    }

    suspend fun setTime(time: Long) {
        sendSync(B0Data.setTime(key, time))
    }

    fun setTime(time: Long, callback: ResultCallback<in Boolean>?) {
        safeCallWithTimeout(callback, false) {
            setTime(time)
            true
        }
    }

    suspend fun setTime(data: String) {
        // This overload sends caller-prepared data, so key is not used and syncTimeCallback is
        // bypassed.
        sendSync(B0Data.setTime(data))
    }

    fun setTime(data: String, callback: ResultCallback<in Boolean>?) {
        safeCallWithTimeout(callback, false) {
            setTime(data)
            true
        }
    }

    suspend fun getLockState(): Boolean {
        val res = syncTimeCallback.run(dispatcher, { sendSync(B0Data.getLockState(key)) }, byteArrayOf(B0OpCode.TX_LOCK_STATUS.code))
        // Byte 6 of the TX_LOCK_STATUS reply is the state: exactly 1 gives true, and any other
        // value gives false.
        return res.getByte(6) == 1.toByte()
    }

    fun getLockState(callback: ResultCallback<in Boolean>?) {
        safeCallWithTimeout(callback, null) {
            getLockState()
        }
    }

    suspend fun getBatteryPower(): Int {
        val res = syncTimeCallback.run(dispatcher, { sendSync(B0Data.getBatteryPower(key)) }, byteArrayOf(B0OpCode.TX_BATT_VAL.code))
        // The byte is signed, so 0x64 gives 100, while a value of 0x80 or above would come out
        // negative.
        return res.getByte(6)!!.toInt()
    }

    fun getBatteryPower(callback: ResultCallback<in Int>?) {
        safeCallWithTimeout(callback, null) {
            getBatteryPower()
        }
    }

    suspend fun getAlarm(): Boolean {
        val res = syncTimeCallback.run(dispatcher, { sendSync(B0Data.getAlarm(key)) }, byteArrayOf(B0OpCode.TX_ALARM_CFG_VAL.code))
        return res.getByte(6) == 1.toByte()
    }

    fun getAlarm(callback: ResultCallback<in Boolean>?) {
        safeCallWithTimeout(callback, null) {
            getAlarm()
        }
    }

    suspend fun setAlarm(alarm: Boolean) {
        // Unlike the getters, no reply opcode is passed here, so nothing is matched against a
        // response.
        syncTimeCallback.run {
            sendSync(B0Data.setAlarm(key, alarm))
        }
    }

    fun setAlarm(alarm: Boolean, callback: ResultCallback<in Boolean>?) {
        safeCallWithTimeout(callback, false) {
            setAlarm(alarm)
            true
        }
    }

    suspend fun setAutoUnlockOnLowBattery(autoUnlock: Boolean) {
        val name = device.name
        // Worked cases: a disabled setting sends 0, a device named "B1x" sends 62, and any other
        // name sends 20.
        val volt = when {
            !autoUnlock -> 0
            name.startsWith("B0") || name.startsWith("B1") -> 62
            else -> 20
        }
        syncTimeCallback.run {
            sendSync(B0Data.setAutoUnlockOnLowBattery(key, volt))
        }
    }

    fun setAutoUnlockOnLowBattery(autoUnlock: Boolean, callback: ResultCallback<in Boolean>?) {
        safeCallWithTimeout(callback, false) {
            setAutoUnlockOnLowBattery(autoUnlock)
            true
        }
    }

    suspend fun getAutoUnlockOnLowBattery(): Int {
        val res = syncTimeCallback.run(dispatcher, { sendSync(B0Data.getAutoUnlockOnLowBattery(key)) }, byteArrayOf(B0OpCode.TX_AUTO_UNLOCK_BATT_VAL.code))
        // Returns byte 6 of the TX_AUTO_UNLOCK_BATT_VAL reply as a signed Int, the value
        // setAutoUnlockOnLowBattery writes.
        return res.getByte(6)!!.toInt()
    }

    fun getAutoUnlockOnLowBattery(callback: ResultCallback<in Int>?) {
        safeCallWithTimeout(callback, null) {
            getAutoUnlockOnLowBattery()
        }
    }

    suspend fun setPowerOff() {
        syncTimeCallback.run {
            sendSync(B0Data.setPowerOff(key))
        }
    }

    fun setPowerOff(callback: ResultCallback<in Boolean>?) {
        safeCallWithTimeout(callback, false) {
            setPowerOff()
            true
        }
    }

    suspend fun enterOta() {
        syncTimeCallback.run {
            sendSync(B0Data.enterOta(key))
        }
    }

    fun enterOta(callback: ResultCallback<in Boolean>?) {
        safeCallWithTimeout(callback, false) {
            enterOta()
            true
        }
    }

    suspend fun exitOta() {
        syncTimeCallback.run {
            sendSync(B0Data.exitOta(key))
        }
    }

    fun exitOta(callback: ResultCallback<in Boolean>?) {
        safeCallWithTimeout(callback, false) {
            exitOta()
            true
        }
    }

    /**
     * Replaces the SUOTA parameters inherited from DialogSuotaManager with this fixed set for B0
     * devices.
     */
    override val otaSettings: OtaSettings
        get() = OtaSettings(0, 19, 3, 0, 1, 4)

    override suspend fun ota(source: ByteArray, callback: ResultCallback<in OtaProgress>?) {
        // The lock is switched into OTA mode before the inherited transfer starts. exitOta is sent
        // here only when the transfer throws, and the exception is then rethrown to the caller.
        enterOta()
        try {
            super.ota(source, callback)
        } catch (e: Exception) {
            exitOta()
            throw e
        }
    }

    /**
     * Binds this manager's traffic to the B0_DATA_RX and B0_DATA_TX characteristics.
     */
    private inner class B0BleManagerGattCallback : BaseBleManagerGattCallback(UUIDs.B0_DATA_RX, UUIDs.B0_DATA_TX) {

        override fun initialize() {
            super.initialize()
            // Runs after the base setup, so syncTimeCallback joins the dispatcher only once the
            // link is initialized.
            dispatcher.addCallback(syncTimeCallback)
        }

    }
}
