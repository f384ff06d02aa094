/*
 * Handles a failed biometric prompt during a transaction. It hides the loader, writes the failure
 * code, the message and a derived status into the transaction JSON, and hands that JSON to
 * sdk.processBiometricTransaction. It then logs a high-severity failure event. The JSON is changed
 * in place, so the caller's object keeps these fields afterwards.
 */
package com.elvevio.tridentity.sdk

import com.google.gson.JsonObject
import com.elvevio.tridentity.sdk.utils.AnalyticsLogger
import com.elvevio.tridentity_headless.util.EventType
import com.elvevio.tridentity_headless.util.Severity
import com.elvevio.tridentity_headless.util.Status

/**
 * Maps a biometric failure ([errorMessage], [errorCode]) into transaction status, continues the
 * transaction flow, and records analytics.
 */
internal class BiometricAuthErrorHandler(
    private val sdk: BaseTridentSDK,
    private val transactionJson: JsonObject,
    private val notifyMerchant: Boolean
) : (String, String) -> Unit {

    override fun invoke(errorMessage: String, errorCode: String) {
        sdk.dismissTxnBiometricLoader()

        transactionJson.addProperty("code", errorCode)
        transactionJson.addProperty("message", errorMessage)
        // Only exact message matches count: the cancel text gives CANCELLED, while the timeout
        // text and any other message give EXPIRED.
        if (errorMessage == "Biometric authentication has timed out. Redirecting to OTP authentication") {
            transactionJson.addProperty("status", "EXPIRED")
        } else if (errorMessage == "User cancelled Biometric authentication. Redirecting to OTP Flow") {
            transactionJson.addProperty("status", "CANCELLED")
        } else {
            transactionJson.addProperty("status", "EXPIRED")
        }
        sdk.processBiometricTransaction(sdk.context, transactionJson, notifyMerchant)

        val errorJson = JsonObject()
        errorJson.addProperty("code", errorCode)
        errorJson.addProperty("message", errorMessage)
        // A non-numeric error code yields a null responseCode rather than an exception.
        AnalyticsLogger.logEvent(
            activity = sdk.context,
            name = "Biometric_Authentication",
            event = "api_failed",
            clientId = sdk.configParams.clientId,
            uid = sdk.configParams.uid,
            data = errorJson.toString(),
            severity = Severity.High.name,
            eventType = EventType.Error.name,
            status = Status.Failure.name,
            responseCode = errorCode.toIntOrNull(),
        )
    }
}
