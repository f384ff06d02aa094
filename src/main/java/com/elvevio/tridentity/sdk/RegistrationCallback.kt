/*
 * Continues a pending transaction once registration finishes. On success the transaction is
 * processed. On error the device is deregistered, and the error then goes to the transaction
 * callback.
 */
package com.elvevio.tridentity.sdk

import androidx.appcompat.app.AppCompatActivity
import com.elvevio.tridentity.sdk.di.TransactionProcessor
import com.elvevio.tridentity_headless.HeadlessTridentitySDK
import com.elvevio.tridentity_headless.di.RegistrationStatusCallBack
import com.elvevio.tridentity_headless.di.UpdateTransactionCallback
import org.json.JSONObject

internal class RegistrationCallback(
    private val sdk: BaseTridentSDK,
    private val activity: AppCompatActivity,
    private val transactionJson: JSONObject,
    private val transactionCallback: UpdateTransactionCallback,
) : RegistrationStatusCallBack {

    override fun onSuccess(message: JSONObject) {
        // The cast throws ClassCastException if the SDK is not a TransactionProcessor. After the
        // cast, smart casting allows the processTransaction call.
        sdk as TransactionProcessor
        sdk.processTransaction(
            activity,
            transactionJson,
            false,
            transactionCallback
        )
    }

    override fun onError(code: Int, message: String) {
        // When deregistration succeeds, the transaction callback gets this registration error.
        // When deregistration fails, it gets the deregistration's own error instead.
        HeadlessTridentitySDK.getInstance()
            .deRegistration(activity, message, false, DeregForwardCallback(transactionCallback, code, message))

    }
}
