/*
 * Fetches a lock's timestamp string from the SDK server with a blocking HTTP GET, so it must run
 * off the Android main thread.
 */
package com.velnotix.elocsdk.ble

import com.velnotix.elocsdk.ElocSDK
import com.velnotix.elocsdk.ble.error.NetworkException
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONException
import org.json.JSONObject

/**
 * Open, so a subclass can override getTime.
 */
open class BleTimeProviderDefaultImpl : BleTimeProvider {
    @Throws(IOException::class, JSONException::class)
    override fun getTime(sn: String): String {
        // The serial number is URL-encoded, so A B is sent as A+B.
        val url = URL(ElocSDK.baseUri + "/open-api/ble/unix/timestamp?sn=" + URLEncoder.encode(sn, "UTF-8"))
        val connection = url.openConnection() as HttpURLConnection
        if (connection.responseCode == HttpURLConnection.HTTP_OK) {
            val bytes = connection.inputStream.use { it.readBytes() }
            // Returns the data field of the JSON body; if that field is missing, getString throws
            // JSONException.
            return JSONObject(bytes.toString(Charsets.UTF_8)).getString("data")
        } else {
            // An error without a body has no error stream.
            val bytes = connection.errorStream?.use { it.readBytes() } ?: ByteArray(0)
            throw NetworkException.build(bytes.toString(Charsets.UTF_8))
        }
    }
}
