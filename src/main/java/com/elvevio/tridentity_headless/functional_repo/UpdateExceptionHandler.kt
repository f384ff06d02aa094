/*
 * Handles uncaught coroutine exceptions for registration work. It logs the exception with high
 * severity, maps its type to a user-facing message and passes that message to callback through
 * ErrorCallbackCoroutine. All of the behaviour comes from the lambda given to
 * CoroutineExceptionHandler, which the class delegates to.
 */
package com.elvevio.tridentity_headless.functional_repo

import com.elvevio.tridentity_headless.HeadlessTridentitySDK
import com.elvevio.tridentity_headless.di.BaseCallback
import com.elvevio.tridentity_headless.util.Severity
import com.elvevio.tridentity_headless.util.logEvents
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.runBlocking
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

internal class UpdateExceptionHandler(
    private val contextHolder: DeviceRegistrationRepo,
    private val callback: BaseCallback?,
) : CoroutineExceptionHandler by CoroutineExceptionHandler({ _, exception ->
    // Log the error with a truncated stack trace
    logEvents(
        contextHolder.context,
        "Registration",
        "api_failed",
        HeadlessTridentitySDK.getInstance().configParams.clientId,
        HeadlessTridentitySDK.getInstance().configParams.uid,
        "Exception: ${exception.message ?: "Unknown error"}\nStackTrace: ${exception.stackTraceToString().take(500)}",
        "",
        severity = Severity.High.name
    )

    /**
     * UnknownHostException and SocketTimeoutException share one message, ConnectException gets the
     * no-network text, and every other exception type gets the generic technical-issue text.
     */
    val userFriendlyError = when (exception) {

        is UnknownHostException, is SocketTimeoutException -> {
            "We encountered an error loading this page. Please try again."
        }

        is ConnectException -> {
            "No network connection available. Please check your internet connection and try again"
        }

        else -> {
            "Unable to proceed due to a technical issue. Please try again later.."
        }
    }

    /**
     * runBlocking blocks the thread running the handler until ErrorCallbackCoroutine finishes,
     * because the handler lambda is not a suspend function.
     */
    runBlocking {
        ErrorCallbackCoroutine(
            contextHolder,
            userFriendlyError,
            callback
        ).execute()
    }

}) {
    constructor(key: CoroutineExceptionHandler.Key, contextHolder: DeviceRegistrationRepo, callback: BaseCallback?) : this(contextHolder, callback)
}

internal typealias UpdateExceptionHandlerAlias = UpdateExceptionHandler
