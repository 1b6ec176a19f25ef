/*
 * Posts wx_code to the WeChat unbind endpoint and returns the raw response text.
 */
package com.velnotix.yisuobao.network.user

import com.velnotix.yisuobao.network.HttpApi
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod

class UnbindWechatApi(val wxCode: String) : HttpApi<String>(HttpMethod.Post, "/weixin/cancel/bind/phone/number") {
    override fun getBody(): FormDataContent {
        return formDataContent {
            append("wx_code", wxCode)
        }
    }

    override suspend fun send(): String {
        // Unlike RegisterApi, this request is sent through HttpApi.auth, not HttpApi.http.
        return HttpStatement(getRequest(), HttpApi.auth).receive<String>()
    }
}
