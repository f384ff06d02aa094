/*
 * Exposes the biometric keystore secret alias, read from build configuration, to this module only.
 */
/*
 * Runs an androidx BiometricPrompt bound to a keystore cipher, either encrypting (registration
 * flow) or decrypting with a stored IV (transaction flow), and turns its outcomes into SDK error
 * codes, analytics events and a failure sheet. startBiometricAuth must run first, because it sets
 * the preference helper, flow type, countdown timer, prompt and cipher that the retry, error and
 * logging methods read later. Prompt results go to a BiometricAuthCallback built with this
 * instance. User cancels pass through retryAuthError, which either re-shows the same prompt or
 * hands over to handleAuthError. handleAuthError cancels the timer, picks a failure code, calls
 * the caller's error callback and then shows the failure sheet through reportErrorAndShow.
 */
package com.elvevio.tridentity.sdk.utils

import android.content.Context
import android.content.Intent
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import com.google.gson.JsonObject
import com.elvevio.tridentity.sdk.BuildConfig
import com.elvevio.tridentity.sdk.R
import com.elvevio.tridentity.sdk.SdkDefaults
import com.elvevio.tridentity.sdk.TridentitySDK
import com.elvevio.tridentity_headless.HeadlessTridentitySDK
import com.elvevio.tridentity_headless.encryption.MlDsaKeystoreBackedStorage
import com.elvevio.tridentity_headless.model.CallbackResponse
import com.elvevio.tridentity_headless.util.CODE_309
import com.elvevio.tridentity_headless.util.CODE_363
import com.elvevio.tridentity_headless.util.EventType
import com.elvevio.tridentity_headless.util.IPreferenceHelper
import com.elvevio.tridentity_headless.util.PrefsUtil
import com.elvevio.tridentity_headless.util.Severity
import com.elvevio.tridentity_headless.util.Status
import com.elvevio.tridentity_headless.util.biometricCallbackMessage
import com.elvevio.tridentity_headless.util.biometricFailureTitle
import com.elvevio.tridentity_headless.util.scheduleOnce
import java.security.KeyStore
import java.util.concurrent.Executor
import javax.crypto.Cipher

/**
 * One instance holds the state of a prompt session. startBiometricAuth never resets authAttempts
 * or isLockedOut, so reusing an instance carries those values into the next session.
 */
class BiometricUtil {
    internal lateinit var biometricPrompt: BiometricPrompt
    /**
     * Kept so retryAuthError can re-show the identical prompt. It stays null until
     * startBiometricAuth builds it.
     */
    private var promptInfo: BiometricPrompt.PromptInfo? = null
    /**
     * Assigned only for flow types 0 and 1. Reading it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var cipher: Cipher
    /**
     * Assigned by startBiometricAuth or isBiometricIntact. Every logging path reads apiKey and uid
     * from it, so one of those two methods must run before any logging.
     */
    private lateinit var preferenceHelper: IPreferenceHelper
    /**
     * Rebuilt on each startBiometricAuth call and cancelled as the first step of handleAuthError.
     */
    internal var timeoutTimer: BiometricCountdownTimer? = null
    internal var keyStore: KeyStore? = null

    // 0: registration flow, 1: transaction flow
    internal var flowType = -1
    /**
     * Counts automatic re-shows after a user cancel. With the check authAttempts <= 2, cancels
     * seen at 0, 1 and 2 each re-show the prompt. The fourth cancel arrives at 3 and goes to
     * handleAuthError.
     */
    private var authAttempts = 0

    /**
     * Serves only as a zero-based attempt index in logged events, where attempt_number is
     * retryCount + 1. The startBiometricAuth parameter of the same name shadows it and is passed
     * to the callback instead.
     */
    internal var retryCount = 0
    /**
     * Once set by a lockout error, nothing shown resets it. retryAuthError then stops re-showing
     * the prompt, and handleAuthError's non-negative-button branch does nothing.
     */
    internal var isLockedOut = false
    /**
     * When true, handleAuthError reports the timeout codes 363 or 362 instead of mapping the
     * Android error, and retryAuthError skips re-showing.
     */
    internal var isTimedOut = false
    internal var elapsedTime: Long = 0
    internal var timerCount = 0
    /**
     * Throws if neither startBiometricAuth nor isBiometricIntact has assigned the lateinit helper
     * yet.
     */
    fun getPreferenceHelper(): IPreferenceHelper {
        return preferenceHelper
    }

