/*
 * Posts user feedback as a URL-encoded form to /feedback; getBody maps FeedbackData to form fields
 * and send issues the request from getRequest, returning the response body as a String.
 */
package com.velnotix.yisuobao.network.other

import com.velnotix.yisuobao.network.HttpApi

import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod

class UploadFeedbackApi(val data: FeedbackData) : HttpApi<String>(HttpMethod.Post, "/feedback") {

    data class FeedbackData(
        var content : String,
        var contact : String? = null,
        var appVersion : String = "2.7.4"
    )

    override fun getBody() : FormDataContent {
        return formDataContent {
            append("feedback_content", data.content)
            // contact is nullable, so it goes through appendOrIgnore instead of append.
            appendOrIgnore("feedback_contact", data.contact)
            append("app_version", data.appVersion)
            append("platform", "android")
        }
    }

    // Sent with the authenticated client.
    override suspend fun send(): String {
        return HttpStatement(getRequest(), HttpApi.auth).receive<String>()
    }
}
