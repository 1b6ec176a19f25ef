/*
 * Uploads a log file to "/file/logs" as a multipart POST through the authenticated API base,
 * expecting a String reply. The form sends the file's bytes under the field "file", and the reply
 * type is built at runtime for String.
 */
package com.velnotix.yisuobao.network.log

import com.velnotix.yisuobao.network.AuthHttpApi
import io.ktor.client.call.TypeBase
import io.ktor.client.call.TypeInfo
import io.ktor.client.request.forms.formData
import io.ktor.http.HttpMethod
import io.ktor.utils.io.streams.asInput
import java.io.File
import java.lang.reflect.ParameterizedType
import kotlin.reflect.typeOf

class UploadLogApi(val file: File): AuthHttpApi<String>(HttpMethod.Post, "/file/logs") {

    override val body: Any
        get() = formData {
            appendInput("file") {
                // This block opens a new stream from the file each time it runs, rather than
                // reusing one.
                file.inputStream().asInput()
            }
        }

    override val responseType: TypeInfo
        get() {
            // Resolve the reified String type through an anonymous TypeBase subclass
            val superType = object : TypeBase<String>() {}::class.java.genericSuperclass!!
            // The anonymous subclass's generic superclass is TypeBase<String>, so its single type
            // argument is String.
            val reifiedType = (superType as ParameterizedType).actualTypeArguments.first()!!
            return TypeInfo(String::class, reifiedType, typeOf<String>())
        }
}
