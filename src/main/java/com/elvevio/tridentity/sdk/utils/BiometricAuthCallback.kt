/*
 * Turns BiometricPrompt results into SDK outcomes: errors go to the helper's retry logic, and
 * successes stop the shared timeout timer, log capture events and hand over the cipher, key store
 * and the seconds left on the timer. Failures are counted until maxAttempts, which triggers a lockout. All state
 * lives on the BiometricUtil helper (timeoutTimer, timerCount, retryCount, isLockedOut,
 * biometricPrompt), so this callback and the helper must agree on when counters reset. flowType 0
 * adds transaction key handling after success and a delayed BiometricLockoutTask after lockout.
 */
package com.elvevio.tridentity.sdk.utils

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricPrompt
import com.google.gson.JsonObject
import com.elvevio.tridentity.sdk.R
import com.elvevio.tridentity_headless.HeadlessTridentitySDK
import com.elvevio.tridentity_headless.encryption.MlDsaTxnPayloadSecurity
import com.elvevio.tridentity_headless.util.CODE_304
import com.elvevio.tridentity_headless.util.EventType
import com.elvevio.tridentity_headless.util.Severity
import com.elvevio.tridentity_headless.util.Status
import com.elvevio.tridentity_headless.util.biometricCallbackMessage
import java.security.KeyStore
import java.util.Timer
import javax.crypto.Cipher

