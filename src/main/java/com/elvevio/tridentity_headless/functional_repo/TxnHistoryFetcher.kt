/*
 * Fetches a page of transaction history for the stored customer and passes the response to
 * TransactionHistoryFetch on the repository's dispatcher. The request URL is built and logged as
 * init_params before the call. Any exception from reading params, the network call or the handler
 * is logged as api_failed and reported to transactionHistoryCallback through
 * FunctionalRepository.reportException.
 */
package com.elvevio.tridentity_headless.functional_repo

import com.google.gson.JsonObject
import com.elvevio.tridentity_headless.HeadlessTridentitySDK
import com.elvevio.tridentity_headless.model.GetTxnHistoryRequest
import com.elvevio.tridentity_headless.network.NetworkClient
import com.elvevio.tridentity_headless.util.LoggingUtils
import kotlinx.coroutines.withContext

class TxnHistoryFetcher(
    private val params: JsonObject,
    private val logger: FunctionalRepository
) {
    suspend fun fetch() {
        try {
            // A missing offset or limit defaults to 0 or 10; a value that is present but not a
            // number throws and is handled by the catch.
            val offset = params.get("offset")?.asInt ?: 0
            val limit = params.get("limit")?.asInt ?: 10
            val request = GetTxnHistoryRequest(
                logger.prefs.apiKey,
                logger.prefs.custId,
                offset,
                limit
            )
            val bankId = HeadlessTridentitySDK.getInstance().configParams.bankId
            val networkClient = NetworkClient(logger.context)
            val baseUrl = networkClient.baseURL
            // The URL is used only for the init_params log; the call itself goes through
            // transactionRepository.
            val url = baseUrl.buildUrl("transaction/v2/txn-history", bankId)
            logger.logTransactionEvent(
                "FetchTransactionHistory",
                "init_params",
                LoggingUtils.formatApiInitData(url, LoggingUtils.commonApiHeaders(logger.context), logger.gson.toJson(request))
            )

            val response = logger.transactionRepository.value.getTransactionHistoryV2(request, bankId)

            // The response is handled on the repository's dispatcher
            withContext(logger.dispatcher) { TransactionHistoryFetch(response, logger)() }
        } catch (e: Exception) {
            logger.logTransactionEvent(
                "FetchTransactionHistory",
                "api_failed",
                LoggingUtils.formatApiResponseData(e.javaClass.simpleName + ": " + e.message)
            )
            FunctionalRepository.reportException(logger, e, "Exception fetching transaction history", HeadlessTridentitySDK.getInstance().transactionHistoryCallback)
        }
    }
}
