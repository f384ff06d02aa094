/*
 * Finishes a successful biometric check by encrypting the device ID with the cipher the prompt
 * unlocked, then moving the registration flow on. It shares state through fields on the
 * SimBindingManager, so those fields are set first, before the adapters, the encryption and the
 * logging read them. It then reports progress to the SDK and either hands the result to the
 * callback or schedules a retry. Last, it logs a success event whose duration is measured from the
 * manager's start time.
 */
package com.elvevio.tridentity.sdk.utils

import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.elvevio.tridentity.sdk.AnalyticsIds
import com.elvevio.tridentity.sdk.BaseTridentSDK
import com.elvevio.tridentity.sdk.SdkConfigHolder
import com.elvevio.tridentity.sdk.SdkFlags
import com.elvevio.tridentity.sdk.TridentitySDK
import com.elvevio.tridentity.sdk.adapter.SimCardAdapter
import com.elvevio.tridentity.sdk.ui.activity.register.SimListAdapter
import com.elvevio.tridentity_headless.di.BiometricCallBack
import com.elvevio.tridentity_headless.util.EventType
import com.elvevio.tridentity_headless.util.PrefsUtil
import com.elvevio.tridentity_headless.util.Severity
import com.elvevio.tridentity_headless.util.Status
import com.elvevio.tridentity_headless.util.logEvents
import java.security.KeyStore
import javax.crypto.Cipher

/**
 * Handler for successful biometric authentication
 */
class BiometricSuccessHandler(
    private val registerUtil: SimBindingManager,
    private val activity: AppCompatActivity,
    private val callBack: BiometricCallBack?
) : (Cipher, KeyStore, Long) -> Unit {
    override fun invoke(cipher: Cipher, keyStore: KeyStore, timestamp: Long) {
        Log.w("RegisterSimBindingUtil", "onAuthenticationSucceeded")

        // Initialize necessary state
        registerUtil.context = activity
        // Clears any earlier SIM choice, so the SIM list adapters, which get the manager as their
        // click listener, must report a new one.
        registerUtil.subscriptionId = -1
        registerUtil.activity = activity
        registerUtil.simSelected = false
        registerUtil.progress = ActivityProgressIndicator(activity)
        registerUtil.prefsUtil = PrefsUtil(activity)
        registerUtil.preferenceHelper = PrefsUtil(activity)

        // Set up UI listeners
        SimCardAdapter.setClickListener(registerUtil)
        SimListAdapter.setClickListener(registerUtil)

        // Encrypt payload and save it
        val encryptedData = registerUtil.encryptPayload(cipher, registerUtil.preferenceHelper.deviceID)
        // The initialization vector and the ciphertext go under separate keys; both must stay
        // paired to decrypt the stored device ID.
        registerUtil.preferenceHelper.saveByteArraySync(registerUtil.context, "encrypted_data_iv", encryptedData.initializationVector)
        registerUtil.preferenceHelper.saveByteArraySync(registerUtil.context, "encrypted_data", encryptedData.ciphertext)

        // Trigger registration progress notification
        (TridentitySDK.instance as BaseTridentSDK).notifyRegistrationProgress("biometric_validation_passed")

        // Handle result based on configuration
        val enableBiometricForSimBinding = SdkConfigHolder.ConfigHolder.enableBiometricWithSIMBindingFlow!!
        // The configuration flag must be loaded before this runs, or the non-null assertion
        // throws. With the flag false and internal testing mode on, neither branch runs.
        when {
            // The callback gets success, the prompt's timestamp, and an empty code and message.
            enableBiometricForSimBinding -> {
                // If biometric with SIM binding flow is enabled, provide the result through callback
                callBack?.postBiometric(true, timestamp, "", "")
            }

            !SdkFlags.inSdkInternalTestingMode -> {
                registerUtil.scheduleRetry()
            }
        }

        // Log analytics events
        logEvents(
            context = registerUtil.context,
            module = "Bio_Authentication",
            event = "api_success",
            apikey = registerUtil.preferenceHelper.apiKey,
            uid = registerUtil.preferenceHelper.uid,
            analyticsId = AnalyticsIds.getAnalyticsId(),
            timestamp = (System.currentTimeMillis() - registerUtil.startTime).toString(),
            severity = Severity.Low.name,
            eventType = EventType.Info.name,
            status = Status.Success.name,
            errorCode = null
        )
    }
}
