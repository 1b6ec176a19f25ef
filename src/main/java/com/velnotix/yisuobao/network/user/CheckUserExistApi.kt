/*
 * Asks the server whether a username exists in a zone by posting both values as form fields to
 * /user/exist. Any reply that does not throw means yes. A 400 reply is answered from the error
 * code in its ErrorData body, and every other failure is rethrown to the caller.
 */
package com.velnotix.yisuobao.network.user

import com.velnotix.yisuobao.network.ErrorData
import com.velnotix.yisuobao.network.HttpApi

import io.ktor.client.call.receive
import io.ktor.client.features.ClientRequestException
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode

class CheckUserExistApi(
    val zone: String,
    val username: String
) : HttpApi<Boolean>(HttpMethod.Post, "/user/exist") {
    override fun getBody(): FormDataContent {
        return formDataContent {
            append("zone", zone)
            append("username", username)
        }
    }

    override suspend fun send(): Boolean {
        return try {
            // The body is read only to finish the call, and its content is not inspected.
            HttpStatement(getRequest(), http).receive<String>()
            true
        } catch (e: ClientRequestException) {
            // Any status other than 400 is rethrown unchanged, so a 404, for example, reaches the
            // caller as ClientRequestException.
            if (e.response.status != HttpStatusCode.BadRequest)
                throw e

            // A bad request carries an error code that answers the lookup
            val errorData = e.response.receive<ErrorData>()
            when (errorData.errorCode) {
                1007 -> true
                1010 -> false
                else -> throw e
            }
        }
    }
}
