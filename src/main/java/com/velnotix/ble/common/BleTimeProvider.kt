package com.velnotix.ble.common

import com.velnotix.elocsdk.ble.BleData.Companion.toHexByteArray
import com.velnotix.elocsdk.ble.BleTimeProviderDefaultImpl

/**
 * Time source of the B0 stack, read from the same server answer as [BleTimeProviderDefaultImpl].
 * The answer is either a unix timestamp in seconds (digits only) or a prebuilt hex set-time frame
 * (opcode 0x08, seconds at offset 2) that the server signed for the lock.
 */
open class BleTimeProvider {
    /**
     * With an admin key, build the set-time frame locally from [getTime] instead of [getTimeData].
     */
    var preferTimestamp = true

    private val source = BleTimeProviderDefaultImpl()

    /**
     * Milliseconds, 0 when the answer holds no time.
     */
    open fun getTime(sn: String): Long = timeOf(source.getTime(sn))

    /**
     * The hex set-time frame, or null when the answer is a bare timestamp.
     */
    open fun getTimeData(sn: String): String? = source.getTime(sn).takeUnless { isTimestamp(it) }

    companion object {
        fun isTimestamp(answer: String) = answer.isNotEmpty() && answer.all { it in '0'..'9' }

        fun timeOf(answer: String): Long =
            if (isTimestamp(answer)) answer.toLong() * 1000 else (answer.toHexByteArray().getUInt(2) ?: 0) * 1000
    }
}
