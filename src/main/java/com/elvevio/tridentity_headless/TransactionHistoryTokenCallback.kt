/*
 * Starts a transaction history fetch once a token arrives. A TransactionHandler supplies the
 * coroutine scope, and TxnHistoryFetcher runs in it with the request JSON given at construction.
 * Token errors become an SDK error response sent to the security-error path.
 */
package com.elvevio.tridentity_headless

import android.content.Context
import com.google.gson.JsonObject
import com.elvevio.tridentity_headless.di.TokenCallback
import com.elvevio.tridentity_headless.functional_repo.TransactionExceptionHandler
import com.elvevio.tridentity_headless.functional_repo.TransactionHandler
import com.elvevio.tridentity_headless.functional_repo.TxnHistoryFetcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class TransactionHistoryTokenCallback(
    private val context: Context,
    private val jsonObject: JsonObject,
    private val sdk: HeadlessTridentitySDK
) : TokenCallback {

    override fun onSuccess(event: String) {
        val handler = TransactionHandler(context, Dispatchers.Main)
        // Exceptions from the fetch go to TransactionExceptionHandler, which gets the history
        // callback from HeadlessTridentitySDK.instance rather than from the sdk field.
        handler.scope.launch(TransactionExceptionHandler(CoroutineExceptionHandler.Key, handler, HeadlessTridentitySDK.instance.transactionHistoryCallback), block = { TxnHistoryFetcher(jsonObject, handler).fetch() })
    }

    override fun onError(error: String) {
        val errorObj = JSONObject(error)
        val code = errorObj.getString("code")
        val message = errorObj.getString("message")
        val response = sdk.createErrorResponse(code,message)
        sdk.throwErrorOnSecurityIssue(0, response)
    }
}
