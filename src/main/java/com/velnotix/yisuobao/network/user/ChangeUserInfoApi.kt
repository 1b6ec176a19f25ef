/*
 * Updates the user's profile by sending a PUT to /user/profile with a form built from the optional
 * UserInfo fields, and returns the raw response body as a string. Each field goes through
 * appendOrIgnore under its form key.
 */
package com.velnotix.yisuobao.network.user

import com.velnotix.yisuobao.network.HttpApi

import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod

class ChangeUserInfoApi(
    val data: UserInfo
) : HttpApi<String>(HttpMethod.Put, "/user/profile") {
    data class UserInfo(
        var nickname: String? = null,
        var avatarUrl: String? = null,
        var province: String? = null,
        var city: String? = null,
        var country: String? = null,
        var gender: String? = null,
        var language: String? = null
    )

    override fun getBody(): FormDataContent {
        return formDataContent {
            appendOrIgnore("nickname", data.nickname)
            // The form key is avatar_url rather than the property name; every other key matches
            // its property name.
            appendOrIgnore("avatar_url", data.avatarUrl)
            appendOrIgnore("province", data.province)
            appendOrIgnore("city", data.city)
            appendOrIgnore("country", data.country)
            appendOrIgnore("gender", data.gender)
            appendOrIgnore("language", data.language)
        }
    }

    override suspend fun send(): String {
        // This call uses the auth client, whereas the existence check uses http.
        return HttpStatement(getRequest(), auth).receive()
    }
}
