/*
 * Posts a registration form to "/user" and returns the raw response body as a string. The form
 * combines the user's fields from RegisterData with client credentials from ClientVerifyData.
 */
package com.velnotix.yisuobao.network.user

import com.google.gson.annotations.SerializedName
import com.velnotix.yisuobao.network.HttpApi
import com.velnotix.yisuobao.network.user.data.ClientVerifyData
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod

class RegisterApi(val data: RegisterData, val verify: ClientVerifyData = ClientVerifyData.DEFAULT_VERIFY) : HttpApi<String>(HttpMethod.Post, "/user") {
    /**
     * Gson names channel "reg_from", the same key getBody writes by hand. When the caller omits
     * channel, it is "app".
     */
    data class RegisterData(var zone: String, var username: String, var password: String, var code: String, @SerializedName("reg_from") var channel: String = "app")

    override fun getBody(): FormDataContent {
        return formDataContent {
            append("zone", data.zone)
            append("username", data.username)
            append("password", data.password)
            append("code", data.code)
            append("reg_from", data.channel)
            // If the caller passes no verify, these credentials come from
            // ClientVerifyData.DEFAULT_VERIFY.
            append("client_id", verify.clientId)
            append("client_secret", verify.clientKey)
        }
    }

    override suspend fun send(): String = HttpStatement(getRequest(), HttpApi.http).receive<String>()
}
