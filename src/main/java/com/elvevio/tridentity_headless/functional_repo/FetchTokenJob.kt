/*
 * Requests a client session token and reports the outcome to the supplied TokenCallback. It sends
 * the API key and a freshly generated EC public key, then handles the reply on service.dispatcher.
 * A reply only counts as success when its code is "200" and its status is "Success". On success
 * the server public key is set in EncryptionHelper, the token and expiry are stored in TokenStore,
 * and onSuccess is called. Every other path logs through logTokenRefresh and calls onError with a
 * serialized CallbackResponse or a mapped error body.
 */
package com.elvevio.tridentity_headless.functional_repo

import com.elvevio.tridentity_headless.HeadlessTridentitySDK
import com.elvevio.tridentity_headless.di.RepositoryFactory
import com.elvevio.tridentity_headless.di.TokenCallback
import com.elvevio.tridentity_headless.encryption.EncryptionHelper
import com.elvevio.tridentity_headless.encryption.TokenStore
import com.elvevio.tridentity_headless.model.CallbackResponse
import com.elvevio.tridentity_headless.model.TokenRequestObject
import com.elvevio.tridentity_headless.network.NetworkClient
import com.elvevio.tridentity_headless.util.LoggingUtils
import kotlinx.coroutines.withContext
import java.net.URI

class FetchTokenJob(
    private val service: DeviceRegistrationRepo,
    private val callback: TokenCallback
) {

    /**
     * The request runs in the caller's coroutine context, and all response handling and callbacks
     * run inside service.dispatcher.
     */
    suspend fun run() {
        try {

            val publicKey = EncryptionHelper.generateEcPublicKey(2)
            val repository = RepositoryFactory.createSdkRepository(service.context)
            val apiKey = service.prefs.apiKey
            val request = TokenRequestObject(apiKey, "TRIDENTITY-APP", publicKey, "en")
            val bankID = HeadlessTridentitySDK.getInstance().configParams.bankId
            // The endpoint is resolved against the current value of NetworkClient's baseUrlHolder,
            // so the path is relative to whatever base URL is set at call time.
            val resolvedUrl = (NetworkClient(service.context).baseUrlHolder.value).resolve("clientToken/generate/token", null)

            service.logTokenRefresh(
                null, null, "api_init_params",
                LoggingUtils.formatApiInitData(resolvedUrl, service.let {LoggingUtils.commonApiHeaders(it.context)},
                    service.gson.toJson(request)), null
            )

            // Later log entries record only the path of the URL, not the host. A malformed URL
            // makes URI throw, and the outer catch reports that.
            val pathOnly = URI(resolvedUrl).path
            // The elapsed time covers only getClientToken, not key generation or logging.
            val startTime = System.currentTimeMillis()
            val response = repository.getClientToken(request, bankID)
            val elapsed = System.currentTimeMillis() - startTime

            withContext(service.dispatcher) {
                if (response.isSuccessful) {
                    val token = response.body()

                    // A status of "SUCCESS" or "success" passes because case is ignored. A code of
                    // "201" or a null body goes to the else branch.
                    if (token != null && token.code == "200" && token.status.equals("Success", ignoreCase = true)) {

                        try {
                            // Keep the server key and session token for later calls
                            EncryptionHelper.setServerPublicKey(token.serverPublicKey)
                            // The token and expiry are stored only after setServerPublicKey
                            // returns. If that call throws, TokenStore is left untouched and the
                            // caller gets code "500".
                            TokenStore.token = token.token
                            TokenStore.expiry = token.expiry
                            service.logTokenRefresh(
                                response.code(), elapsed, "api_success",
                                LoggingUtils.formatApiResponseData(token), pathOnly
                            )
                            callback.onSuccess(token.toString())
                        } catch (e: Exception) {
                            service.logTokenRefresh(
                                response.code(), elapsed, "api_failed",
                                LoggingUtils.formatApiResponseData("Token processing failed: ${e.message}"), pathOnly
                            )
                            val errorResponse = CallbackResponse().apply {
                                code = "500"
                                message = "Token processing failed"
                            }
                            callback.onError(service.gson.toJson(errorResponse))
                        }
                    } else {
                        val errorResponse = CallbackResponse().apply {
                            // The server's own code and status are passed on when a body exists. A
                            // null body gives code "500" and "Invalid token response".
                            code = token?.code ?: "500"
                            message = token?.status ?: "Invalid token response"
                        }
                        service.logTokenRefresh(response.code(), elapsed, "api_failed",
                            LoggingUtils.formatApiResponseData(token ?: errorResponse), pathOnly)
                        callback.onError(service.gson.toJson(errorResponse))
                    }
                } else {
                    // For a non-2xx HTTP reply, service.mapErrorResponse builds the error object,
                    // which is logged and serialized as is.
                    val errorResponse = service.mapErrorResponse(response)
                    service.logTokenRefresh(response.code(), elapsed, "api_failed",
                        LoggingUtils.formatApiResponseData(errorResponse), pathOnly)
                    callback.onError(service.gson.toJson(errorResponse))
                }
            }
        } catch (e: Exception) {
            // This catches failures before or during the request, such as key generation, URL
            // parsing or the network call. It also catches anything thrown in response handling
            // outside the inner try. Status code and elapsed time are logged as null because no
            // response is available.
            withContext(service.dispatcher) {
                val errorResponse = CallbackResponse().apply {
                    code = "368"
                    message = e.message ?: "Something went wrong. Please try again later."
                }
                service.logTokenRefresh(
                    null, null,
                    "api_failed",
                    LoggingUtils.formatApiResponseData(e.message ?: "Unknown error"),
                    null
                )
                callback.onError(service.gson.toJson(errorResponse))
            }
        }
    }
}