    /**
     * Prepares the timer, prompt and cipher, then shows the prompt for flow 0 or 1. On a cipher or
     * keystore failure it reports code 311 through onAuthError and returns without showing
     * anything.
     */
    fun startBiometricAuth(
        context: AppCompatActivity,
        timeout: Long,
        retryCount: Int,
        flowType: Int,
        onAuthSuccess: (cipher: Cipher, keyStore: KeyStore, remainingTime: Long) -> Unit,
        onAuthError: (error: String, errorCode: String) -> Unit,
        onAuthFailed: (error: String, errorCode: String) -> Unit,
        onShown: (() -> Unit)?
    ) {
        preferenceHelper = PrefsUtil(context)
        this.flowType = flowType
        var response = CallbackResponse()


        var registerBioTimeout = timeout
        // The registration flow with the SIM-binding feature uses the SDK-wide registration
        // timeout in place of the caller's value. Comparing with true treats a null flag as off.
        if (flowType == 0) {
            if (SdkDefaults.featureConfig.enableBiometricWithSIMBindingFlow == true)
                registerBioTimeout =
                    TridentitySDK.getInstance().configParams.registrationTimeout
        }
        // The timeout is in seconds and is converted to milliseconds here; for example, 30 becomes
        // 30000.
        timeoutTimer = BiometricCountdownTimer(this, context, registerBioTimeout * 1000)

        // Any other flow value builds the timer but never starts it, and also skips showing the
        // prompt below.
        if (flowType == 0 || flowType == 1) {
            timeoutTimer?.start()
        }

        // The main executor delivers prompt callbacks on the UI thread, where the activity and
        // dialogs can be touched.
        val executor: Executor = ContextCompat.getMainExecutor(context)
        biometricPrompt = BiometricPrompt(
            context,
            executor,
            BiometricAuthCallback(
                this,
                onAuthError,
                flowType,
                context,
                onAuthSuccess,
                onAuthFailed,
                retryCount
            )
        )
        val cancellationSignal = CancellationSignal()
        // The negative button reads "use OTP" only in the transaction flow. Pressing it arrives as
        // ERROR_NEGATIVE_BUTTON, which handleAuthError treats as an OTP fallback.
        val customButtonText =
            if (flowType == 1) context.getString(R.string.elvevio_label_use_otp) else context.getString(
                R.string.cancel
            )
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(context.getString(R.string.elvevio_label_confirm_using_your_fingerprint))
            .setSubtitle(context.getString(R.string.elvevio_label_you_can_use_your_fingerprint_to_confirm_making_payments_through_this_app))
            .setNegativeButtonText(customButtonText)
            .build()
        this.promptInfo = promptInfo

        try {
            // Registration needs an encrypt cipher. A transaction needs a decrypt cipher
            // initialised with the IV saved when the data was encrypted.
            if (flowType == 0) {
                cipher = MlDsaKeystoreBackedStorage.getOrCreateBiometricEncryptCipher()
            } else if (flowType == 1) {
                val ivB64 = (preferenceHelper as PrefsUtil).getByteArray(context.applicationContext,"encrypted_data_iv",)
                // This throw lands in the generic catch below and is reported as code 311 with the
                // exception type and message.
                if (ivB64 == null || ivB64.isEmpty()) throw IllegalStateException("Missing or empty encrypted_data_iv in TDYPREFS")
                cipher = MlDsaKeystoreBackedStorage.getBiometricDecryptCipher(ivB64)
            }
            val keyStoreObj = KeyStore.getInstance("AndroidKeyStore")
            // The Android keystore takes no stream or password, so load(null) only initialises the
            // provider.
            keyStoreObj.load(null)
            keyStore = keyStoreObj
        } catch (exception: KeyPermanentlyInvalidatedException) {
            try {
                // The SDK deregisters with no callback, then reports 311. If either step throws,
                // it deregisters again with the SDK's update-transaction callback.
                SdkHelper.deregister(
                    context, null
                )
                onAuthError(
                    "Fingerprint is disabled because your device’s biometric settings have changed. Set it up again to make payments without OTP.",
                    "311"
                )

            } catch (e: Exception) {
                e.message
                SdkHelper.deregister(
                    context, TridentitySDK.getInstance().updateTransactionCallback
                )
            }
            // Returns so that no prompt is shown with an unusable cipher.
            return
        } catch (exception: Exception) {
            try {
                val exceptionType = exception.javaClass.simpleName
                val exceptionMessage = exception.message
                // For example, a missing IV yields "Unable to initialize SDK. Please try again
                // later (IllegalStateException: Missing or empty encrypted_data_iv in TDYPREFS)".
                val errorMsg =
                    "Unable to initialize SDK. Please try again later (" + exceptionType + ": " + exceptionMessage + ")"
                if (flowType == 0 || flowType == 1) {
                    onAuthError(errorMsg, "311")
                    if (flowType == 0) {
                        // Only registration schedules ErrorMessageTask, which runs 5000 ms later on the
                        // Timer's own background thread rather than the main thread.
                        scheduleOnce(ErrorMessageTask(errorMsg), 5000)
                    }
                }
            } catch (e: Exception) {
                e.message
                SdkHelper.deregister(
                    context,
                    TridentitySDK.getInstance().updateTransactionCallback
                )
            }
            return
        }

        if (flowType == 0 || flowType == 1) {
            try {
                preferenceHelper.isRegistered()
                logBiometricEvent(context, "init_params")
                // The post defers authenticate to a later main-looper pass. The two events below
                // are therefore logged before the prompt appears, and onShown fires right after
                // authenticate returns.
                Handler(Looper.getMainLooper()).post {
                    // Non-null here because promptInfo was assigned before the try block.
                    val promptInfo = promptInfo!!
                    biometricPrompt
                        .authenticate(promptInfo, BiometricPrompt.CryptoObject(cipher))
                    onShown?.invoke()
                }
                // Each event takes the current time in milliseconds as its sessionId, so the two
                // events usually carry different values.
                EventLogUtil.logEvent(
                    context = context,
                    eventCategory = if (this.flowType == 0) "Registration" else "Transaction",
                    eventAction = "biometric_permission_action",
                    eventActionDetails = mapOf(
                        "permission_type" to "fingerprint",
                        "status" to "shown",
                    ),
                    apiKey = preferenceHelper.apiKey,
                    tridentID = preferenceHelper.uid,
                    encryptedData = "",
                    sessionId = System.currentTimeMillis().toString(),
                    security = Severity.Low.name,
                    eventType = EventType.Info.name,
                    eventStatus = Status.Initiated.name,
                    errorCode = null
                )
                EventLogUtil.logEvent(
                    context = context,
                    eventCategory = if (this.flowType == 0) "Registration" else "Transaction",
                    eventAction = "biometric_capture_outcome",
                    eventActionDetails = mapOf(
                        "status" to "initiated",
                        "attempt_number" to (this.retryCount + 1),
                        "failure_reason" to "null"
                    ),
                    apiKey = preferenceHelper.apiKey,
                    tridentID = preferenceHelper.uid,
                    encryptedData = "",
                    sessionId = System.currentTimeMillis().toString(),
                    security = Severity.High.name,
                    eventType = EventType.Info.name,
                    eventStatus = Status.Initiated.name,
                    errorCode = null
                )
            } catch (e: Exception) {
                // Any failure while posting or logging leads to deregistration with the SDK's
                // update-transaction callback.
                e.message
                SdkHelper.deregister(
                    context,
                    TridentitySDK.getInstance().updateTransactionCallback
                )
            }

        }
    }


