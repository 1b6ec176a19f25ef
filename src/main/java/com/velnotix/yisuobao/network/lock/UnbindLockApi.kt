/*
 * Unbinds a lock by sending DELETE /lock with lock_id as a query parameter through the
 * authenticated client, and returns the response body as a String.
 */
package com.velnotix.yisuobao.network.lock

import com.velnotix.yisuobao.network.HttpApi
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod

class UnbindLockApi(val lockId: Int): HttpApi<String>(HttpMethod.Delete, "/lock") {
    override fun getRequest(): HttpRequestBuilder {
        val request = super.getRequest()
        request.parameter("lock_id", lockId)
        return request
    }

    override suspend fun send(): String {
        return HttpStatement(getRequest(), HttpApi.auth).receive()
    }
}
