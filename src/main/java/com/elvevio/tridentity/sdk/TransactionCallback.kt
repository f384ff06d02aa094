/*
 * Forwards transaction progress, success and error events from the headless SDK to the
 * updateTransactionCallback held by the TridentitySDK singleton, and logs success and failure with
 * EventLogUtil. The callback is looked up on every event, so one registered later still receives
 * the events that follow. When the callback is null the event is dropped, but the log entry is
 * still written.
 */
package com.elvevio.tridentity.sdk

import android.content.Context
import com.elvevio.tridentity.sdk.utils.EventLogUtil
import com.elvevio.tridentity_headless.di.UpdateTransactionCallback
import com.elvevio.tridentity_headless.util.EventType
import com.elvevio.tridentity_headless.util.Severity
import org.json.JSONObject

/**
 * Relays transaction updates from headless SDK to merchant transaction callback.
 */
class TransactionCallback(private val sdk: BaseTridentSDK, private val context: Context) : UpdateTransactionCallback {
    /**
     * Progress JSON is passed on as the raw string, without parsing or responseToClient.
     */
    override fun onTransactionProgress(progressJson: String) {
        TridentitySDK.getInstance().updateTransactionCallback?.onTransactionProgress(progressJson)
    }

    override fun onSuccess(event: String) {
        TridentitySDK.getInstance().updateTransactionCallback?.onSuccess(sdk.responseToClient(JSONObject(event)))
        EventLogUtil.logEvent(
            context,
            "MerchantCallback_Transaction",
            "success",
            sdk.configParams.clientId,
            sdk.configParams.uid,
            "Transaction callback success",
            System.currentTimeMillis().toString(),
            Severity.Low.name,
            EventType.Info.name,
        )
    }

    override fun onError(error: String) {
        // A non-JSON error string makes this constructor throw, so neither the client nor the log
        // is reached.
        val errorObject = JSONObject(error)
        TridentitySDK.getInstance().updateTransactionCallback?.onError(
            sdk.parseJsonErrorCode(errorObject),
            sdk.parseJsonErrorMessage(errorObject)
        )
        EventLogUtil.logEvent(
            context,
            "MerchantCallback_Transaction",
            "failed",
            sdk.configParams.clientId,
            sdk.configParams.uid,
            "Transaction callback error: ${sdk.parseJsonErrorCode(errorObject)}",
            System.currentTimeMillis().toString(),
            Severity.High.name,
            EventType.Error.name,
        )
    }
}
