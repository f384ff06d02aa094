/*
 * Wraps the backend's transaction endpoints and a stored service-status value. Each suspend method
 * builds its URL from a relative path and an optional bankId through NetworkClient's base URL
 * builder. It then sends the request with POST, or GET for the status lookup, and returns the raw
 * Retrofit Response, so status-code and body checks are left to the caller. Every call creates two
 * NetworkClient instances, one for the URL and one for the API.
 */
package com.elvevio.tridentity_headless

import android.content.Context
import com.elvevio.tridentity_headless.model.GetTxnHistoryRequest
import com.elvevio.tridentity_headless.model.TransactionHistory
import com.elvevio.tridentity_headless.model.TransactionStatus
import com.elvevio.tridentity_headless.model.UpdateTxnStatusRequest
import com.elvevio.tridentity_headless.model.UpdateUserActionRequest
import com.elvevio.tridentity_headless.network.NetworkClient
import com.elvevio.tridentity_headless.util.IPreferenceHelper
import com.elvevio.tridentity_headless.util.PrefsUtil
import okhttp3.ResponseBody
import retrofit2.Response

class TransactionRepository(val context: Context) {
    /**
     * Service status is kept in this preference helper rather than in a field of the repository.
     */
    val prefsUtil: IPreferenceHelper = PrefsUtil(context)
    fun setServiceState(state:String){
        prefsUtil.serviceStatus = state
    }


    fun getServiceStatus():String {
          return  prefsUtil.serviceStatus
    }

    suspend fun updateTransactionStatusV2(
        updateTxnStatusRequest: UpdateTxnStatusRequest,bankId: String? = null
    ): Response<TransactionStatus> {
        // bankId defaults to null; how a null bankId shapes the URL is decided by buildUrl, not
        // here.
        val url = NetworkClient(context).baseUrlBuilder.buildUrl("transaction/v2/updateTxnStatus",bankId)
        return NetworkClient(context).createApi("").post(url, updateTxnStatusRequest)
    }

    suspend fun updateCheckAndProcessStatusV2(
        updateTxnStatusRequest: UpdateTxnStatusRequest,bankId: String? = null
    ): Response<TransactionStatus> {
        // Uses the same request type as updateTransactionStatusV2 but a different path.
        val url = NetworkClient(context).baseUrlBuilder.buildUrl("transaction/v2/processAndUpdateTxn",bankId)
        return NetworkClient(context).createApi("").post(url, updateTxnStatusRequest)
    }

    suspend fun updateUserActionV2(
        body: UpdateUserActionRequest,
        bankId: String? = null
    ): Response<ResponseBody> {
        val url = NetworkClient(context).baseUrlBuilder.buildUrl("transaction/v2/updateUserAction",bankId)
        return NetworkClient(context).createApi("").post(url, body)
    }

    suspend fun getTransactionHistoryV2(
        getTxnHistoryRequest: GetTxnHistoryRequest,
         bankId: String? = null
    ): Response<TransactionHistory> {
        val url = NetworkClient(context).baseUrlBuilder.buildUrl("transaction/v2/txn-history",bankId)
        return NetworkClient(context).createApi("").post(url, getTxnHistoryRequest)
    }

    suspend fun getTransactionStatus(
        traceId: String,
        bankId: String? = null
    ): Response<ResponseBody> {
        // traceId is inserted into the path as given, with no encoding in this method.
        val url = NetworkClient(context).baseUrlBuilder.buildUrl("transaction/$traceId",bankId)
        return NetworkClient(context).createApi("").get(url)
    }
}
