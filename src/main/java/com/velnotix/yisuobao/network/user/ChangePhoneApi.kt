/*
 * Sends a PUT form request to /user/phone/number with zone, phone and code, plus wxCode when one
 * is given. It always runs through the auth client and returns the response body as a String.
 */
package com.velnotix.yisuobao.network.user

import com.velnotix.yisuobao.network.HttpApi
import io.ktor.client.call.receive
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.complete
import io.ktor.http.HttpMethod

/**
 * 用户更换绑定手机
 *
 */
class ChangePhoneApi(
    val zone: String,
    val phone: String,
    val code: String,
    val wxCode: String? = null
) : HttpApi<String>(HttpMethod.Put, "/user/phone/number") {
    override fun getBody(): FormDataContent {
        return formDataContent {
            append("zone", zone)
            append("phone", phone)
            append("code", code)
            // wxCode defaults to null and is the only field that goes through appendOrIgnore.
            appendOrIgnore("wxCode", wxCode)
        }
    }

    override suspend fun send(): String {
        return HttpStatement(getRequest(), auth).executeUnsafe().let {
            try {
                return@let it.receive()
            } finally {
                // The response is completed in finally, whether or not receive succeeds.
                it.complete()
            }
        }
    }
}