    /**
     * Logs a failure-screen analytics event for registration errors, then always shows the failure
     * sheet with the given title and subtitle.
     */
    fun reportErrorAndShow(
        title: String,
        subTitle: String,
        activity: AppCompatActivity,
        errorCode: String,
    ) {
        // Known codes map to fixed trap names, and anything else falls back to the subtitle. For
        // example, "304" in registration gives "304_retry_limit_exceeded", while "376" gives the
        // subtitle text.
        val trapName = when (flowType == 0 && errorCode.isNotEmpty()) {
            true -> when (errorCode) {
                "301" -> "301_os_lockout"
                "304" -> "304_retry_limit_exceeded"
                "363" -> "363_timed_out"
                "362" -> "362_timed_out"
                else -> subTitle
            }

            false -> subTitle
        }
        // Only the registration flow with a non-empty code is logged. Transaction errors just show
        // the sheet.
        if (flowType == 0 && errorCode.isNotEmpty()) {
            RegistrationAnalytics.logFailureScreenViewed(
                activity,
                apiKey = preferenceHelper.apiKey,
                uid = preferenceHelper.uid,
                analyticsMap = mapOf(
                    "error_code" to errorCode,
                    "error_displayed" to subTitle,
                    "failure_reason" to trapName,
                    "drop_off_step" to "biometric",
                ),
                    deviceStatus = null,
            )
        }

        DialogUtils.showFailureSheet(title, subTitle, activity)
    }


