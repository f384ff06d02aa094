/*
 * Sends a signed transaction-status update and passes the result to
 * TransactionUpdateResponseHandler. The request is built from stored preferences, a fresh TOTP and
 * the secret hash taken from jsonObject. useProcessAndUpdate selects both the logged endpoint path
 * and the repository method. Any exception is logged and reported to the SDK's update-transaction
 * callback instead of being thrown.
 */
package com.elvevio.tridentity_headless.functional_repo

import com.google.gson.JsonObject
import com.elvevio.tridentity_headless.HeadlessTridentitySDK
import com.elvevio.tridentity_headless.model.UpdateTxnStatusRequest
import com.elvevio.tridentity_headless.network.BaseUrlBuilder
import com.elvevio.tridentity_headless.network.NetworkClient
import com.elvevio.tridentity_headless.util.LoggingUtils
import com.elvevio.tridentity_headless.util.TRIDENTITY_SECRET_HASH
import com.elvevio.tridentity_headless.util.TotpUtils
import kotlinx.coroutines.withContext

/**
 * jsonObject must hold the secret hash and is passed on unchanged to the response handler.
 */
internal class UpdateTransactionStatusAction(
    private val jsonObject: JsonObject,
    private val functionalRepo: FunctionalRepository,
    private val transactionId: String,
    private val txnStatus: String,
    private val reason: String,
    private val extraInfo: String,
    private val useProcessAndUpdate: Boolean,
) {
    suspend fun processAndUpdate() {
        try {
            // A missing key makes the lookup null and asString throws; the catch block below
            // reports it.
            val secretHash: String = jsonObject[TRIDENTITY_SECRET_HASH].asString

            val selectedBank = functionalRepo.prefs.getApiKey()
            val customerId = functionalRepo.prefs.getCustId()
            val txnStatusInfo = UpdateTxnStatusRequest(
                selectedBank,
                customerId,
                transactionId,
                txnStatus,
                reason,
                functionalRepo.prefs.getLatitude(),
                functionalRepo.prefs.getLongitude(),
                functionalRepo.prefs.getUID(),
                TotpUtils.getTotp(functionalRepo.context),
                extraInfo)
            // The same signed object is logged and sent, so the log shows the exact payload.
            val signedRequest = FunctionalRepository.signRequest(functionalRepo, txnStatusInfo, secretHash)
            val bnk_id = HeadlessTridentitySDK.getInstance().getConfigParams().bankId

            // The cast throws if the lazy value is not a BaseUrlBuilder. The URL built here only
            // feeds the log entry; the repository calls take bnk_id instead.
            val baseUrl = NetworkClient(functionalRepo.context).tokenSourceLazy
                .value as BaseUrlBuilder
            val updateUrl = if (useProcessAndUpdate) {
                baseUrl.buildUrl("transaction/v2/processAndUpdateTxn", bnk_id)
            } else {
                baseUrl.buildUrl("transaction/v2/updateTxnStatus", bnk_id)
            }

            functionalRepo.logEvent(
                "Transaction",
                "init_params",
                LoggingUtils.formatApiInitData(updateUrl, LoggingUtils.commonApiHeaders(functionalRepo.context), functionalRepo.gsonProvider.value.toJson(signedRequest))
            )
            //Call transaction update status API
            val transactionResponse = if(useProcessAndUpdate) {
                // This method matches the processAndUpdateTxn path chosen above; the else branch
                // matches updateTxnStatus.
                functionalRepo.transactionRepository.value.updateCheckAndProcessStatusV2(
                    signedRequest, bnk_id
                )
            }else {
                functionalRepo.transactionRepository.value.updateTransactionStatusV2(
                    signedRequest, bnk_id
                )
            }

            // The handler object is the withContext block itself, so it runs on the repository
            // dispatcher, with null as its last argument.
            withContext(
                functionalRepo.dispatcher, TransactionUpdateResponseHandler(
                    transactionResponse,
                    functionalRepo,
                    reason,
                    jsonObject,
                    txnStatus,
                    null)
            )

        } catch (e: Exception) {
            // Failures are logged under two categories, Transaction with the exception class and
            // message, and OOB_PROCESS_TRANSACTION without detail.
            functionalRepo.logEvent(
                "Transaction",
                "api_failed",
                LoggingUtils.formatApiResponseData("${e::class.java.simpleName}: ${e.message}")
            )
            functionalRepo.logEvent(
                "OOB_PROCESS_TRANSACTION",
                "api_failed"
            )
            // The exception goes to the update-transaction callback, so callers learn of failures
            // only through it.
            FunctionalRepository.reportException(
                functionalRepo,
                e,
                "Transaction_Update_Exception",
                HeadlessTridentitySDK.getInstance().getUpdateTransactionCallback()
            )
        }
    }

}
