/*
 * Reports a transaction-history response to the SDK's transaction-history callback and logs each
 * outcome through the FunctionalRepository. A 2xx response is judged by the `code` inside its
 * TransactionHistory body, and the whole body goes to onSuccess or onError as JSON. Any other HTTP
 * status sends onError a small CallbackResponse holding the HTTP code and message. That error path
 * writes two log events.
 */
package com.elvevio.tridentity_headless.functional_repo

import com.elvevio.tridentity_headless.HeadlessTridentitySDK
import com.elvevio.tridentity_headless.model.CallbackResponse
import com.elvevio.tridentity_headless.model.TransactionHistory
import com.elvevio.tridentity_headless.util.LoggingUtils
import retrofit2.Response

internal class TransactionHistoryFetch(
    val response: Response<*>,
    val repo: FunctionalRepository
) {

    suspend operator fun invoke() {
        if (response.isSuccessful) {
            // Any 2xx response is cast to TransactionHistory; a body of another type makes this
            // throw out of `invoke`.
            val responseData = response.body() as TransactionHistory
            val json = repo.gsonProvider.value.toJson(responseData)
            // Status code is from body.code
            if (responseData.code == 200) {
                repo.logTransactionEvent(
                    "FetchTransactionHistory",
                    "api_success",
                    LoggingUtils.formatApiResponseData(responseData)
                )
                HeadlessTridentitySDK.getInstance().transactionHistoryCallback?.onSuccess(json)
            } else {
                repo.logTransactionEvent(
                    "FetchTransactionHistory",
                    "api_failed",
                    LoggingUtils.formatApiResponseData(responseData)
                )
                HeadlessTridentitySDK.getInstance().transactionHistoryCallback?.onError(json)
            }
        } else {
            // The error body is read once and kept because its stream is consumed by `string()`,
            // falling back to "HTTP <code>: <message>" when it is absent or unreadable.
            val errorBodyString = try {
                response.errorBody()?.string() ?: "HTTP ${response.code()}: ${response.message()}"
            } catch (e: Exception) {
                "HTTP ${response.code()}: ${response.message()}"
            }


            // The raw error body is logged but not passed to the callback.
            repo.logTransactionEvent(
                "FetchTransactionHistory",
                "api_failed",
                LoggingUtils.formatApiResponseData(errorBodyString)
            )

            val callbackResponse = CallbackResponse().apply {
                code = response.code().toString()
                // The Elvis fallback is used only when the reason phrase is null.
                message = response.message() ?: "Request failed"
            }
            HeadlessTridentitySDK.getInstance().transactionHistoryCallback?.onError(
                repo.gsonProvider.value.toJson(callbackResponse)
            )
            // A second, separate event records the error message and HTTP code after the callback
            // has run.
            repo.logTransactionEvent(logEvent = "Transaction_History_API_Error",
                logDescription = "API error: ${callbackResponse.message}",
                logData = "HTTP ${response.code()}"
            )
        }
    }
}
