/*
 * Exchanges a phone number and verification code for a TokenData by posting them as form fields to
 * /phone/verify/code/sign/in, sent through the shared HttpApi.http client.
 */
package com.velnotix.yisuobao.network.user

import com.velnotix.yisuobao.network.HttpApi
import com.velnotix.yisuobao.network.user.data.TokenData
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod

class LoginByCodeApi(val data: LoginData) : HttpApi<TokenData>(HttpMethod.Post, "/phone/verify/code/sign/in") {
    data class LoginData(
        var zone: String,
        var phone: String,
        var code: String,
        var wxCode: String? = null
    )

    override fun getBody() = formDataContent {
        append("zone", data.zone)
        append("phone", data.phone)
        append("code", data.code)
        /**
         * wxCode may be null, so it goes through appendOrIgnore instead of append.
         */
        appendOrIgnore("wx_code", data.wxCode)
    }

    override suspend fun send(): TokenData = HttpStatement(getRequest(), HttpApi.http).receive()
}
