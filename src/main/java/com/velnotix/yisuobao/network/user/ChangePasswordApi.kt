/*
 * Sends a PUT form request to /user/password and returns the response body as a String.
 * ChangePasswordData holds the form fields, and its two factories fill either the old-password set
 * or the zone/username/code set. send looks only at whether oldPassword is null to pick the HTTP
 * client that runs the request.
 */
package com.velnotix.yisuobao.network.user

import com.velnotix.yisuobao.network.HttpApi
import io.ktor.client.call.receive
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.complete
import io.ktor.http.HttpMethod

/**
 * 用户修改密码
 * 如果使用旧密码修改则 [ChangePasswordData.oldPassword] 不为空
 * 否则使用手机验证码修改密码
 *
 */
class ChangePasswordApi(
    val data: ChangePasswordData,
) : HttpApi<String>(HttpMethod.Put, "/user/password") {
    /**
     * newPassword is non-null, so it is always appended. The other four fields may each be null
     * and go through appendOrIgnore.
     */
    override fun getBody(): FormDataContent {
        return formDataContent {
            appendOrIgnore("zone", data.zone)
            appendOrIgnore("username", data.username)
            appendOrIgnore("code", data.code)
            appendOrIgnore("old", data.oldPassword)
            append("password", data.newPassword)
        }
    }

    override suspend fun send(): String {
        // byOldPassword data runs through the auth client. byPhoneCode data has a null oldPassword
        // and runs through http. If both sets were filled, the auth path would still win.
        if (data.oldPassword != null) {
            HttpStatement(getRequest(), auth).executeUnsafe().let {
                return try {
                    it.receive()
                } finally {
                    // The finally block completes the response even when receive throws, so it is
                    // released on every path.
                    it.complete()
                }
            }
        } else {
            HttpStatement(getRequest(), http).executeUnsafe().let {
                return try {
                    it.receive()
                } finally {
                    it.complete()
                }
            }
        }
    }

    /**
     * All fields are var, so values set by a factory can still be changed before send reads them.
     */
    data class ChangePasswordData(
        var zone: String? = null,
        var username: String? = null,
        var code: String? = null,
        var oldPassword: String? = null,
        var newPassword: String
    ) {
        companion object {
            fun byOldPassword(oldPassword: String, newPassword: String): ChangePasswordData {
                return ChangePasswordData(oldPassword = oldPassword, newPassword = newPassword)
            }

            fun byPhoneCode(zone: String, username: String, code: String, newPassword: String): ChangePasswordData {
                return ChangePasswordData(zone = zone, username = username, code = code, newPassword = newPassword)
            }
        }
    }
}
