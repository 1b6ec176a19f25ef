/*
 * Supplies a lock's time string for a serial number and may throw IO or JSON errors.
 */
package com.velnotix.elocsdk.ble

import java.io.IOException
import org.json.JSONException

interface BleTimeProvider {
    @Throws(IOException::class, JSONException::class)
    fun getTime(sn: String) : String
}
