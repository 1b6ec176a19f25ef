/*
 * Models one HTTP call as an object. A subclass fixes the method and URL, may supply a body
 * through getBody, and implements send to run the request and return R. getRequest copies these
 * values into a Ktor request builder. The companion holds two shared Gson-backed clients: a plain
 * one, and one that attaches the token flow through VelnotixAuth.Feature. initTokenFromDb loads a
 * stored token into that flow, then keeps collecting the flow so that saveTokenToDb writes each
 * later value back.
 */
package com.velnotix.yisuobao.network

import com.google.gson.Gson
import com.velnotix.yisuobao.database.KeyValueRepo
import com.velnotix.yisuobao.database.YsbDatabase

import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.features.json.GsonSerializer
import io.ktor.client.features.json.JsonFeature
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.forms.FormDataContent
import io.ktor.http.HttpMethod
import io.ktor.http.ParametersBuilder
import io.ktor.http.URLBuilder
import io.ktor.http.takeFrom

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest

abstract class HttpApi<R> {

    val url: URLBuilder
    val method: HttpMethod
    open fun getBody(): Any? = null

    /**
     * A string starting with / gets the server prefix from toUrlBuilder; any other string is used
     * as given.
     */
    constructor(method: HttpMethod, url: String) : this(method, url.toUrlBuilder())

    constructor(method: HttpMethod, url: URLBuilder) {
        this.method = method
        this.url = url
    }

    open fun getRequest(): HttpRequestBuilder = HttpRequestBuilder().apply {
        this.url.takeFrom(this@HttpApi.url)
        this.method = this@HttpApi.method
        val data = this@HttpApi.getBody()
        // The body is set only when getBody returns a non-null value; otherwise the builder keeps
        // its default body.
        if (data != null) {
            this.body = data
        }
    }

    abstract suspend fun send(): R

    companion object {
        val gson = Gson()

        val http = HttpClient(Android) {
            install(JsonFeature) {
                serializer = GsonSerializer()
            }
        }

        /**
         * Starts as null. Of the two clients, only auth reads it, and initTokenFromDb both fills
         * it and persists its changes.
         */
        val token = MutableStateFlow<VelnotixAuth.Token?>(null)

        /**
         * Unlike http, this client is wired to the shared token flow through VelnotixAuth.Feature.
         */
        val auth = HttpClient(Android) {
            install(JsonFeature) {
                serializer = GsonSerializer()
            }
            install(VelnotixAuth.Feature) {
                this.token = HttpApi.token
            }
        }

        // Relative paths are resolved against the API host
        fun String.toUrlBuilder(): URLBuilder =
            URLBuilder(if (startsWith("/")) (System.getProperty("yisuobao.server") ?: "https://api.smartlock.example") + this else this)

        suspend fun initTokenFromDb() {
            (YsbDatabase.getDatabase()?.keyValueRepo ?: return).run {
                // If no token is stored, the flow keeps its current value.
                getValue(KeyValueRepo.KEY_HTTP_API_TOKEN)?.let {
                    token.emit(gson.fromJson(
                        it,
                        VelnotixAuth.Token::class.java
                    ))
                }

                // collectLatest does not return while the flow is active, so this call suspends
                // its caller until the coroutine is cancelled; any exception, cancellation
                // included, ends the collection without being rethrown.
                try {
                    token.collectLatest {
                        saveTokenToDb(it)
                    }
                } catch (e: Exception) {
                    // doing nothing
                }
            }
        }

        /**
         * A null token clears the stored entry. Nothing happens when no database is available.
         */
        suspend fun saveTokenToDb(token: VelnotixAuth.Token?) {
            YsbDatabase.getDatabase()?.keyValueRepo?.let {
                if (token != null) {
                    it.setValue(KeyValueRepo.KEY_HTTP_API_TOKEN, gson.toJson(token))
                } else {
                    it.setValue(KeyValueRepo.KEY_HTTP_API_TOKEN, null)
                }
            }
        }
    }

    /**
     * Example: formDataContent { appendOrIgnore("a", null); append("b", "1") } yields a form whose
     * only field is b=1.
     */
    protected fun formDataContent(builder: ParametersBuilder.() -> Unit): FormDataContent = FormDataContent(ParametersBuilder().apply {
        builder()
    }.build())

    protected fun ParametersBuilder.appendOrIgnore(key: String, value: String?) {
        if (value != null) {
            append(key, value)
        }
    }
}