    companion object {
        internal val BIOMETRIC_KEYSTORE_SECRET_ALIAS: String = BuildConfig.BIOMETRIC_KEYSTORE_SECRET_ALIAS
        private val encodedValue = "K\$3#YN@m\$3#"

        /**
         * Returns true only when fingerprint hardware exists and at least one fingerprint is
         * enrolled.
         */
        fun isFingerprintAvailable(context: Context): Boolean {
            // FingerprintManager exists only from API 23 (M), so older devices report false.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false

            val fingerprintManager =
                context.getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager?
                    ?: return false

            // A SecurityException, such as one from a missing fingerprint permission, is reported
            // as unavailable rather than thrown.
            return try {
                fingerprintManager.isHardwareDetected && fingerprintManager.hasEnrolledFingerprints()
            } catch (e: SecurityException) {
                false
            }
        }


        /**
         * Sends the user to fingerprint enrolment on API 28 and up, and to the general security
         * settings on older devices or when that intent cannot be launched.
         */
        fun openFingerprintSettings(activity: AppCompatActivity) {
            val intent = try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    Intent(Settings.ACTION_FINGERPRINT_ENROLL)
                } else {
                    Intent(Settings.ACTION_SECURITY_SETTINGS)
                }
            } catch (ex: Exception) {
                Intent(Settings.ACTION_SECURITY_SETTINGS)
            }
            try {
                activity.startActivity(intent)
            } catch (ex: Exception) {
                // Fall back to the security settings screen
                activity.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
            }
        }
    }


    /**
     * Reports whether the stored transaction key can still build a decrypt cipher with the saved
     * IV. A missing IV, an invalidated key after enrolment changes, or any other failure gives
     * false.
     */
    fun isBiometricIntact(context: Context): Boolean {
        return try {
            // This also assigns preferenceHelper, so calling this method alone is enough for
            // getPreferenceHelper and the logging methods.
            preferenceHelper = PrefsUtil(context)
            val ivBase64 = (preferenceHelper as PrefsUtil).getByteArray(context.applicationContext,"encrypted_data_iv",)
            if (ivBase64 == null || ivBase64.isEmpty()) {
                Log.w("BiometricTxnCrypto", "isBiometricIntact: missing IV")
                return false
            }

            // Building the cipher is the test itself; the cipher is discarded.
            MlDsaKeystoreBackedStorage.getBiometricDecryptCipher(ivBase64)
            true
        } catch (e: android.security.keystore.KeyPermanentlyInvalidatedException) {
            false
        } catch (e: Exception) {
            e.message
            false
        }
    }

    /**
     * A user cancel re-shows the prompt after a one-second delay, at most three times per
     * instance. Every other error goes straight to handleAuthError.
     */
    fun retryAuthError ( errorCode: Int,onAuthError: (String, String) -> Unit, otpMode: Int, errString: CharSequence, activity: AppCompatActivity
    ) {
        errString.toString()
        if ((errorCode == BiometricPrompt.ERROR_USER_CANCELED) && authAttempts <= 2) {
            // The 1000 ms delay lets the cancelled prompt close before the same prompt is shown
            // again.
            Handler(Looper.getMainLooper()).postDelayed({
                val isActive = try {
                    // Re-showing is only attempted while the activity is resumed. Any failure of
                    // this check counts as inactive.
                    !activity.isFinishing && !activity.isDestroyed && activity.lifecycle.currentState.isAtLeast(
                        Lifecycle.State.RESUMED)
                } catch (e: Exception) {
                    e.message
                    false
                }
                try {
                    if (isActive) {
                        authAttempts += 1
                        EventLogUtil.logEvent(
                            context = activity,
                            eventCategory = "Biometric_Authentication",
                            eventAction = "failed",
                            apiKey = preferenceHelper.apiKey,
                            tridentID = preferenceHelper.uid,
                            encryptedData = "ErrorCode: " + errorCode + ", Message: " + errString + ", Attempt: " + authAttempts,
                            security = Severity.Low.name,
                            eventType = EventType.Info.name,
                            eventStatus = Status.Cancelled.name,
                            errorCode = null
                        )
                        // When locked out or timed out, the cancel is counted and logged but
                        // neither re-shown nor passed to handleAuthError.
                        if (promptInfo != null && !isLockedOut) {
                            if (!isTimedOut) {
                                val promptInfo = promptInfo!!
                                // The retry reuses the same cipher and prompt info that
                                // startBiometricAuth prepared.
                                biometricPrompt.authenticate(promptInfo, BiometricPrompt.CryptoObject(cipher)
                                )
                            }
                        }
                    } else {
                        // The activity is no longer usable: stop retrying and report the error
                        authAttempts = 3
                        handleAuthError(errorCode, onAuthError, otpMode, errString, activity)
                    }
                } catch (e: Exception) {
                    // Exceptions are swallowed so that the posted runnable cannot crash the main
                    // thread.
                    e.message
                }
            }, (1000).toLong())
        }else{
            handleAuthError(errorCode, onAuthError,otpMode, errString, activity)
        }
    }

    /**
     * Turns a prompt error into a failure code, callback and UI. The negative button always yields
     * code 309. Other errors yield 363 or 362 on timeout, or 301, 309 or 376 by Android error, and
     * are ignored once locked out.
     */
    fun handleAuthError(
        errorCode: Int,
        onAuthError: (String, String) -> Unit,
        otpMode: Int,
        errString: CharSequence?,
        activity: AppCompatActivity
    ) {
        // Cancelling first keeps the countdown from firing after an error has already been
        // reported.
        timeoutTimer?.cancel()
        if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
            logBiometricEvent(activity, "failed")
            val jsonObject = JsonObject()
            jsonObject.addProperty("event", "OTPFallback")
            jsonObject.addProperty("reason", "OTP Fallback as user denied biometric permission")
            jsonObject.addProperty("code", "TDY1104")
            jsonObject.addProperty("acsTxnId", TridentitySDK.getInstance().getConfigParams().acsTxnId)
            // Tells the headless SDK that the user chose OTP, using action code TDY1104.
            HeadlessTridentitySDK.getInstance().updateUserAction(activity, jsonObject)
            var errorMessage = "User cancelled Biometric authentication. Redirecting to OTP Flow"
            // With otpMode 0 the message drops the OTP redirect, and the registration denial and
            // capture-outcome events are logged.
            if (otpMode == 0) {
                errorMessage = "User cancelled Biometric authentication."
                EventLogUtil.logEvent(
                    context = activity,
                    eventCategory = "Registration",
                    eventAction = "biometric_permission_action",
                    eventActionDetails = mapOf(
                        "permission_type" to "fingerprint",
                        "status" to "denied"
                    ),
                    apiKey = preferenceHelper.apiKey,
                    tridentID = preferenceHelper.uid,
                    encryptedData = "",
                    sessionId = System.currentTimeMillis().toString(),
                    security = Severity.High.name,
                    eventType = EventType.Info.name,
                    eventStatus = Status.Failure.name,
                    errorCode = null
                )
                EventLogUtil.logEvent(
                    context = activity,
                    eventCategory = if (flowType == 0) "Registration" else "Transaction",
                    eventAction = "biometric_capture_outcome",
                    eventActionDetails = mapOf(
                        "status" to "failed",
                        "attempt_number" to (retryCount + 1),
                        "failure_reason" to "309_user_cancelled",
                        "is_final_attempt" to true
                    ),
                    apiKey = preferenceHelper.apiKey,
                    tridentID = preferenceHelper.uid,
                    encryptedData = JsonObject().toString(),
                    sessionId = System.currentTimeMillis().toString(),
                    security = Severity.High.name,
                    eventType = EventType.Error.name,
                    eventStatus = Status.Failure.name,
                    errorCode = CODE_309.toInt()
                )
            }
            onAuthError(errorMessage, "309")
        }else {
            //错误提示
            val erString = errString.toString()
            // After a lockout, every later non-negative-button error in this instance is silently
            // ignored.
            if (!isLockedOut) {
                val errorMsg: String
                val failureCode: String
                if (isTimedOut) {
                    // Timeout yields 363 with otpMode 0 and 362 otherwise. The logged failure
                    // reason is 363_timed_out either way.
                    if (otpMode == 0) {
                        failureCode = "363"
                        errorMsg = "Please try again later."
                    } else {
                        failureCode = "362"
                        errorMsg =
                            "Biometric authentication has timed out. Redirecting to OTP authentication"
                    }


                    val jsonObject = JsonObject()
                    jsonObject.addProperty("event", "OTPFallback")
                    jsonObject.addProperty(
                        "reason", "OTP Fallback as user denied biometric permission"
                    )
                    // The timeout fallback uses user action code TDY1103, unlike the negative
                    // button's TDY1104.
                    jsonObject.addProperty("code", "TDY1103")
                    jsonObject.addProperty("acsTxnId", TridentitySDK.getInstance().getConfigParams().acsTxnId)
                    HeadlessTridentitySDK.getInstance().updateUserAction(activity, jsonObject)

                    EventLogUtil.logEvent(
                        context = activity,
                        eventCategory = if (flowType == 0) "Registration" else "Transaction",
                        eventAction = "biometric_capture_outcome",
                        eventActionDetails  = mapOf(
                            "status" to "failed",
                            "attempt_number" to (retryCount + 1),
                            "failure_reason" to "363_timed_out",
                            "is_final_attempt" to false
                        ),
                        apiKey = preferenceHelper.apiKey,
                        tridentID = preferenceHelper.uid,
                        encryptedData = JsonObject().toString(),
                        sessionId = System.currentTimeMillis().toString(),
                        security = Severity.High.name,
                        eventType = EventType.Error.name,
                        eventStatus = Status.Failure.name,
                        errorCode = CODE_363.toInt()
                    )
                } else {
                    val reason: String
                    // For example, ERROR_LOCKOUT sets the lockout flag and gives 301, which is
                    // logged with is_final_attempt true. Any code not listed falls to 376.
                    when (errorCode) {
                        BiometricPrompt.ERROR_LOCKOUT,
                        BiometricPrompt.ERROR_LOCKOUT_PERMANENT -> {
                            isLockedOut = true
                            failureCode = "301"
                            errorMsg = "Please try again later."
                            reason = "301_os_lockout"
                        }

                        BiometricPrompt.ERROR_USER_CANCELED -> {
                            failureCode = "309"
                            errorMsg = if (otpMode == 0) {
                                "User cancelled Biometric authentication."
                            } else {
                                "User cancelled Biometric authentication. Redirecting to OTP Flow"
                            }
                            reason = "309_user_cancelled"
                        }


                        else -> {
                            failureCode = "376"
                            errorMsg = "Unable to open Biometric, Try again"
                            reason = "376_prompt_unavailable"
                        }
                    }


                    // The capture-outcome event is logged only when otpMode is 0.
                    if(otpMode == 0) {
                        EventLogUtil.logEvent(
                            context = activity,
                            eventCategory = if (flowType == 0) "Registration" else "Transaction",
                            eventAction = "biometric_capture_outcome",
                            eventActionDetails = mapOf(
                                "status" to "failed",
                                "attempt_number" to (retryCount + 1),
                                "failure_reason" to reason,
                                "is_final_attempt" to (failureCode == "301"),
                                "android_error_code" to errorCode
                            ),
                            apiKey = preferenceHelper.apiKey,
                            tridentID = preferenceHelper.uid,
                            encryptedData = JsonObject().toString(),
                            sessionId = System.currentTimeMillis().toString(),
                            security = Severity.High.name,
                            eventType = EventType.Error.name,
                            eventStatus = Status.Failure.name,
                            errorCode = failureCode.toInt()
                        )
                    }
                }

                logBiometricEvent(activity, "failed")
                // A message registered for the failure code wins, and errorMsg serves as the
                // fallback.
                var callbackMessage = biometricCallbackMessage(failureCode)
                if (callbackMessage == null) {
                    callbackMessage = errorMsg
                }
                // The caller's error callback runs before the failure sheet is shown.
                onAuthError(callbackMessage, failureCode)
                var errorTitle = biometricFailureTitle(failureCode)
                if (errorTitle == null) {
                    errorTitle = activity.getString(R.string.elvevio_label_could_not_verify_biometric)
                }

                // The sheet subtitle is always errorMsg, even when a registered callback message
                // was sent to the caller.
                reportErrorAndShow(errorTitle, errorMsg, activity, failureCode)
            }
        }
    }

    /**
     * Logs a low-severity Biometric_Authentication event whose status equals the action string,
     * such as "failed". preferenceHelper must already be assigned.
     */
    fun logBiometricEvent(context: Context, action: String) {
        EventLogUtil.logEvent(
            context = context,
            eventCategory= "Biometric_Authentication",
            eventAction= action,
            apiKey = preferenceHelper.apiKey,
            tridentID = preferenceHelper.uid,
            encryptedData = null,
            sessionId = System.currentTimeMillis().toString(),
            security = Severity.Low.name,
            eventType = EventType.Info.name,
            eventStatus = action,
            errorCode = null
        )
    }
}
