/*
 * Turns an exception from a token request into an error callback whose JSON carries code "368" and
 * the exception message, logging an api_failed client token event before calling back.
 */
package com.elvevio.tridentity_headless.functional_repo

import com.elvevio.tridentity_headless.di.TokenCallback
import com.elvevio.tridentity_headless.model.CallbackResponse
import com.elvevio.tridentity_headless.util.LoggingUtils

internal fun FunctionalRepository.processTokenFailure(
    exception: Exception,
    callback: TokenCallback
) {
    val errorResponse = CallbackResponse().apply {
        code = "368"
        message = exception.message ?: "Something went wrong. Please try again later."
    }
    // The log text falls back to "Unknown error" while the callback message uses its own default.
    val errorMessage = exception.message ?: "Unknown error"
    logClientTokenEvent("api_failed", LoggingUtils.formatApiResponseData(errorMessage))
    callback.onError(gson.toJson(errorResponse))
}
