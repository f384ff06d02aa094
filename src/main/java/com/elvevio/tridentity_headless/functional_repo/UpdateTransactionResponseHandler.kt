/*
 * Turns the HTTP response of a transaction status update into one success or error callback on the
 * SDK's updateTransactionCallback, and logs each outcome through owner.logApiEvent. A 2xx response
 * is read as a TransactionStatus, and a body code of 200 normally means success. The exception is
 * a CANCELLED or EXPIRED txnStatus with a code and message in responseJson, which is reported as
 * an error; any other body code is also an error. For non-2xx responses the error body is read
 * once as text and logged, then turned into a callback according to the HTTP code.
 * owner.handleUpdateError is the fallback whenever that body cannot be parsed.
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
 * startTime is passed as responseTimeMs and txnId as apiEndpoint in every log call, so those
 * fields carry whatever the caller supplies.
 */
internal class UpdateTransactionResponseHandler(
    private val response: Response<*>,
    private val owner: TransactionApiRepository,
    private val txnStatus: String,
    private val responseJson: JsonObject,
    private val startTime: Long,
    private val txnId: String,
    private val sessionId: String
) {
    suspend fun run() {
        if (response.isSuccessful) {
            // The cast requires the converter to have produced a non-null TransactionStatus.
            val transaction = response.body() as TransactionStatus
            // Check if response indicates success
            if (transaction.code == 200) {
                // The status comparison ignores case, so values such as "cancelled" or "Expired"
                // also take this branch, even though the body code is 200.
                if ((txnStatus.equals("CANCELLED", true) &&
                            owner.hasCodeAndMessage(responseJson)
                            ) || (txnStatus.equals("EXPIRED", true) &&
                            owner.hasCodeAndMessage(responseJson))
                ) {
                    val errorResponse = CallbackResponse().apply {
                        // responseJson's code and message are used only as a pair: both must be
                        // present and non-empty. Otherwise the code falls back to 309 and the
                        // message to the biometric-cancel text; for example, code "410" with an
                        // empty message yields code 309.
                        this.code = when {
                            responseJson.has("code") &&
                                    responseJson["code"].asString?.isNotEmpty() == true &&
                                    responseJson.has("message") &&
                                    responseJson["message"].asString?.isNotEmpty() == true -> {
                                responseJson["code"].asString
                            }

                            else -> {
                                "309"
                            }
                        }

                        message = when {
                            responseJson.has("code") &&
                                    responseJson["code"].asString?.isNotEmpty() == true &&
                                    responseJson.has("message") &&
                                    responseJson["message"].asString?.isNotEmpty() == true -> {
                                responseJson["message"].asString
                            }

                            else -> {
                                "User cancelled Biometric authentication."
                            }
                        }
                    }

                    // Picks the first non-blank text. A message of only spaces passes the
                    // isNotEmpty check above but is skipped here in favour of transaction.message,
                    // and "Transaction failed" is used when both are blank.
                    val finalErrorMessage = listOf(
                        errorResponse.message,
                        transaction.message,
                    ).firstOrNull { !it.isNullOrBlank() } ?: "Transaction failed"

                    // errorCode parses the callback code as an integer; a non-numeric code such as
                    // "E9" falls back to transaction.code, which is 200 here.
                    owner.logApiEvent(
                        "Transaction",
                        "Fallback",
                        finalErrorMessage,
                        sessionId = transaction.subParam.txnId,
                        errorCode = errorResponse.code?.toIntOrNull() ?: transaction.code,
                        httpCode = response.code(),
                        responseTimeMs = startTime,
                        apiEndpoint = txnId
                    )

                    val callbackManager = HeadlessTridentitySDK.getInstance().updateTransactionCallback
                    callbackManager?.onError(
                        owner.gson.value.toJson(errorResponse)
                    )
                } else {
                    owner.logApiEvent(
                        "Transaction",
                        "api_success",
                        LoggingUtils.formatApiResponseData(transaction),
                        sessionId = transaction.subParam.txnId,
                        httpCode = response.code(),
                        responseTimeMs = startTime,
                        apiEndpoint = txnId
                    )
                    val callbackManager = HeadlessTridentitySDK.getInstance().updateTransactionCallback
                    callbackManager?.onSuccess(
                        owner.gson.value.toJson(transaction)
                    )
                }
                // This runs after either branch, so a CANCELLED or EXPIRED fallback still records
                // api_success here.
                owner.logApiEvent("OOB_PROCESS_TRANSACTION", "api_success")
            } else {
                // A 2xx response whose body code is not 200 sends the whole TransactionStatus as
                // JSON to onError.
                owner.logApiEvent(
                    "Transaction",
                    "api_failed",
                    LoggingUtils.formatApiResponseData(transaction),
                    sessionId = transaction.subParam.txnId,
                    errorCode = transaction.code,
                    httpCode = response.code(),
                    responseTimeMs = startTime,
                    apiEndpoint = txnId
                )
                val callbackManager = HeadlessTridentitySDK.getInstance().updateTransactionCallback
                callbackManager?.onError(
                    owner.gson.value.toJson(transaction)
                )
                owner.logApiEvent("OOB_PROCESS_TRANSACTION", "api_failed")
            }
        } else {
            // The error body stream can be read only once, so it is kept as text for the JSON
            // parses below. A null body or a read failure yields text such as "HTTP 503: Service
            // Unavailable".
            val errorBody = try {
                response.errorBody()?.string() ?: "HTTP ${response.code()}: ${response.message()}"
            } catch (e: Exception) {
                "HTTP ${response.code()}: ${response.message()}"
            }

            owner.logApiEvent(
                "Transaction",
                "api_failed",
                LoggingUtils.formatApiResponseData(errorBody),
                sessionId = sessionId,
                errorCode = try {
                    // optInt accepts a numeric or numeric-string code and otherwise keeps the HTTP
                    // code. Text that is not a JSON object, such as the fallback above, throws and
                    // also yields the HTTP code.
                    val errorJson = JSONObject(errorBody)
                    errorJson.optInt("code", response.code())
                } catch (e: Exception) {
                    response.code()
                },
                httpCode = response.code(),
                responseTimeMs = startTime,
                apiEndpoint = txnId
            )

            owner.logApiEvent("OOB_PROCESS_TRANSACTION", "api_failed")

            when (response.code()) {

                // 502 – Bad Gateway
                502 -> {
                    try {
                        // The error body was already consumed above, so parse the text read there
                        val responseObject = owner.gson.value.fromJson(errorBody, ResponseObject::class.java)

                        // For 502 onError carries code "502" and the message parsed from the error
                        // body.
                        val callbackresp =
                            CallbackResponse().apply {
                                code = response.code().toString()
                                message = responseObject.message
                            }

                        val callback = HeadlessTridentitySDK.getInstance().updateTransactionCallback
                        callback?.onError(
                            owner.gson.value.toJson(callbackresp)
                        )

                        // The parsed message is logged as the response data.
                        owner.logApiEvent(
                            "Transaction_Update_Request",
                            "Bad gateway error (${502})",
                            responseObject.message.orEmpty(),
                            sessionId = sessionId,
                            httpCode = response.code(),
                            responseTimeMs = startTime,
                            apiEndpoint = txnId
                        )
                    } catch (e: Exception) {
                        // Reached when anything in the 502 block throws, such as a body that Gson
                        // cannot parse into ResponseObject.
                        owner.handleUpdateError(
                            response,
                            HeadlessTridentitySDK.getInstance().updateTransactionCallback,
                            startTime,
                            txnId
                        )
                    }

                }

                else -> {

                    // Remaining 4xx/5xx failures
                    if (response.code() >= 400) {
                        try {
                            val json = JSONObject(errorBody)

                            val errorResponseObj =
                                CallbackResponse().apply {
                                    // Missing fields fall back one at a time: a 403 body of
                                    // {"message":"Denied"} gives code "400" and message "Denied".
                                    this.code = json.optString("code", "400")
                                    this.message = json.optString(
                                        "message",
                                        "Unable to update transaction"
                                    )
                                }

                            val callback = HeadlessTridentitySDK.getInstance().updateTransactionCallback
                            callback?.onError(
                                owner.gson.value.toJson(errorResponseObj)
                            )

                            owner.logApiEvent(
                                "Transaction_Update_Request",
                                "HTTP ${response.code()} error",
                                errorResponseObj.message.orEmpty(),
                                sessionId = sessionId,
                                httpCode = response.code(),
                                responseTimeMs = startTime,
                                apiEndpoint = txnId
                            )

                        } catch (e: Exception) {
                            // A body that is not a JSON object lands here and is passed to
                            // handleUpdateError.
                            owner.handleUpdateError(
                                response,
                                HeadlessTridentitySDK.getInstance().updateTransactionCallback,
                                startTime,
                                txnId
                            )

                        }

                    } else {

                        // Non-2xx codes below 400, such as 3xx, skip body parsing and go straight
                        // to handleUpdateError.
                        owner.handleUpdateError(
                            response,
                            HeadlessTridentitySDK.getInstance().updateTransactionCallback,
                            startTime,
                            txnId
                        )
                    }
                }
            }

        }

    }
}
