/*
 * Builds 20-byte BLE command frames: a type byte, a flags/length byte, a payload of the current
 * time in seconds plus optional period and option bytes, then a truncated HMAC-SHA1 over the
 * header and payload. The companion factories decode a hex key string. An 8-byte key counts as
 * admin and is used directly as the HMAC key. Any other key size is split into a 4-byte period,
 * which is appended to the payload, and the remaining secret bytes. Timestamps come from
 * elapsedRealtime plus timeOffset, so changing that offset shifts every generated time.
 */
package com.velnotix.elocsdk.ble

import android.os.SystemClock
import java.math.BigInteger
import java.security.MessageDigest
import kotlin.experimental.xor
import kotlin.math.max
import kotlin.math.min

open class BleData(
    private val type: Byte,
    val admin: Boolean,
    val data: ByteArray,
    val key: ByteArray
) {

    fun toByteArray(): ByteArray {
        val bytes = ByteArray(20)

        bytes[0] = type
        // low bit marks a non-admin key, upper nibble holds the payload length
        bytes[1] = ((if (admin) 0 else 1) or (data.size shl 4)).toByte()
        data.copyInto(bytes, 2)

        // The MAC covers only the header and payload. For example, 4 time bytes plus 4 period
        // bytes plus 1 option byte gives size 9, so a non-admin header byte is 0x91.
        val total = bytes.copyOf(data.size + 2)
        val hmac = hmac(total, key)

        // SHA-1 yields 20 bytes, so min chooses 18 - data.size. That fills exactly the rest of the
        // 20-byte frame, e.g. 9 MAC bytes after a 9-byte payload.
        hmac.copyInto(bytes, data.size + 2, 0, min(hmac.size, 18 - data.size))

        return bytes
    }

    companion object {

        const val SECRET_SIZE = 8

        /**
         * Wall-clock time minus uptime, so realTime tracks wall-clock milliseconds while advancing
         * with the monotonic elapsed clock.
         */
        var timeOffset = System.currentTimeMillis() - SystemClock.elapsedRealtime()
        var onlineTime = false

        private val realTime get() = SystemClock.elapsedRealtime() + timeOffset

        fun normal(type: Byte, key: String, option: Byte? = null): BleData {
            val bytes = key.toHexByteArray()
            val admin = bytes.size == SECRET_SIZE
            return if (admin) {
                BleData(type, admin, genData(option = option), bytes)
            } else {
                val period = bytes.sliceArray(0 until 4)
                val secret = bytes.sliceArray(4 until bytes.size)
                BleData(type, admin, genData(period, option), secret)
            }
        }

        fun unlock(key: String, mode: UnlockMode): BleData {
            val option = when (mode) {
                UnlockMode.MODE_AUTO -> 0x00
                UnlockMode.MODE_UNLOCK -> 0x01
                UnlockMode.MODE_LOCK -> 0x02
                UnlockMode.MODE_TOGGLE -> 0x03
            }
            return normal(0x01, key, option.toByte())
        }

        fun getLockState(key: String) = normal(0x11, key)

        fun getBatteryPower(key: String) = normal(0x06, key)

        fun getTime(key: String) = normal(0x0A, key)

        fun setTime(key: String, time: Long = realTime) = setTime(key.toHexByteArray(), time)

        /**
         * Same admin/non-admin split as normal, but with an explicit timestamp and no option byte.
         */
        fun setTime(key: ByteArray, time: Long = realTime): BleData {
            val admin = key.size == SECRET_SIZE
            return if (admin) {
                BleData(0x08, admin, genData(time = time), key)
            } else {
                val period = key.sliceArray(0 until 4)
                val secret = key.sliceArray(4 until key.size)
                BleData(0x08, admin, genData(period, null, time), secret)
            }
        }

        fun setAutoUnlockForLowBattery(key: String, level: Int) = normal(0x0E, key, level.toByte())

        fun getAutoUnlockForLowBattery(key: String) = normal(0x0F, key)

        fun setAlarm(key: String, alarm: Boolean) = normal(0x15, key, if (alarm) 0x01 else 0x00)

        fun getAlarm(key: String) = normal(0x13, key)

        // HMAC built by hand from inner (0x36) and outer (0x5c) padded keys
        internal fun hmac(data: ByteArray, key: ByteArray, algorithm: String = "SHA-1"): ByteArray {
            val digest = MessageDigest.getInstance(algorithm)
            // The key is zero-extended to the 64-byte block by xor, giving standard HMAC for keys
            // up to 64 bytes.
            digest.update(xor(ByteArray(64) { 0x36 }, key))
            val inner = digest.digest(data)
            digest.reset()
            digest.update(xor(ByteArray(64) { 0x5c }, key))
            return digest.digest(inner)
        }

        private fun xor(data: ByteArray, key: ByteArray): ByteArray {
            // The result has the longer input's length, and positions missing from either side
            // count as 0.
            return with(0 until max(data.size, key.size)) {
                val temp = ArrayList<Byte>(10)
                for (i in this)
                    temp.add((if (data.indices.contains(i)) data[i] else 0) xor (if (key.indices.contains(i)) key[i] else 0))
                temp.toByteArray()
            }
        }

        /**
         * Two characters per byte, high nibble first. Characters that are not digits or letters
         * become 0.
         */
        fun String.toHexByteArray() = ByteArray((length + 1) / 2) { index ->
            ((this[index * 2].toHexInt() shl 4) + this[index * 2 + 1].toHexInt()).toByte()
        }

        private fun Char?.toHexInt() = if (this == null) 0 else when (this) {
            in '0'..'9' -> toInt() - '0'.toInt()
            in 'a'..'z' -> toInt() - 'a'.toInt() + 10
            in 'A'..'Z' -> toInt() - 'A'.toInt() + 10
            else -> 0
        }

        private fun genData(
            period: ByteArray? = null,
            option: Byte? = null,
            time: Long = realTime
        ): ByteArray {
            // BigInteger gives minimal big-endian two's-complement bytes, so the payload length
            // varies with the value and gains a leading zero byte when the top bit is set.
            var data = BigInteger.valueOf(time / 1000).toByteArray()
            if (period != null) {
                data += period
            }
            if (option != null) {
                data += option
            }
            return data
        }

    }
}
