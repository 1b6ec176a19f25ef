/*
 * Sends a POST to /lock with the sn and name as form fields and returns the response body as a
 * String.
 */
package com.velnotix.yisuobao.network.lock

import com.velnotix.yisuobao.network.HttpApi
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod

class BindLockApi(
    val sn: String,
    val name: String
) : HttpApi<String>(HttpMethod.Post, "/lock") {
    override fun getBody(): FormDataContent = formDataContent {
        append("sn", sn)
        append("name", name)
    }

    /**
     * Executes the built request through HttpApi.auth and reads the body as text.
     */
    override suspend fun send() = HttpStatement(getRequest(), HttpApi.auth).receive<String>()
}
