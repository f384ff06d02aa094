/*
 * Relays transaction-update events from the headless layer to the update callback registered on
 * the TridentitySDK singleton, not on the constructor's sdk. That sdk only formats success
 * payloads and parses error codes and messages. Progress events pass through untouched. Non-JSON
 * success or error text makes JSONObject throw to the caller. With no registered callback, nothing
 * is forwarded, but events are still logged.
 */
package com.elvevio.tridentity.sdk

import android.content.Context
import com.elvevio.tridentity_headless.di.UpdateTransactionCallback
import com.elvevio.tridentity_headless.util.LoggingUtils
import org.json.JSONObject

class TransactionUpdateCallback(
    private val sdk: BaseTridentSDK, private val context: Context
): UpdateTransactionCallback {
    override fun onTransactionProgress(event: String) {
        val instance = TridentitySDK.getInstance()
        instance.getUpdateTransactionCallback()?.onTransactionProgress(event)
    }

    override fun onSuccess(event: String) {
        val instance = TridentitySDK.getInstance()
        instance.getUpdateTransactionCallback()?.onSuccess(
            sdk.responseToClient(JSONObject(event))
        )
        LoggingUtils.logCleverTapEvent(context, "TDY_MERCHANT_CALLBACK", "api_success")
    }

    override fun onError(error: String) {
        val errorObj = JSONObject(error)
        val instance = TridentitySDK.getInstance()
        instance.getUpdateTransactionCallback()?.onError(
            sdk.parseJsonErrorCode(errorObj),
            sdk.parseJsonErrorMessage(errorObj)
        )
        LoggingUtils.logCleverTapEvent(context, "TDY_MERCHANT_CALLBACK", "api_failed")
    }
}
