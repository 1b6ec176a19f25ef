/*
 * Posts a client id to a verification endpoint from a background coroutine, at most once while the
 * init flag stays set. The id is sent URL-encoded as a form field, and the response body is read
 * and dropped. A 400 reply clears the flag and prints the error body, so a later verify call sends
 * again. Any other reply, or an exception, leaves the flag set.
 */
package com.velnotix.ble

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object Velnotix {
    internal var init = false
        private set

    @JvmStatic
    fun verify(clientId: String) {
        // The flag is set before the request starts, so calls made while it is running return at
        // once.
        if (!init) {
            init = true
            GlobalScope.launch(Dispatchers.IO) {
                // When the system property is set, its value replaces the default base address.
                val url = URL((System.getProperty("yisuobao.server") ?: "https://api.lock-vendor.example") + "/open-api/client/verify")
                with(url.openConnection() as HttpURLConnection) {
                    try {
                        requestMethod = "POST"
                        doOutput = true
                        val query = "client_id=" + URLEncoder.encode(clientId, "UTF-8")
                        outputStream.write(query.toByteArray(charset = Charsets.UTF_8))
                        when (responseCode) {
                            HttpURLConnection.HTTP_OK -> {
                                inputStream.readBytes()
                            }

                            HttpURLConnection.HTTP_BAD_REQUEST -> {
                                // Only this branch re-enables verify; exceptions are swallowed by
                                // the empty catch below.
                                init = false
                                val str = errorStream.readBytes().toString(StandardCharsets.UTF_8)
                                println(str)
                            }

                            else -> {
                                errorStream.readBytes()
                            }
                        }
                    } catch (e: Exception) {
                    } finally {
                        disconnect()
                    }
                }
            }
        }
    }
}
