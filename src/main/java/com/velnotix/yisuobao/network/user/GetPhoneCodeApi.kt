/*
 * Asks the server for a phone verification code by posting zone and phone as form fields to
 * /phone/verify/code, and returns the raw reply as a String.
 */
package com.velnotix.yisuobao.network.user

import com.velnotix.yisuobao.network.HttpApi
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod

class GetPhoneCodeApi(val zone: String, val phone: String) : HttpApi<String>(HttpMethod.Post, "/phone/verify/code") {
    override fun getBody(): FormDataContent = formDataContent {
        append("zone", zone)
        append("phone", phone)
        // type is always the fixed value velnotix, whatever zone and phone hold.
        append("type", "velnotix")
    }

    override suspend fun send(): String {
        // Sent through http, not through auth as GetUserInfoApi is.
        return HttpStatement(getRequest(), http).receive()
    }
}
