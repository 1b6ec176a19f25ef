/*
 * Fetches a batch of passwords for one lock through the authenticated client and decodes the reply
 * as a list of SonicKey.
 */
package com.velnotix.yisuobao.network.lock

import com.google.gson.annotations.SerializedName
import com.velnotix.yisuobao.network.HttpApi
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod

/**
 * The path is built once, when the object is created: lockId 7 and amount 5 give
 * /lock/password/7/5.
 */
class GetSonicKeyApi(val lockId: Int, val amount: Int): HttpApi<List<GetSonicKeyApi.SonicKey>>(HttpMethod.Get, "/lock/password/$lockId/$amount") {
    data class SonicKey(
        @SerializedName("password_t")
        var index: Int,
        @SerializedName("password_str")
        var password: String,
        @SerializedName("password_type")
        var type: String
    )

    override suspend fun send(): List<SonicKey> {
        return HttpStatement(getRequest(), HttpApi.auth).receive()
    }
}
