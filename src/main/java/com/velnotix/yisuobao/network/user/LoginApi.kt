/*
 * Requests an access token by posting account credentials, device details and client credentials
 * as form fields to /oauth/access_token. The caller supplies a LoginData and may replace the
 * default ClientVerifyData. getBody merges both into one form. send builds the request with
 * getRequest, runs it on the shared HttpApi.http client and reads the reply as TokenData.
 */
package com.velnotix.yisuobao.network.user

import android.os.Build
import com.velnotix.yisuobao.network.HttpApi
import com.velnotix.yisuobao.network.user.data.ClientVerifyData
import com.velnotix.yisuobao.network.user.data.TokenData
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod

class LoginApi(val data: LoginData, val verify: ClientVerifyData = ClientVerifyData.DEFAULT_VERIFY) :
    HttpApi<TokenData>(HttpMethod.Post, "/oauth/access_token") {
    data class LoginData(
        var zone: String,
        var username: String,
        var password: String,
        var deviceId: String,
        var deviceName: String = Build.MODEL,
        var systemVersion: String = Build.VERSION.RELEASE,
        var appVersion: String = "2.7.4",
    )

    override fun getBody() = formDataContent {
        append("zone", data.zone)
        append("username", data.username)
        append("password", data.password)
        append("device_id", data.deviceId)
        append("device_name", data.deviceName)
        append("system_version", data.systemVersion)
        append("app_version", data.appVersion)
        append("platform", "android")
        /**
         * The verify pair goes out as client_id and client_secret, next to the fixed password
         * grant type.
         */
        append("client_id", verify.clientId)
        append("client_secret", verify.clientKey)
        append("grant_type", "password")
    }

    override suspend fun send(): TokenData = HttpStatement(getRequest(), HttpApi.http).receive()
}
