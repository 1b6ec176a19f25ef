package com.velnotix.ble.common

import com.velnotix.elocsdk.ble.BleData
import no.nordicsemi.android.ble.data.Data

/**
 * 4 bytes, big-endian, as the frames carry their timestamp.
 */
fun Int.bytes(): ByteArray = byteArrayOf((this shr 24).toByte(), (this shr 16).toByte(), (this shr 8).toByte(), toByte())

/**
 * HMAC-SHA1 of this message, shared with the older frame builder.
 */
fun ByteArray.hmac(key: ByteArray): ByteArray = BleData.hmac(this, key)

/**
 * Unsigned big-endian 32-bit value at offset, or null when the 4 bytes are not all there.
 */
fun ByteArray.getUInt(offset: Int): Long? {
    if (offset < 0 || offset + 4 > size) return null
    return (offset until offset + 4).fold(0L) { value, i -> (value shl 8) or (this[i].toLong() and 0xFF) }
}

fun Data.getUInt(offset: Int): Long? = value?.getUInt(offset)

@JvmName("getUIntOf")
fun getUInt(data: Data, offset: Int): Long? = data.getUInt(offset)
