/*
 * Handles uncaught exceptions in registration coroutines. It logs the failure with the SDK's
 * client and user IDs, turns the exception type into a message for the user, and passes that
 * message to ErrorResponseDispatcher. The dispatcher then updates the repository's shared response
 * and reports it. ConsentExceptionHandler is an alias for this handler, so consent code uses the
 * same behaviour.
 */
package com.elvevio.tridentity_headless.functional_repo

import com.elvevio.tridentity_headless.HeadlessTridentitySDK
import com.elvevio.tridentity_headless.di.BaseCallback
import com.elvevio.tridentity_headless.util.logEvents
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.runBlocking

class RegistrationExceptionHandler(
    key: CoroutineExceptionHandler.Key,
    private val repository: RegistrationRepo,
    private val callback: BaseCallback?
) : CoroutineExceptionHandler, AbstractCoroutineContextElement(key) {
    /**
     * Supplies the standard CoroutineExceptionHandler.Key, which lets coroutines find this element
     * as their exception handler.
     */
    constructor(repository: RegistrationRepo, consentCallBack: BaseCallback?) : this(CoroutineExceptionHandler.Key, repository, consentCallBack)

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // A missing exception message is logged as "Unknown error", and the stack trace is cut to
        // its first 500 characters.
        logEvents(
            repository.context,
            "Registration",
            "CoroutineException: " + exception.javaClass.simpleName,
            HeadlessTridentitySDK.getInstance().configParams.clientId,
            HeadlessTridentitySDK.getInstance().configParams.uid,
            "Exception: ${
                exception.message ?: "Unknown error"
            }\nStackTrace: ${exception.stackTraceToString().take(500)}", "",
            "api_failed",
        )
        runBlocking {
            // Host-lookup failures and timeouts share one message. Refused connections get a
            // no-network message, and any other exception gets a generic one.
            ErrorResponseDispatcher(
                repository, when (exception) {
                    is UnknownHostException, is SocketTimeoutException -> "We encountered an error loading this page. Please try again."
                    is ConnectException -> "No network connection available. Please check your internet connection and try again"
                    else -> "Unable to proceed due to a technical issue. Please try again later.."
                }, callback
            ).dispatch()
        }
    }
}

typealias ConsentExceptionHandler = RegistrationExceptionHandler
