/*
 * Serves as a coroutine exception handler for transaction calls: any uncaught exception is logged
 * twice and turned into a generic error callback. It registers itself under the
 * CoroutineExceptionHandler key, so adding it to a coroutine context is enough for the runtime to
 * route failures here. The callback always receives code 500 whatever the exception; the computed
 * errorCode only reaches the logs.
 */
package com.elvevio.tridentity_headless.functional_repo

import com.elvevio.tridentity_headless.HeadlessTridentitySDK
import com.elvevio.tridentity_headless.di.UpdateTransactionCallback
import com.elvevio.tridentity_headless.model.CallbackResponse
import com.elvevio.tridentity_headless.util.ERROR_LOADING_PAGE
import com.elvevio.tridentity_headless.util.NO_INTERNET_CONNECTION
import com.elvevio.tridentity_headless.util.logEvents
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class CoroutineErrorHandler(
    private val repository: TransactionApiRepository,
    private val callback: UpdateTransactionCallback?
) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    constructor(key: CoroutineExceptionHandler.Key, repository: TransactionApiRepository, callback: UpdateTransactionCallback? = null) : this(repository, callback)

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Maps the exception to a numeric code used as log_count. ConnectException gives 361;
        // everything else, including unknown-host and timeout errors, gives 500.
        val errorCode = when (exception) {
            is UnknownHostException, is SocketTimeoutException -> "500"
            is ConnectException -> "361"
            else -> "500"
        }

        logEvents(
            context = repository.context,
            eventName = "Registration",
            eventDesc = "CoroutineException: ${exception::class.java.simpleName}",
            clientId = HeadlessTridentitySDK.getInstance().configParams.clientId,
            uid = HeadlessTridentitySDK.getInstance().configParams.uid,
            metaData = "Exception: ${exception.message ?: "Unknown error"}\nStackTrace: ${
                exception.stackTraceToString().take(500)
            }",
            errorDetail = "",
            severity = "api_failed",
            log_count = errorCode.toInt()
        )
        when (exception) {
            is UnknownHostException, is SocketTimeoutException -> ERROR_LOADING_PAGE
            is ConnectException -> NO_INTERNET_CONNECTION
        }

        val defaultErrorResponse = CallbackResponse().apply { code = "500" }
        // When callback is null, only the logging happens.
        callback?.onError(repository.gson.value.toJson(defaultErrorResponse))
        repository.logApiEvent(
            message = "TransactionRepo",
            details = "api_failed",
            responseData = defaultErrorResponse.toString(),
            errorCode = errorCode.toInt()
        )

    }
}

typealias CrashHandler = CoroutineErrorHandler
