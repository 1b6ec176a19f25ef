/*
 * Builds a POST to the sign-in path whose form body carries the given code. The response is
 * decoded as TokenData and sent through the http client rather than auth.
 */
package com.velnotix.yisuobao.network.user

import com.velnotix.yisuobao.network.HttpApi
import com.velnotix.yisuobao.network.user.data.TokenData
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod

class LoginByWechatApi(val code: String) : HttpApi<TokenData>(HttpMethod.Post, "/weixin/sign/in") {
    override fun getBody(): FormDataContent {
        return formDataContent {
            append("code", code)
        }
    }

    override suspend fun send(): TokenData {
        // The TokenData result type comes from the call's expected return type in receive().
        return HttpStatement(getRequest(), http).receive()
    }
}
