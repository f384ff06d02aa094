/*
 * Handles uncaught exceptions in FunctionalRepository transaction coroutines. It logs the
 * exception with the SDK's client and user IDs, sends the callback a new CallbackResponse with
 * code 500 serialized by the repository's Gson, and then records that response as a transaction
 * event. It does not change the repository's state; it builds its own response object instead.
 */
package com.elvevio.tridentity_headless.functional_repo

import com.elvevio.tridentity_headless.HeadlessTridentitySDK
import com.elvevio.tridentity_headless.di.BaseCallback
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

class TransactionExceptionHandler(
    key: CoroutineExceptionHandler.Key,
    private val repo: FunctionalRepository,
    private val callback: BaseCallback?
) : CoroutineExceptionHandler, AbstractCoroutineContextElement(
    key
) {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        logEvents(
            repo.context,
            "Registration",
            "CoroutineException: " + exception.javaClass.simpleName,
            HeadlessTridentitySDK.getInstance().configParams.clientId,
            HeadlessTridentitySDK.getInstance().configParams.uid,
            "Exception: ${
                exception.message ?: "Unknown error"
            }\nStackTrace: ${exception.stackTraceToString().take(500)}", "",
            "api_failed",
        )
        val errorMessage = when (exception) {
            is UnknownHostException, is SocketTimeoutException -> ERROR_LOADING_PAGE
            is ConnectException -> NO_INTERNET_CONNECTION
            else -> "Unable to proceed due to a technical issue. Please try again later.."
        }
        // A new response is made for each exception, so concurrent failures cannot overwrite each
        // other's data. Only the code is set, and every other field keeps the CallbackResponse
        // default.
        val response = CallbackResponse()
        response.code = "500"
        callback?.onError(repo.gsonProvider.value.toJson(response))
        // The event is recorded after the callback has run, using the response's toString form.
        FunctionalRepository.logTransactionEvent(
            repo,
            "TransactionRepo",
            "api_failed",
            response.toString(),
            24
        )

    }
}
