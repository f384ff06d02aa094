/*
 * Sends a status update for one transaction and hands the HTTP result to
 * UpdateTransactionResponseHandler. Any exception thrown on the way is reported through the SDK's
 * update-transaction callback. The request is built from the constructor arguments, plus apiKey,
 * custId and uid from owner.prefsUtil and a fresh TOTP. It then goes through
 * owner.buildUpdateRequest with the secret hash taken from params. useProcessAndUpdate picks both
 * the endpoint path used for logging and the apiService method that is called, so the two always
 * match. run must be called from a coroutine, and the response is handled on owner.dispatcher.
 */
package com.elvevio.tridentity_headless.functional_repo

import com.google.gson.JsonObject
import com.elvevio.tridentity_headless.HeadlessTridentitySDK
import com.elvevio.tridentity_headless.model.CallbackResponse
import com.elvevio.tridentity_headless.model.UpdateTxnStatusRequest
import com.elvevio.tridentity_headless.network.NetworkClient
import com.elvevio.tridentity_headless.util.LoggingUtils
import com.elvevio.tridentity_headless.util.TRIDENTITY_SECRET_HASH
import com.elvevio.tridentity_headless.util.TotpUtil
import kotlinx.coroutines.withContext
import java.net.URI

internal class UpdateTransactionCoroutine(
    private val params: JsonObject,
    private val owner: TransactionApiRepository,
    private val txnId: String,
    private val statusCode: String,
    private val txnType: String,
    private val reason: String,
    private val extraInfo: String?,
    private val useProcessAndUpdate: Boolean,
) {
    suspend fun run() {
        try {
            // If params lacks this key, the read throws; that ends in the catch block below and is
            // reported with code 311.
            val secretHash = params.get(TRIDENTITY_SECRET_HASH).asString
            val totpCode =
                TotpUtil.generateTotp(owner.context)
            val updateRequest: UpdateTxnStatusRequest =
                UpdateTxnStatusRequest(
                    owner.prefsUtil.apiKey,
                    owner.prefsUtil.custId,
                    txnId,
                    statusCode,
                    txnType,
                    owner.prefsUtil.uid,
                    totpCode,
                    extraInfo,
                    reasonCode = reason,
                )
            // The request that is sent and logged is the one returned by buildUpdateRequest, not
            // updateRequest.
            val processRequest: UpdateTxnStatusRequest =
                TransactionApiRepository.buildUpdateRequest(owner, updateRequest, secretHash)

            val bankId =
                HeadlessTridentitySDK.getInstance().configParams.bankId

            val apiUrl =
                if (useProcessAndUpdate)
                    NetworkClient(owner.context).baseUrlHolder.value.resolve(
                        "transaction/v2/processAndUpdateTxn",
                        bankId
                    )
                else
                    NetworkClient(owner.context).baseUrlHolder.value.resolve(
                        "transaction/v2/updateTxnStatus",
                        bankId
                    )

            // Only the path of the resolved URL is kept for the apiEndpoint log field; a malformed
            // URL throws URISyntaxException into the catch block.
            val apiPath = URI(apiUrl).path

            owner.logApiEvent(
                "Transaction",
                "api_init_params",
                LoggingUtils.formatApiInitData(
                    apiUrl,
                    LoggingUtils.commonApiHeaders(owner.context),
                    owner.gson.value.toJson(processRequest)
                ),
                apiEndpoint = apiPath
            )

            // The timer spans only the network call, so responseTime is in milliseconds and leaves
            // out request building and logging.
            val startTime = System.currentTimeMillis()

            val response =
                if (useProcessAndUpdate)
                    owner.apiService.value.updateCheckAndProcessStatusV2(processRequest, bankId)
                else
                    owner.apiService.value.updateTransactionStatusV2(processRequest, bankId)

            val endTime = System.currentTimeMillis()
            val responseTime = endTime - startTime
            withContext(owner.dispatcher) {
                // Arguments are positional: txnType fills txnStatus, params fills responseJson,
                // responseTime fills startTime, apiPath fills txnId and statusCode fills
                // sessionId.
                UpdateTransactionResponseHandler(
                    response,
                    owner,
                    txnType,
                    params,
                    responseTime,
                    apiPath,
                    statusCode
                ).run()
            }
        } catch (e: Exception) {
            owner.logApiEvent(
                "Transaction",
                "api_failed",
                LoggingUtils.formatApiResponseData("${e.javaClass.simpleName}: ${e.message}")
            )
            owner.logApiEvent("OOB_PROCESS_TRANSACTION", "api_failed")

            val callbackManager = HeadlessTridentitySDK.getInstance().updateTransactionCallback

            // Every exception, including network failures and anything thrown by the response
            // handler inside withContext, is reported with code 311; if no callback is registered
            // the error is only logged.
            val errorResponse = CallbackResponse().apply {
                code = "311";
                message = e.message ?: "An unexpected error occurred"
            }

            callbackManager?.onError(
                owner.gson.value.toJson(errorResponse)
            )

            owner.logApiEvent(
                "Transaction_Update_Exception",
                "Exception: ${e.javaClass.simpleName}",
                e.message ?: "Unknown error"
            )

        }

    }
}
