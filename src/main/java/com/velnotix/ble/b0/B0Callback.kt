/*
 * Reads the first byte of each notification from the lock as its opcode and calls the matching
 * hook. That hook's Boolean result becomes the result of the callback. Payload values start at
 * byte 6. Every hook returns false by default, so subclasses override only the events they need.
 * Codes with no case, including the error codes, go to onError as an unsigned 0..255 value.
 */
package com.velnotix.ble.b0

import com.velnotix.ble.common.DataCallback
import com.velnotix.ble.common.getUInt
import no.nordicsemi.android.ble.data.Data

open class B0Callback : DataCallback() {
    override val callback: ((Data) -> Boolean) = {
        when (it.getByte(0)) {
            B0OpCode.TX_UNLOCK_START.code -> onUnlockStart()
            B0OpCode.TX_UNLOCK_CMP.code -> onUnlockEnd()
            B0OpCode.TX_LOCK_START.code -> onLockStart()
            B0OpCode.TX_LOCK_CMP.code -> onLockEnd()
            // Byte 6 equal to 1 means unlocked; any other value, or a missing byte, gives false.
            B0OpCode.TX_LOCK_STATUS.code -> onLockState(it.getByte(6) == 1.toByte())
            B0OpCode.TX_BATT_VAL.code -> onBatteryPower(it.getByte(6)!!.toInt())
            // The device value is scaled by 1000, so seconds reach onTime as milliseconds; e.g. 5
            // becomes 5000.
            B0OpCode.TX_TIME_VAL.code -> onTime(it.getUInt(6)!! * 1000)
            B0OpCode.TX_SET_SYS_TIME_REQ.code -> onRequestTimeSync()
            B0OpCode.TX_ALARM_CFG_VAL.code -> onAlarmConfig(it.getByte(6) != 0.toByte())
            B0OpCode.TX_AUTO_UNLOCK_BATT_VAL.code -> onAutoUnlockPowerLevel(it.getByte(6)!!.toInt())
            else -> onError(it.getByte(0)?.toInt()?.and(0xFF))
        }
    }

    open fun onUnlockStart(): Boolean = false
    open fun onUnlockEnd(): Boolean = false
    open fun onLockStart(): Boolean = false
    open fun onLockEnd(): Boolean = false
    open fun onBatteryPower(power: Int): Boolean = false
    open fun onTime(time: Long): Boolean = false
    open fun onRequestTimeSync(): Boolean = false
    open fun onLockState(isUnlocked: Boolean): Boolean = false
    open fun onAlarmConfig(alarm: Boolean): Boolean = false
    open fun onAutoUnlockPowerLevel(level: Int): Boolean = false
    open fun onError(code: Int?): Boolean = false
}
