/*
 * OkHttp interceptor that decrypts response bodies through EncryptionHelper and retries a call
 * after refreshing the client token. Each loop pass reads the outgoing body as text and decrypts
 * it, keeping an empty string if that fails. It then sends the request and returns a successful
 * response with its body decrypted where possible. An error body whose JSON "code" is 537 triggers
 * a synchronous Retrofit token fetch. On success the token, expiry and server public key are
 * stored, the saved plaintext is encrypted again, and the request is resent with a new x-api-token
 * header. Other 5xx responses are resent unchanged, with at most maxRetries extra sends in total.
 */
package com.elvevio.tridentity_headless.encryption

import com.elvevio.tridentity_headless.HeadlessTridentitySDK
import com.elvevio.tridentity_headless.model.TokenRequestObject
import com.elvevio.tridentity_headless.network.Api
import com.elvevio.tridentity_headless.network.ApiUrlResolver
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer
import org.json.JSONObject
import retrofit2.Retrofit

class TokenRefreshInterceptor(
    private val tokenClient: Retrofit.Builder,
    private val tokenRequest: TokenRequestObject,
    private val urlBuilder: ApiUrlResolver
) : Interceptor {
    private val bankId =
        HeadlessTridentitySDK.getInstance().configParams.bankId

    /**
     * Counts extra sends on top of the first. With 2, the loop runs at most three passes
     * (retryCount 0, 1, 2).
     */
    private val maxRetries = 2

    override fun intercept(chain: Interceptor.Chain): Response {
        var originalRequest = chain.request()
        var retryCount = 0

        while (retryCount <= maxRetries) {
            // Read on every pass because after a refresh originalRequest carries the newly
            // encrypted body. A missing body becomes an empty string, which decrypts to empty
            // plaintext.
            val cipherRequest = originalRequest.body?.let { bodyRequest ->
                val buffer = Buffer()
                bodyRequest.writeTo(buffer)
                buffer.readUtf8()
            } ?: ""
            val plainRequest = decryptOrEmpty(cipherRequest)

            originalRequest.url.toString()

            val response = chain.proceed(originalRequest)
            // string() consumes the body, so every return below rebuilds the response with a new
            // body made from this string.
            var responseBody = response.body?.string() ?: ""
            val contentType = response.header("Content-Type") ?: "application/json"

            if (response.isSuccessful) {
                val plainResponse = decryptOrEmpty(responseBody)
                if (plainResponse.isNotEmpty()) {
                    responseBody = plainResponse
                }

                return response.newBuilder()
                    .body(responseBody.toResponseBody(contentType.toMediaTypeOrNull()))
                    .build()
            }

            // The code is taken from the decrypted JSON when decryption yields text, otherwise
            // from the raw body. optInt gives 0 when "code" is absent, and null here means the
            // body was not JSON.
            val errorCode: Int? = try {
                val decrypted = decryptOrEmpty(responseBody)
                val errorJson = if (decrypted.isNotEmpty()) JSONObject(decrypted) else JSONObject(responseBody)
                errorJson.optInt("code")
            } catch (e: Exception) {
                e.localizedMessage
                null
            }

            // Because this needs retryCount < maxRetries, a 537 on the last pass falls through to
            // the plain error return.
            if (errorCode == 537 && retryCount < maxRetries) {
                retryCount++

                // 1. Always refresh the token on 537.
                var newToken: String? = null
                val maxRetry = 2

                // Makes up to two token requests, one second apart. Any successful HTTP reply ends
                // the loop, even one with a null body, which leaves newToken null.
                for (attempt in 0 until maxRetry) {
                    try {
                        val finalUrl = urlBuilder.buildUrl("clientToken/generate/token", null)
                        val apiService = tokenClient.build().create(Api::class.java)
                        val call = apiService.requestTokenCall(finalUrl, tokenRequest)
                        val responseToken = call.execute() // run synchronously since we're inside an interceptor

                        if (responseToken.isSuccessful) {
                            val body = responseToken.body()
                            if (body != null) {
                                // store token + server key
                                val token = body.token
                                val serverPublicKey = body.serverPublicKey
                                EncryptionHelper.storeServerPublicKey(serverPublicKey)
                                TokenStore.token = body.token
                                TokenStore.expiry = body.expiry
                                newToken = token
                            }
                            break
                        } else {
                            responseToken.errorBody()?.string()
                        }
                    } catch (e: Exception) {
                        e.message
                    }

                    if (attempt < maxRetry - 1) {
                        try {
                            // An interrupt during the wait restores the thread's interrupt flag
                            // and stops further token attempts.
                            Thread.sleep(1000L)
                        } catch (ie: InterruptedException) {
                            Thread.currentThread().interrupt()
                            break
                        }
                    }
                }

                if (newToken != null) {
                    // 2. Re-encrypt the request body ONCE using the new token

                    response.close()
                    // plainRequest comes from this pass's decryption; when that gave empty, the
                    // body text as read is what gets encrypted and sent.
                    val encrypted = EncryptionHelper.encrypt(plainRequest.ifEmpty { cipherRequest })

                    val newBody = encrypted
                        .toRequestBody("text/plain; charset=utf-8".toMediaTypeOrNull())

                    // removeHeader before addHeader leaves exactly one x-api-token. The method is
                    // kept and an existing body is replaced with text/plain content.
                    originalRequest = originalRequest.newBuilder()
                        .removeHeader("x-api-token")
                        .addHeader("x-api-token", newToken)
                        .method(originalRequest.method, if (originalRequest.body != null) newBody else null)
                        .build()
                    continue
                } else {
                    // If we couldn't refresh, just return original 537 response
                    return response.newBuilder()
                        .body(responseBody.toResponseBody(contentType.toMediaTypeOrNull()))
                        .build()
                }
            }

            // Handles 5xx responses other than a refreshed 537 by resending the same request
            // without a token change. Example: three 503 replies in a row retry on passes 0 and 1,
            // and pass 2 returns the third reply.
            if (response.code >= 500 && retryCount < maxRetries) {
                response.close()
                retryCount++
                continue
            }

            // Error bodies that are not retried are decrypted when possible and otherwise passed
            // through as received.
            val plainErrorBody = decryptOrEmpty(responseBody)
            if (plainErrorBody.isNotEmpty()) {
                responseBody = plainErrorBody
            }

            return response.newBuilder()
                .body(responseBody.toResponseBody(contentType.toMediaTypeOrNull()))
                .build()
        }

        return chain.proceed(originalRequest) // fallback
    }

    private companion object {
        /**
         * Blank input and any decryption exception both become an empty string, which callers read
         * as "use the raw text".
         */
        private fun decryptOrEmpty(value: String): String =
            try {
                if (value.isNotEmpty()) EncryptionHelper.decrypt(value) else ""
            } catch (e: Exception) {
                e.localizedMessage
                ""
            }
    }
}
