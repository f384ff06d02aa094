/*
 * Reports the HTTP response of a token request through the callback. A successful status whose
 * body has code "200" and status "Success" in any case stores the server public key, then the
 * token and expiry, logs api_success and passes the body's string form to onSuccess. Any other
 * body, or a non-successful status handled by parseErrorResponse, logs api_failed and sends a JSON
 * error to onError.
 */
package com.elvevio.tridentity_headless.functional_repo

import com.elvevio.tridentity_headless.di.TokenCallback
import com.elvevio.tridentity_headless.model.CallbackResponse
import com.elvevio.tridentity_headless.model.TokenResObject
import com.elvevio.tridentity_headless.util.LoggingUtils
import com.elvevio.tridentity_headless.encryption.ApiTokenStore
import com.elvevio.tridentity_headless.encryption.EcKeyProvider
import retrofit2.Response

internal fun FunctionalRepository.processTokenResponse(
    response: Response<TokenResObject?>,
    callback: TokenCallback
) {
    if (response.isSuccessful) {
        val body = response.body()
        if (body?.code == "200" && body.status.equals("Success", ignoreCase = true)) {
            try {
                // If this throws, the token and expiry stay unchanged because the assignments
                // below are skipped.
                EcKeyProvider.storeServerPublicKey(body.serverPublicKey)
                ApiTokenStore.token = body.token
                ApiTokenStore.expiry = body.expiry
                logClientTokenEvent("api_success", LoggingUtils.formatApiResponseData(body))
            } catch (e: Exception) {
                logClientTokenEvent("api_failed", LoggingUtils.formatApiResponseData("Token processing failed: ${e.message}"))
                callback.onError(
                    gson.toJson(
                        CallbackResponse().apply {
                            code = "500"
                            message = "Token processing failed"
                        }
                    )
                )
                // Returning here skips onSuccess, so a storage failure leads only to onError.
                return
            }
            // An exception from the success handler is logged, so onError is not called as well.
            try {
                callback.onSuccess(body.toString())
            } catch (e: Exception) {
                logClientTokenEvent("api_failed", LoggingUtils.formatApiResponseData("Token callback failed: ${e.message}"))
            }
        } else {
            val errorResponse = CallbackResponse().apply {
                // A null body ends up here and yields code "500" with "Invalid token response".
                code = body?.code ?: "500"
                message = body?.status ?: "Invalid token response"
            }
            logClientTokenEvent("api_failed", LoggingUtils.formatApiResponseData(body ?: errorResponse))
            callback.onError(gson.toJson(errorResponse))
        }
    } else {
        val errorResponse = parseErrorResponse(response)
        logClientTokenEvent("api_failed", LoggingUtils.formatApiResponseData(errorResponse))
        callback.onError(gson.toJson(errorResponse))
    }
}
