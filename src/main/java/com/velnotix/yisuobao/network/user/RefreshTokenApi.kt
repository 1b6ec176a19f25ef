/*
 * Asks for new tokens by POSTing a form with a refresh-token grant, client credentials and the
 * refresh token. The response is decoded as TokenData.
 */
package com.velnotix.yisuobao.network.user

import com.velnotix.yisuobao.network.HttpApi
import com.velnotix.yisuobao.network.user.data.ClientVerifyData
import com.velnotix.yisuobao.network.user.data.TokenData
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod

/**
 * If no verify is passed, the client id and key come from ClientVerifyData.DEFAULT_VERIFY.
 */
class RefreshTokenApi(val refreshToken: String, val verify: ClientVerifyData = ClientVerifyData.DEFAULT_VERIFY) :
        HttpApi<TokenData>(HttpMethod.Post, "/oauth/access_token") {
    override fun getBody(): FormDataContent {
        return formDataContent {
            // The field names and the fixed grant_type value follow the OAuth 2 refresh-token
            // grant form.
            append("grant_type", "refresh_token")
            append("client_id", verify.clientId)
            append("client_secret", verify.clientKey)
            append("refresh_token", refreshToken)
        }
    }

    override suspend fun send(): TokenData {
        // This goes through http, not auth, as the WeChat sign-in call does.
        return HttpStatement(getRequest(), http).receive()
    }
}
