/*
 * Sends a generic failure to the callback with code "368" and the given message, or a default text
 * if there is none, by writing both into the repository's shared callback response.
 */
package com.elvevio.tridentity_headless.functional_repo

import com.elvevio.tridentity_headless.di.BaseCallback

class ErrorCallbackCoroutine(
    private val repository: DeviceRegistrationRepo,
    private val message: String?,
    private val callback: BaseCallback?

) {
    suspend fun execute() {
        val displayMessage = message ?: "Something went wrong. Please try again later."

        repository.callbackResponse.code = "368"
        repository.callbackResponse.message = displayMessage

        // The shared response is updated even when there is no callback to notify.
        if (callback != null) {
            val response = repository.gson.toJson(repository.callbackResponse)
            callback.onError(response)
        }
    }
}
