/*
 * Sends a PUT to /lock with form fields taken from a LockInfo and returns the response body as a
 * String.
 */
package com.velnotix.yisuobao.network.lock

import com.velnotix.yisuobao.network.HttpApi
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod

class ChangeLockInfoApi(val data: LockInfo) :
    HttpApi<String>(HttpMethod.Put, "/lock") {

    data class LockInfo(
        var id: Int,
        var name: String? = null,
        var password: String? = null
    )

    override fun getBody(): FormDataContent = formDataContent {
        append("lock_id", data.id.toString())
        /**
         * Only lock_id goes through plain append; the nullable name and password go through
         * appendOrIgnore instead.
         */
        appendOrIgnore("lock_name", data.name)
        appendOrIgnore("lock_password", data.password)
    }

    override suspend fun send(): String = HttpStatement(getRequest(), HttpApi.auth).receive()

}
