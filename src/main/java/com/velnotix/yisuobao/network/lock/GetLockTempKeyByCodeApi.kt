/*
 * Requests the temporary access details tied to a code. It adds the code to a GET request as a
 * query parameter, sends it without the authenticated client, and decodes the body into
 * TempKeyData.
 */
package com.velnotix.yisuobao.network.lock

import com.google.gson.annotations.SerializedName
import com.velnotix.yisuobao.network.HttpApi
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod

class GetLockTempKeyByCodeApi(val code: String): HttpApi<GetLockTempKeyByCodeApi.TempKeyData>(HttpMethod.Get, "/lock/temp/grant/by/temp/code") {
    /**
     * The SerializedName annotations map the snake_case JSON keys onto these properties when Gson
     * decodes the body.
     */
    data class TempKeyData(
        var type: String,
        var password: String,
        @SerializedName("lock_name")
        var lockName: String,
        @SerializedName("lock_sn")
        var lockSn: String,
        @SerializedName("expires_at")
        var expiresAt: Long,
        var from: String
    )

    override fun getRequest(): HttpRequestBuilder {
        val request = super.getRequest()
        /**
         * The code is added on top of whatever the base request already set up.
         */
        request.parameter("code", code)
        return request
    }

    // Unauthenticated request
    override suspend fun send(): TempKeyData {
        // Uses HttpApi.http where other requests use HttpApi.auth; receive() decodes into
        // TempKeyData.
        return HttpStatement(getRequest(), HttpApi.http).receive()
    }
}
