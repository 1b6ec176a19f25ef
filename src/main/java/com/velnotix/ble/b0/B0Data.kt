/*
 * Builds the signed 20-byte command frames for the lock and keeps the clock used to timestamp
 * them. Each public command picks an opcode and an optional payload. The private build step
 * prepends the opcode and a length/flag byte to the timestamp, appends an HMAC of that message,
 * and truncates the result. realTime is elapsed realtime plus a stored offset, so once it is set
 * it keeps advancing with the monotonic clock.
 */
package com.velnotix.ble.b0

import android.os.SystemClock
import com.velnotix.ble.common.bytes
import com.velnotix.ble.common.getUInt
import com.velnotix.ble.common.hmac

@Suppress("unused")
object B0Data {
    private var offsetTime: Long = 0
    /**
     * The starting value makes realTime track System.currentTimeMillis until it is set.
     */
    private var bootTime: Long = System.currentTimeMillis() - SystemClock.elapsedRealtime() + offsetTime
    var realTime: Long
        get() = SystemClock.elapsedRealtime() + bootTime
        set(value) {
            offsetTime = value - System.currentTimeMillis()
            // Later reads return value plus the realtime that has elapsed since this assignment.
            bootTime = value - SystemClock.elapsedRealtime()
        }

    private fun build(
        opCode: B0OpCode,
        key: String,
        option: ByteArray? = null,
        time: Long = realTime
    ): ByteArray = build(opCode, key.toHexByteArray(), option, time)

    private fun build(
        opCode: B0OpCode,
        key: ByteArray,
        option: ByteArray? = null,
        time: Long = realTime
    ): ByteArray {
        val timestamp: ByteArray
        val secret: ByteArray
        val flag: Byte
        // A key of exactly 8 bytes signs the message directly and uses flag 0. Any other length
        // uses flag 1.
        if (key.size == 8) {
            secret = key
            flag = 0
            timestamp = (time / 1000).toInt().bytes()
        } else {
            // Longer keys: the first 4 bytes are sent after the timestamp, the rest signs the message
            secret = key.sliceArray(4 until key.size)
            flag = 1
            timestamp = (time / 1000).toInt().bytes() + key.sliceArray(0 until 4)
        }
        val info = timestamp + (option ?: byteArrayOf())
        // The high nibble holds the info length and the low bit holds the flag. E.g. an 8-byte key
        // with one option byte gives 5 bytes, so 0x50. A 12-byte key with no option gives 8 bytes,
        // so 0x81.
        val msg = byteArrayOf(opCode.code, (info.size shl 4 or flag.toInt()).toByte()) + info
        // E.g. an 8-byte key with no option makes a 6-byte message, so up to 14 MAC bytes fit in
        // the frame.
        return (msg + msg.hmac(key = secret)).sliceArray(0 until 20)
    }

    fun unlock(key: String, mode: UnlockMode): ByteArray = build(
        opCode = B0OpCode.RX_UNLOCK,
        key = key,
        option = byteArrayOf(mode.code)
    )

    fun getLockState(key: String): ByteArray = build(
        opCode = B0OpCode.RX_REQ_LOCK_STATUS,
        key = key
    )

    fun getAlarm(key: String): ByteArray = build(
        opCode = B0OpCode.RX_REQ_ALARM_CFG_VAL,
        key = key
    )

    fun setAlarm(key: String, alarm: Boolean): ByteArray = build(
        opCode = B0OpCode.RX_SET_ALARM_CFG_VAL,
        key = key,
        option = byteArrayOf(if (alarm) 1 else 0)
    )

    fun getAutoUnlockOnLowBattery(key: String): ByteArray = build(
        opCode = B0OpCode.RX_REQ_AUTO_UNLOCK_BATT_VAL,
        key = key
    )

    fun setAutoUnlockOnLowBattery(key: String, powerLevel: Int): ByteArray = build(
        opCode = B0OpCode.RX_SET_AUTO_UNLOCK_BATT_VAL,
        key = key,
        option = byteArrayOf(powerLevel.toByte())
    )

    fun getBatteryPower(key: String): ByteArray = build(
        opCode = B0OpCode.RX_REQ_BATT_VAL,
        key = key
    )

    fun getTime(key: String): ByteArray = build(
        opCode = B0OpCode.RX_REQ_TIME_VAL,
        key = key
    )

    fun setTime(key: String, time: Long): ByteArray {
        // The clock is set first, so build's default timestamp is this time in seconds.
        realTime = time
        return build(
            opCode = B0OpCode.RX_SET_SYS_TIME,
            key = key
        )
    }

    /**
     * Takes a frame that is already built, as hex. Its seconds field at offset 2, just after the
     * two header bytes, resets the clock, and the frame is returned as it is. Any other opcode
     * throws.
     */
    fun setTime(data: String): ByteArray {
        val result = data.toHexByteArray()
        if (result[0] == B0OpCode.RX_SET_SYS_TIME.code) {
            realTime = result.getUInt(2)!! * 1000L
            return result
        } else throw IllegalArgumentException("Invalid data.")
    }

    fun setPowerOff(key: String): ByteArray = build(
        opCode = B0OpCode.RX_SET_POWER_OFF,
        key = key
    )

    fun enterOta(key: String): ByteArray = build(
        opCode = B0OpCode.RX_ENTER_OTA,
        key = key
    )

    fun exitOta(key: String): ByteArray = build(
        opCode = B0OpCode.RX_EXIT_OTA,
        key = key
    )

    /**
     * An odd-length string gets a low nibble of 0 in its last byte; e.g. "abc" becomes 0xAB, 0xC0.
     */
    private fun String.toHexByteArray(): ByteArray = ByteArray((length + 1) / 2) { index ->
        ((toHexInt(this[index * 2]) shl 4) + toHexInt(getOrNull(index * 2 + 1))).toByte()
    }

    /**
     * Letters map from 10 upward whatever their case. Any other character, and null, map to 0.
     */
    private fun toHexInt(c: Char?): Int = when (c) {
        in '0'..'9' -> c!! - '0'
        in 'a'..'z' -> c!! - 'a' + 10
        in 'A'..'Z' -> c!! - 'A' + 10
        else -> 0
    }
}
