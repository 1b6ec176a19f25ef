/*
 * Sends a DELETE to the session path and returns the response body read as a String.
 */
package com.velnotix.yisuobao.network.user

import com.velnotix.yisuobao.network.HttpApi
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod

/**
 * The request has no body; the getBody override is left to the base class.
 */
class LogoutApi : HttpApi<String>(HttpMethod.Delete, "/user/session") {
    // Sent through the authenticated client
    override suspend fun send(): String {
        return HttpStatement(getRequest(), auth).receive()
    }
}
