/*
 * Posts raw QR code text as the single form field qrcode_data to /qrcode/data and returns the
 * server reply as a String.
 */
package com.velnotix.yisuobao.network.other

import com.velnotix.yisuobao.network.HttpApi

import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod

class UploadQrcodeApi(val data: String) : HttpApi<String>(HttpMethod.Post, "/qrcode/data") {

    override fun getBody() : FormDataContent {
        return formDataContent {
            // data is sent verbatim; no parsing or validation happens here.
            append("qrcode_data", data)
        }
    }

    // Sent with the authenticated client.
    override suspend fun send(): String {
        return HttpStatement(getRequest(), HttpApi.auth).receive<String>()
    }
}