class BiometricAuthCallback(
    private val helper: BiometricUtil,
    private val errorCallback: (String, String) -> Unit,
    private val flowType: Int,
    private val activity: AppCompatActivity,
    private val successCallback: (Cipher, KeyStore, Long) -> Unit,
    private val failureCallback: (String, String) -> Unit,
    private val maxAttempts: Int
) : BiometricPrompt.AuthenticationCallback() {

    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        super.onAuthenticationError(errorCode, errString)
        // Every error code goes to helper.retryAuthError together with errorCallback and flowType,
        // so the retry and error-reporting rules live in the helper, not here.
        helper.retryAuthError(errorCode, errorCallback, flowType, errString, activity)
    }

    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        super.onAuthenticationSucceeded(result)

        val cryptoObject = result.cryptoObject
        // The timer is cancelled and its count reset before any callback runs, so the timeout does
        // not keep running after the user authenticated.
        helper.timeoutTimer?.cancel()
        helper.timerCount = 0
        // A success counts only when it carries a CryptoObject; without one, failureCallback is
        // called with an empty code and no events are logged.
        if (cryptoObject != null) {
            val cipher = cryptoObject.cipher
            helper.logBiometricEvent(activity, "success")
            EventLogUtil.logEvent(
                activity,
                if (helper.flowType == 0) "Registration" else "Transaction",
                "biometric_permission_action",
                helper.getPreferenceHelper().apiKey,
                helper.getPreferenceHelper().uid,
                "",
                System.currentTimeMillis().toString(),
                Severity.Low.name,
                eventType = EventType.Info.name,
                eventStatus = Status.Success.name,
                optionalParams = mapOf("permission_type" to "fingerprint", "status" to "granted")
            )
            // attempt_number is one-based: attemptCount holds the earlier failures, so two failed
            // tries followed by a success log 3.
            EventLogUtil.logEvent(
                activity,
                if (helper.flowType == 0) "Registration" else "Transaction",
                "biometric_capture_outcome",
                helper.getPreferenceHelper().apiKey,
                helper.getPreferenceHelper().uid,
                "",
                System.currentTimeMillis().toString(),
                Severity.Low.name,
                eventType = EventType.Info.name,
                eventStatus = Status.Success.name,
                optionalParams = mapOf(
                    "status" to "success",
                    "attempt_number" to helper.retryCount + 1,
                    "is_final_attempt" to true,
                    "failure_reason" to "null"
                )
            )
            // successCallback runs before the flowType 0 key step below, so it cannot rely on that
            // step having finished.
            successCallback(cipher!!, helper.keyStore!!, helper.elapsedTime)
        } else {
            failureCallback("CryptoObject is null", "")
        }

        // This runs after either callback above, even when the CryptoObject was null.
        if (flowType == 0) {
            if (HeadlessTridentitySDK.getInstance().getFeatureConfig().txnSecurity == true) {
                // With transaction security on, MlDsaTxnPayloadSecurity is asked to ensure its key
                // material now that the user has authenticated.
                MlDsaTxnPayloadSecurity(activity).ensureKeyMaterialAfterAuth()

                val bindingType = HeadlessTridentitySDK.getInstance().getBindingType()
                // Both branches cancel the timer only for binding types other than "01"; the
                // branches differ only in the key step.
                if (!bindingType.equals("01")) {
                    helper.timeoutTimer?.cancel() // Cancel the timeout timer on success
                }
            } else {
                val bindingType = HeadlessTridentitySDK.getInstance().getBindingType()
                if (!bindingType.equals("01")) {
                    helper.timeoutTimer?.cancel() // Cancel the timeout timer on success
                }
            }
        }
    }

    override fun onAuthenticationFailed() {
        super.onAuthenticationFailed()
        // The count is kept on the helper across prompt callbacks, and this class resets it only
        // at lockout.
        helper.retryCount = helper.retryCount + 1

        // The warning appears on the next-to-last failure. With maxAttempts 3, it shows after the
        // second failed try.
        if (maxAttempts - 1 == helper.retryCount) {
            Toast.makeText(
                activity,
                activity.getString(R.string.elvevio_label_you_are_left_with_only_one_more_attempt),
                Toast.LENGTH_SHORT
            ).show()
            JsonObject().addProperty(
                "message",
                activity.getString(R.string.elvevio_label_you_are_left_with_only_one_more_attempt)
            )
        }

        // The check is equality, so lockout runs once, when the count reaches exactly maxAttempts
        // (the third failure when maxAttempts is 3).
        if (maxAttempts == helper.retryCount) {
            helper.logBiometricEvent(activity, "failed")
            EventLogUtil.logEvent(
                activity,
                "SecurityAndPermissionEvent",
                "api_failed",
                helper.getPreferenceHelper().apiKey,
                helper.getPreferenceHelper().uid,
                "BiometricAuthFailed",
                severity = Severity.Low.name,
                eventType = EventType.Error.name,
                eventStatus = Status.Failure.name
            )

            // biometricPrompt is lateinit; only cancel it once it has been created
            val prompt = try {
                helper.biometricPrompt
            } catch (e: UninitializedPropertyAccessException) {
                null
            }
            // Cancelling closes the prompt so that no further attempts are taken after the limit.
            prompt?.cancelAuthentication()

            EventLogUtil.logEvent(
                activity,
                if (helper.flowType == 0) "Registration" else "Transaction",
                "biometric_capture_outcome",
                helper.getPreferenceHelper().apiKey,
                helper.getPreferenceHelper().uid,
                "",
                System.currentTimeMillis().toString(),
                Severity.High.name,
                eventType = EventType.Error.name,
                eventStatus = Status.Failure.name,
                optionalParams = mapOf(
                    "status" to "failed",
                    "attempt_number" to helper.retryCount,
                    "failure_reason" to "304_retry_limit_exceeded",
                    "attempts_remaining" to maxAttempts - helper.retryCount,
                    "is_final_attempt" to true
                ),
                code = CODE_304.toInt()
            )
            // The count is reset before the failure is reported, so a later prompt counts from
            // zero. attempts_remaining was logged before this reset and is always 0 here.
            helper.retryCount = 0

            // flowType 0 takes its text from biometricCallbackMessage for code 304; other flows
            // use a fixed string.
            val message = if (flowType == 0) {
                biometricCallbackMessage("304")!!
            } else {
                "Too many failed attempts. Please try again later"
            }
            failureCallback(message, "304")
            // This class sets authBlocked but never clears it.
            helper.isLockedOut = true
            helper.reportErrorAndShow(
                "Too many failed attempts",
                if (flowType == 0) "Please try again later." else "Too many failed attempts. Please try again later",
                activity,
                "304"
            )
            if (flowType == 0) {
                // Only flowType 0 schedules BiometricLockoutTask, on a new Timer, 5 seconds after
                // the dialog is shown.
                Timer().schedule(BiometricLockoutTask(), 5000L)
            }
        }
    }
}
