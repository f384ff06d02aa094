/*
 * Runs after a biometric prompt succeeds during a transaction. It marks the transaction JSON
 * APPROVED and stores the cipher and key store on the SDK. When an IV and ciphertext are saved in
 * preferences, it decrypts them with that cipher and requires the result to equal the stored
 * device ID, ignoring case. On a match, or when nothing is stored, progress is reported and the
 * transaction is processed as approved. Any exception instead reprocesses it as CANCELLED and
 * reports error 311 to the merchant callback.
 */
package com.elvevio.tridentity.sdk

import android.util.Log
import com.google.gson.JsonObject
import com.elvevio.tridentity.sdk.utils.AnalyticsLogger
import com.elvevio.tridentity.sdk.utils.BiometricUtil
import com.elvevio.tridentity_headless.HeadlessTridentitySDK
import com.elvevio.tridentity_headless.util.EventType
import com.elvevio.tridentity_headless.util.LoggingUtils
import com.elvevio.tridentity_headless.util.PrefsUtil
import com.elvevio.tridentity_headless.util.Severity
import com.elvevio.tridentity_headless.util.Status
import java.security.KeyStore
import javax.crypto.Cipher

/**
 * Handles a successful biometric authentication: keeps the crypto material on [sdk], checks the
 * stored biometric payload against the device ID and continues the transaction flow. If that fails,
 * the transaction is marked cancelled and the failure is reported to the merchant and analytics.
 */
internal class BiometricAuthSuccessHandler(
    private val sdk: BaseTridentSDK,
    private val transactionJson: JsonObject,
    private val notifyMerchant: Boolean
) : (Cipher, KeyStore, Long) -> Unit {

    override fun invoke(cipher: Cipher, keyStore: KeyStore, timeStamp: Long) {
        Log.w(TAG, "onAuthenticationSucceeded")
        transactionJson.addProperty("status", "APPROVED")
        // These are stored before any check, so they stay set even when validation below fails.
        sdk.cipher = cipher
        sdk.keyStore = keyStore

        try {
            val appCtx = sdk.context.applicationContext
            val iv = (sdk.preferenceHelper as PrefsUtil).getByteArray(appCtx, "encrypted_data_iv")
            val encryptedData = (sdk.preferenceHelper as PrefsUtil).getByteArray(appCtx, "encrypted_data")
            keyStore.containsAlias(BiometricUtil.BIOMETRIC_KEYSTORE_SECRET_ALIAS)
            // With no stored IV or ciphertext the device check is skipped, and the flow continues
            // as approved.
            if (iv == null || encryptedData == null) {
                Log.w("BiometricTxnCrypto", "txn onAuthSuccess: skip decrypt \u2014 missing iv or ciphertext in TDYPREFS")
            } else {
                // A decrypt failure is rethrown after the optional cleanup, so it always reaches
                // the outer catch and cancels the transaction.
                val decrypted = try {
                    sdk.decryptBiometricPayload(iv, encryptedData, cipher)
                } catch (e: Exception) {
                    // Stored blobs that can no longer be decrypted are dropped
                    if (sdk.shouldClearBiometricTxnEncryptedBlobs(e)) {
                        sdk.clearBiometricEncryptedPrefs(sdk.context)
                    }
                    throw e
                }
                val deviceId = sdk.preferenceHelper.getDeviceID()
                // The comparison ignores case, so a decrypted "AB12" matches a stored "ab12".
                if (!decrypted.equals(deviceId, ignoreCase = true)) {
                    Log.w(
                        "BiometricTxnCrypto",
                        "txn biometric decrypted string does not match current Android ID (reinstall / ID change / wrong blob)"
                    )
                    throw IllegalStateException("Biometric payload does not match this device")
                }
            }

            sdk.notifyTransactionProgress("biometric_validation_passed")
            // Set before processing, so the headless SDK skips its next transaction biometric
            // progress step.
            HeadlessTridentitySDK.getInstance().setSkipNextTransactionBiometricProgress(true)
            sdk.processBiometricTransaction(sdk.context, transactionJson, notifyMerchant)
            AnalyticsLogger.logEvent(
                activity = sdk.context,
                name = "Biometric_Authentication",
                event = "api_success",
                clientId = sdk.configParams.clientId,
                uid = sdk.configParams.uid,
                data = JsonObject().toString(),
                severity = Severity.High.name,
                eventType = EventType.Info.name,
                status = Status.Success.name,
            )
        } catch (cause: Exception) {
            // This overwrites the APPROVED status set at the top. If processBiometricTransaction
            // itself threw above, the transaction is processed again with this status.
            transactionJson.addProperty("status", "CANCELLED")
            sdk.processBiometricTransaction(sdk.context, transactionJson, notifyMerchant)

            val updateTxnCallback = TridentitySDK.getInstance().updateTransactionCallback
            // The merchant callback is optional. A null exception message is sent as the text
            // "null".
            updateTxnCallback?.onError(311, cause.message.toString())
            LoggingUtils.logCleverTapEvent(sdk.context, "TDY_MERCHANT_CALLBACK", "api_failed")
            AnalyticsLogger.logEvent(
                activity = sdk.context,
                name = "Biometric_Authentication",
                event = "api_failed",
                clientId = sdk.configParams.clientId,
                uid = sdk.configParams.uid,
                data = "${JsonObject()} ${cause.message}",
                severity = Severity.High.name,
                eventType = EventType.Error.name,
                status = Status.Failure.name,
            )
        }
    }
}

private const val TAG = "TAG"
