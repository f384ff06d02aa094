/*
 * Turns the Retrofit response of a transaction status update into callbacks and log events. invoke
 * splits on HTTP 2xx. A 2xx body with code 200 counts as success, unless the requested status was
 * CANCELLED or EXPIRED and the payload carries a code and message, which is reported as an error
 * built from that payload; any other body code is an error. For non-2xx responses,
 * handleErrorResponse reads the error body once into errorBodyText before branching on 502, other
 * 4xx/5xx and the rest, so the later handlers depend on that call order.
 */
package com.elvevio.tridentity_headless.functional_repo

import com.google.gson.JsonObject
import com.elvevio.tridentity_headless.HeadlessTridentitySDK
import com.elvevio.tridentity_headless.model.CallbackResponse
import com.elvevio.tridentity_headless.model.ResponseObject
import com.elvevio.tridentity_headless.model.TransactionStatus
import com.elvevio.tridentity_headless.util.LoggingUtils

import org.json.JSONObject

import retrofit2.Response

/**
 * Handles transaction update response (200-299, 4xx, 502, 5xx)
 */
internal class TransactionUpdateResponseHandler(
    private val response: Response<TransactionStatus>,
    private val handler: FunctionalRepository,
    private val status: String,
    private val payload: JsonObject,
    private val requestName: String
) {
    /**
     * Set by handleErrorResponse, because an OkHttp error body can be read only once; the 502 and
     * HTTP error handlers parse this copy, and it stays null when there was no body or reading it
     * failed.
     */
    private var errorBodyText: String? = null

    suspend operator fun invoke() {
        when {
            response.isSuccessful -> handleSuccessResponse(response, handler, status, payload)
            else -> handleErrorResponse(response, handler, requestName)
        }
    }

    private fun handleSuccessResponse(
        response: Response<TransactionStatus>,
        handler: FunctionalRepository,
        status: String,
        payload: JsonObject
    ) {
        // This relies on a 2xx Retrofit response carrying a parsed body; an empty body would throw
        // here.
        val responseBody = response.body()!!

        // This tests the body's code, not the HTTP status; for example, HTTP 200 with a body code
        // of 400 takes the else branch.
        if (responseBody.code == 200) {
            // Cancelled or expired transactions carrying fallback data are reported as errors
            if ((status.equals("CANCELLED", ignoreCase = true) && FunctionalRepository.hasCodeAndMessage(payload)) ||
                (status.equals("EXPIRED", ignoreCase = true) && FunctionalRepository.hasCodeAndMessage(payload))
            ) {
                handleErrorCase(payload, responseBody, handler)
            } else {
                handler.logTransactionEvent("Transaction", "api_success", LoggingUtils.formatApiResponseData(responseBody))
                HeadlessTridentitySDK.getInstance().updateTransactionCallback?.onSuccess(handler.gsonProvider.value.toJson(responseBody))
            }
            // This runs after either sub-branch, so a CANCELLED or EXPIRED fallback error still
            // records OOB_PROCESS_TRANSACTION as api_success.
            handler.logTransactionEvent("OOB_PROCESS_TRANSACTION", "api_success")
        } else {
            handler.logTransactionEvent("Transaction", "api_failed", LoggingUtils.formatApiResponseData(responseBody), responseBody.code, responseBody.subParam.txnId)
            HeadlessTridentitySDK.getInstance().updateTransactionCallback?.onError(handler.gsonProvider.value.toJson(responseBody))
            handler.logTransactionEvent("OOB_PROCESS_TRANSACTION", "api_failed")
        }
    }

    private fun handleErrorCase(
        payload: JsonObject,
        responseBody: TransactionStatus,
        handler: FunctionalRepository
    ) {
        val errorResponse = CallbackResponse()
        // The payload's code and message are used only when both are present and non-empty;
        // otherwise a fixed 309 code with a biometric-cancel message is reported.
        if (payload.has("code") && !payload.get("code").asString.isNullOrEmpty() &&
            payload.has("message") && !payload.get("message").asString.isNullOrEmpty()
        ) {
            errorResponse.code = payload.get("code").asString
            errorResponse.message = payload.get("message").asString
        } else {
            errorResponse.code = "309"
            errorResponse.message = "User cancelled Biometric authentication."
        }
        // The log message is the first non-blank value of the callback message and the server
        // message, else "Transaction failed". The logged code is the payload code parsed as an Int
        // (for example, "309" gives 309), with a non-numeric code falling back to the server code.
        val failureMessage = arrayOf(errorResponse.message, responseBody.message)
            .firstOrNull { !it.isNullOrBlank() } ?: "Transaction failed"
        handler.logTransactionEvent(
            "Transaction", "Fallback", failureMessage,
            errorResponse.code?.toIntOrNull() ?: responseBody.code, responseBody.subParam.txnId
        )
        HeadlessTridentitySDK.getInstance().updateTransactionCallback?.onError(
            handler.gsonProvider.value.toJson(errorResponse)
        )
    }

    private fun handleErrorResponse(
        response: Response<TransactionStatus>,
        handler: FunctionalRepository,
        requestName: String
    ) {
        // Reading the body also stores it in errorBodyText; a missing body or a read failure
        // yields a string such as "HTTP 404: Not Found".
        val errorMsg = try { response.errorBody()?.string().also { errorBodyText = it } ?: "HTTP ${response.code()}: ${response.message()}" } catch (e: Exception) { "HTTP ${response.code()}: ${response.message()}" }
        val apiCode = try { JSONObject(errorMsg).optInt("code", response.code()) } catch (e: Exception) { response.code() }

        handler.logTransactionEvent("Transaction", "api_failed", LoggingUtils.formatApiResponseData(errorMsg))
        handler.logTransactionEvent("OOB_PROCESS_TRANSACTION", "api_failed")

        // This is reached only for non-2xx codes, so the else branch covers 1xx and 3xx.
        when {
            response.code() == 502 -> handleBadGatewayError(response, handler, requestName)
            response.code() >= 400 -> handleHttpError(response, handler, requestName)
            else -> handler.handleApiError(response, HeadlessTridentitySDK.getInstance().updateTransactionCallback)
        }
    }

    private fun handleBadGatewayError(
        response: Response<TransactionStatus>,
        handler: FunctionalRepository,
        requestName: String
    ) {
        try {
            val errorBody = errorBodyText
            // If errorBodyText is null, Gson returns null, so reading errorObj.message throws and
            // the catch hands over to handleApiError.
            val errorObj = handler.gsonProvider.value.fromJson(errorBody, ResponseObject::class.java)
            val callbackResponse = CallbackResponse().apply {
                // The callback code is the HTTP 502 itself, and only the message comes from the
                // body.
                code = response.code().toString()
                message = errorObj.message
            }
            HeadlessTridentitySDK.getInstance().updateTransactionCallback?.onError(
                handler.gsonProvider.value.toJson(callbackResponse)
            )
            handler.logTransactionEvent(
                "Transaction_Update_Request", "Bad gateway error (502)", requestName
            )
        } catch (e: Exception) {
            handler.handleApiError(response, HeadlessTridentitySDK.getInstance().updateTransactionCallback)
        }
    }

    private fun handleHttpError(
        response: Response<TransactionStatus>,
        handler: FunctionalRepository,
        requestName: String
    ) {
        try {
            val errorBody = errorBodyText
            // If errorBodyText is not valid JSON, this throws and falls through to handleApiError;
            // missing keys default to code "400" and a generic message, even for 5xx.
            val errorJson = JSONObject(errorBody)
            val callbackResponse = CallbackResponse().apply {
                code = errorJson.optString("code", "400")
                message = errorJson.optString("message", "Unable to update transaction")
            }
            HeadlessTridentitySDK.getInstance().updateTransactionCallback?.onError(
                handler.gsonProvider.value.toJson(callbackResponse)
            )
            handler.logTransactionEvent(
                "Transaction_Update_Request", "HTTP ${response.code()} error", requestName
            )
        } catch (e: Exception) {
            handler.handleApiError(response, HeadlessTridentitySDK.getInstance().updateTransactionCallback)
        }
    }
}
