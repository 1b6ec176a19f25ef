/*
 * Attaches the current access token from a shared state flow to each outgoing request. On a 401
 * reply, it either resends the request with a newer token or refreshes the token and then resends.
 * Both interceptors share one mutex, so adding a header waits while a refresh runs. The new token
 * is published to the flow before the retry is sent.
 */
package com.velnotix.yisuobao.network

import com.velnotix.yisuobao.network.user.RefreshTokenApi
import com.velnotix.yisuobao.network.user.data.TokenData
import io.ktor.client.HttpClient
import io.ktor.client.call.receive
import io.ktor.client.features.HttpClientFeature
import io.ktor.client.features.HttpSend
import io.ktor.client.features.get
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.HttpRequestPipeline
import io.ktor.client.request.header
import io.ktor.client.request.takeFrom
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.util.AttributeKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class VelnotixAuth {
    /**
     * The expiry is in milliseconds: a timestamp of 1000 with expires_in 3600 gives expiredTime
     * 3601000. The access token is the type and value joined by one space.
     */
    data class Token(val accessToken: String, val refreshToken: String, val expiredTime: Long) {
        constructor(tokenData: TokenData, timestamp: Long)
                : this("${tokenData.token_type} ${tokenData.access_token}", tokenData.refresh_token, timestamp + tokenData.expires_in * 1000)
    }

    /**
     * This must be assigned in the install block, since reading it uninitialised throws; a null
     * value means requests go out without an Authorization header.
     */
    lateinit var token: MutableStateFlow<Token?>

    // A coroutine lock, since the refresh suspends while holding it and may resume on another
    // thread.
    private val lock = Mutex()

    companion object Feature : HttpClientFeature<VelnotixAuth, VelnotixAuth> {
        override val key = AttributeKey<VelnotixAuth>("VelnotixAuth")

        override fun prepare(block: VelnotixAuth.() -> Unit) = VelnotixAuth().apply(block)

        override fun install(feature: VelnotixAuth, scope: HttpClient) {
            scope.requestPipeline.intercept(HttpRequestPipeline.State) {
                // The lock stops a request from picking up the old token while a refresh holds it.
                feature.lock.withLock {
                    // With no token, the request is left unchanged.
                    val token = feature.token.value ?: return@intercept
                    context.header(HttpHeaders.Authorization, token.accessToken)
                }
            }

            scope[HttpSend].intercept { origin, _ ->
                if (origin.response.status != HttpStatusCode.Unauthorized) return@intercept origin

                // The retried request is sent after the lock is released
                val newRequest = feature.lock.withLock {
                    val token = feature.token.value ?: return@intercept origin
                    // A mismatch means another request refreshed the token while this one waited,
                    // so it is resent with that token instead of refreshing again.
                    if (origin.request.headers[HttpHeaders.Authorization] != token.accessToken) {
                        // Access token has been updated
                        HttpRequestBuilder().apply {
                            takeFrom(origin.request)
                            headers[HttpHeaders.Authorization] = token.accessToken
                        }
                    } else {
                        // Access token should be refreshed
                        val api = RefreshTokenApi(refreshToken = token.refreshToken)
                        // The timestamp is taken before the refresh call, so the expiry is counted
                        // from when the request started.
                        val timestamp = System.currentTimeMillis()
                        val call = execute(api.getRequest())
                        // If the refresh fails, the original 401 response is returned and the
                        // stored token is kept.
                        if (call.response.status != HttpStatusCode.OK) return@intercept origin
                        val newToken = call.receive<TokenData>().toToken(timestamp)
                        feature.token.emit(newToken)
                        HttpRequestBuilder().apply {
                            takeFrom(origin.request)
                            headers[HttpHeaders.Authorization] = newToken.accessToken
                        }
                    }
                }
                execute(newRequest)
            }
        }
    }
}
