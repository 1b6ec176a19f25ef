/*
 * Wraps a failed server reply as an IOException with a numeric code; build reads error_code and
 * message from a JSON body, and falls back to code 0 with the raw text when parsing fails.
 */
package com.velnotix.elocsdk.ble.error

import java.io.IOException

import org.json.JSONObject

class NetworkException(
    val code: Int,
    message: String
) : IOException(message) {
    companion object {
        fun build(rawContent: String): NetworkException {
            try {
                val jsonObject = JSONObject(rawContent)
                return NetworkException(
                    jsonObject.getInt("error_code"),
                    jsonObject.optString("message")
                )
            } catch(e: Exception) {
                return NetworkException(0, rawContent)
            }
        }
    }
}
