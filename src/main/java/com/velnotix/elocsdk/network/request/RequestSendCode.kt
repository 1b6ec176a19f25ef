/*
 * Builds the POST that asks the server to send a verification code. The account is the zone and
 * phone joined by a space, and the language tag comes from the device locale. On construction, the
 * same two parameters are signed with HMAC-SHA256, and the Base64 result is stored in signature.
 */
package com.velnotix.elocsdk.network.request

import android.util.Base64

import com.velnotix.elocsdk.network.HttpRequest
import com.velnotix.elocsdk.network.UrlParams

import io.ktor.http.Parameters

import java.util.Locale

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class RequestSendCode(zone: String, phone: String) :
    HttpRequest("POST", URI_SEND_CODE, UrlParams("account", "$zone $phone").addParam("lang", optLang())) {

    init {
        // These values must match the ones sent in UrlParams above, or the signature covers
        // different text than the request carries.
        signature = signFor(Parameters.build {
            append("account", "$zone $phone")
            append("lang", optLang())
        })
    }

    companion object {
        const val URI_SEND_CODE = "/v2/send/verify/code"

        private const val algorithm = "HmacSHA256"
        private val keySpec =
            SecretKeySpec("YOUR_HMAC_SIGNING_KEY".toByteArray(), algorithm)

        fun optLang(): String {
            val language = Locale.getDefault().language
            // Chinese with country CN gives zh-Hans, Chinese with any other or no country (e.g.
            // zh_TW) gives zh-Hant, Japanese gives ja, and anything else gives en.
            return when {
                language == Locale.CHINESE.language -> when (Locale.getDefault().country) {
                    Locale.SIMPLIFIED_CHINESE.country -> "zh-Hans"
                    else -> "zh-Hant"
                }
                language == Locale.JAPANESE.language -> "ja"
                else -> "en"
            }
        }

        private fun signFor(parameters: Parameters): String {
            // Keys are sorted so the signed text does not depend on insertion order, e.g.
            // account=86 123&lang=en. Values go in raw, without URL encoding, and a key with
            // several values joins them with ", ".
            val byteArray = parameters.entries()
                .sortedBy {
                    it.key
                }.joinToString("&") {
                    if (it.value.size == 1) {
                        "${it.key}=${it.value.first()}"
                    } else {
                        "${it.key}=${
                            it.value.joinToString {
                                it
                            }
                        }"
                    }
                }.toByteArray()
            return Base64.encodeToString(
                hmac(byteArray),
                Base64.NO_WRAP
            )
        }

        private fun hmac(message: ByteArray): ByteArray {
            // A fresh Mac is made on each call, since a Mac holds state between init and doFinal;
            // only the key spec is shared.
            val mac = Mac.getInstance(algorithm)
            mac.init(keySpec)
            return mac.doFinal(message)
        }
    }
}
