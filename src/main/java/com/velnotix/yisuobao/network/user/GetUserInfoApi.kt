/*
 * Fetches the user record with a GET to /user through the auth client, and reads the reply into
 * UserInfo, which holds only an id.
 */
package com.velnotix.yisuobao.network.user

import com.velnotix.yisuobao.network.HttpApi
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod

class GetUserInfoApi : HttpApi<GetUserInfoApi.UserInfo>(HttpMethod.Get, "/user") {
    data class UserInfo(var id: Long)

    override suspend fun send(): UserInfo {
        return HttpStatement(getRequest(), auth).receive()
    }
}
