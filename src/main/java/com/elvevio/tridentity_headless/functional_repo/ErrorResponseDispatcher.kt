/*
 * Reports a failure by writing an error code and a message into the repository's shared
 * callbackResponse, then sending that object to the callback as JSON.
 */
package com.elvevio.tridentity_headless.functional_repo

import com.elvevio.tridentity_headless.di.BaseCallback

class ErrorResponseDispatcher(
    val repository: RegistrationRepo,
    private val message: String?,
    private val callback: BaseCallback?
) {

    fun dispatch() {
        val resolvedMessage = message ?: "Something went wrong. Please try again later."
        repository.callbackResponse.apply {
            code = "368"
            this.message = resolvedMessage
        }
        callback?.onError(repository.gson.toJson(repository.callbackResponse))
    }
}
