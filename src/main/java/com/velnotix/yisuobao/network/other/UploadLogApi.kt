/*
 * Uploads a log file as a multipart part named file to /file/logs and returns the server reply as
 * a String.
 */
package com.velnotix.yisuobao.network.other

import com.velnotix.yisuobao.network.HttpApi

import io.ktor.client.request.forms.formData
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.content.PartData
import io.ktor.utils.io.streams.asInput

import java.io.File
import java.io.FileInputStream

class UploadLogApi(val file: File) : HttpApi<String>(HttpMethod.Post, "/file/logs") {

    override fun getBody() : List<PartData> {
        return formData {
            // The provider lambda opens file lazily, so it must be readable when the body is
            // written.
            appendInput("file") { FileInputStream(file).asInput() }
        }
    }

    // Sent with the plain client, not the authenticated one.
    override suspend fun send(): String {
        return HttpStatement(getRequest(), HttpApi.http).receive<String>()
    }
}
