/*
 * Handles a successful biometric prompt for a transaction. It marks the status object APPROVED and
 * stores the cipher and key store on the SDK. It then tries to decrypt the saved IV and ciphertext
 * as a check against the device ID, and hands the transaction to the headless flow whatever that
 * check finds. Any exception in the outer block marks the status CANCELLED with reason C05, still
 * submits it, reports CODE_311 to the update-transaction callback and logs a failed event.
 */
package com.elvevio.tridentity.sdk

import android.util.Log
import com.google.gson.JsonObject
import com.elvevio.tridentity.sdk.utils.BiometricUtil
import com.elvevio.tridentity.sdk.utils.EventLogUtil
import com.elvevio.tridentity_headless.HeadlessTridentitySDK
import com.elvevio.tridentity_headless.util.CODE_311
import com.elvevio.tridentity_headless.util.EventType
import com.elvevio.tridentity_headless.util.PrefsUtil
import com.elvevio.tridentity_headless.util.Severity
import com.elvevio.tridentity_headless.util.Status
import java.security.KeyStore
import javax.crypto.Cipher

/**
 * statusObject is changed in place and the same object is passed on to
 * processTransactionWithHeadless; notifyClient is forwarded unchanged.
 */
internal class BiometricDecryptCallback(val statusObject: JsonObject, val sdk:BaseTridentSDK, val notifyClient:Boolean):
    (Cipher,KeyStore,Long) -> Unit {
    override fun invoke(cipher:Cipher,keyStore:KeyStore,ts:Long) {
            Log.w("TAG", "onAuthenticationSucceeded")
            // APPROVED is set first; if any later step throws, the catch block replaces it with
            // CANCELLED.
            statusObject.addProperty("status", "APPROVED")
            // The cipher and key store stay on the SDK even when the decryption below fails.
            sdk.cipher = cipher
            sdk.keyStore = keyStore
            try {
                val appCtx = sdk.context.applicationContext
                val txnIv = (sdk.preferenceHelper as PrefsUtil).getByteArray(
                    appCtx,
                    "encrypted_data_iv"
                )
                val txnEnc = (sdk.preferenceHelper as PrefsUtil).getByteArray(
                    appCtx,
                    "encrypted_data"
                )
                keyStore.containsAlias(BiometricUtil.BIOMETRIC_KEYSTORE_SECRET_ALIAS)
                // If either prefs entry is missing, decryption is skipped and the transaction
                // still goes ahead as approved.
                if (txnIv != null && txnEnc != null) {
                    try {
                        // The decrypted payload is expected to match the stored device ID.
                        val decrypted = sdk.decryptBiometricPayload(txnIv, txnEnc, cipher)
                        val deviceId = sdk.preferenceHelper.getDeviceID()
                        val match = decrypted.equals(deviceId, ignoreCase = true)

                        // A mismatch is only logged; it changes neither the status nor the flow.
                        if (!match) {
                            Log.w(
                                "BiometricTxnCrypto",
                                "txn biometric decrypted string does not match current " +
                                        "Android ID (reinstall / ID change / wrong blob)"
                            )
                        }

                    } catch (e: Exception) {
                        // Encrypted prefs are only cleared when the failure calls for it.
                        if (sdk.shouldClearBiometricTxnEncryptedBlobs(e)) {
                            sdk.clearBiometricEncryptedPrefs(sdk.context)
                        }
                    }
                } else {
                    Log.w(
                        "BiometricTxnCrypto",
                        "txn onAuthSuccess: skip decrypt \u2014 missing iv or ciphertext in TDYPREFS"
                    )
                }
                sdk.notifyTransactionProgress("biometric_validation_passed")
                // The skip flag is set before processTransactionWithHeadless, so it is already in
                // place when the transaction is submitted.
                HeadlessTridentitySDK.getInstance().setSkipNextTransactionBiometricProgress(true)
                sdk.processTransactionWithHeadless(sdk.context, statusObject, notifyClient)
                EventLogUtil.logEvent(
                    sdk.context,
                    "Biometric_Authentication",
                    "success",
                    sdk.configParams.clientId,
                    sdk.configParams.uid,
                    JsonObject().toString(),
                    null,
                    Severity.High.name,
                    EventType.Info.name,
                    Status.Success.name,
                    methodName = 5440
                )
            } catch (e: Exception) {
                // On failure the transaction is still submitted, now as CANCELLED with reason C05,
                // so the headless flow receives an outcome.
                statusObject.addProperty("status", "CANCELLED")
                statusObject.addProperty("reasonCode", "C05")
                sdk.processTransactionWithHeadless(sdk.context, statusObject, notifyClient)
                TridentitySDK.getInstance().updateTransactionCallback?.onError(CODE_311.toInt(), e.message.toString())
                EventLogUtil.logEvent(sdk.context,  "Biometric_Authentication","failed", sdk.configParams.clientId, sdk.configParams.uid,JsonObject().toString()+" "+e.message,null, Severity.High.name,EventType.Error.name,Status.Failure.name, methodName = 5440)

            }

    }

}
