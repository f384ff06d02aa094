/*
 * A function object run when biometric authentication succeeds, taking the authenticated cipher,
 * the keystore and the seconds left. It rebinds the shared SimBindingHelper to this
 * activity and encrypts the stored device ID with the cipher. It saves the IV and ciphertext to
 * preferences, reports progress, and then either posts the result through BiometricCallBack or
 * schedules BiometricAuthTask. A success event is logged in every case.
 */
package com.elvevio.tridentity.sdk.utils

import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.JsonObject
import com.elvevio.tridentity.sdk.SdkDefaults
import com.elvevio.tridentity.sdk.SdkFlags
import com.elvevio.tridentity.sdk.TridentitySDK
import com.elvevio.tridentity.sdk.adapter.SimGridAdapter
import com.elvevio.tridentity.sdk.ui.activity.register.RegisterActivityHolder
import com.elvevio.tridentity_headless.di.BiometricCallBack
import com.elvevio.tridentity_headless.util.EventType
import com.elvevio.tridentity_headless.util.PrefsUtil
import com.elvevio.tridentity_headless.util.Severity
import com.elvevio.tridentity_headless.util.Status
import com.elvevio.tridentity_headless.util.scheduleOnce
import java.security.KeyStore
import javax.crypto.Cipher

class BiometricAuthSuccessCallback(
    private val registerUtil: SimBindingHelper,
    private val activity: AppCompatActivity,
    private val callback: BiometricCallBack?
) : ((Cipher, KeyStore, Long) -> Unit) {

    override fun invoke(cipher: Cipher, keyStore: KeyStore, registrationId: Long) {
        Log.w("RegisterSimBindingUtil", "onAuthenticationSucceeded")

        // These fields are assigned first because later steps read registerUtil.context and
        // registerUtil.preferenceHelper. The subscription id is reset to -1 and isFlowActive to
        // false.
        registerUtil.context = activity
        registerUtil.selectedSubscriptionId = -1
        registerUtil.activity = activity
        registerUtil.isFlowActive = false
        registerUtil.progress = ActivityProgressIndicator(activity)
        registerUtil.prefsUtil = PrefsUtil(activity)
        registerUtil.preferenceHelper = PrefsUtil(activity)

        // The same util instance becomes the click listener for both the SIM grid adapter and the
        // register activity holder.
        SimGridAdapter.clickListener = registerUtil
        RegisterActivityHolder.setClickListener(registerUtil)

        val encData =
            registerUtil.encryptData(
                cipher,
                registerUtil.preferenceHelper.deviceID
            )

        // The IV and ciphertext go under separate keys because both are needed to decrypt with the
        // same key later. The sync variant finishes the write before the next step runs.
        registerUtil.preferenceHelper.saveByteArraySync(
            registerUtil.context,
            "encrypted_data_iv",
            encData.initializationVector
        )

        registerUtil.preferenceHelper.saveByteArraySync(
            registerUtil.context,
            "encrypted_data",
            encData.ciphertext
        )

        val ivLen = encData.initializationVector.size
        val encLen = encData.ciphertext.size

        TridentitySDK.getInstance().notifyRegistrationProgress(
            "biometric_validation_passed"
        )

        // The non-null assertion throws if the flag is null. If the flag is true, only the result
        // is posted. If it is false and the SDK flags are uninitialised, a task is scheduled.
        // Otherwise neither happens.
        if (SdkDefaults.featureConfig.enableBiometricWithSIMBindingFlow!!) {
            callback?.postBiometric(true, registrationId, "", "")
        } else if (!SdkFlags.initialized) {
            registerUtil.startTime = System.currentTimeMillis()
            // The Timer runs BiometricAuthTask once on its own thread about 3000 ms later.
            scheduleOnce(BiometricAuthTask(registerUtil), 3000)
        }

        // timeTaken is measured from registerUtil.startTime. In the scheduled branch that was just
        // reset, so it comes out near 0. In the other branches it reflects whatever start time was
        // set earlier.
        EventLogUtil.logEvent(
            registerUtil.context,
            "Bio_Authentication",
            "api_success",
            registerUtil.preferenceHelper.apiKey,
            registerUtil.preferenceHelper.uid,
            JsonObject().toString(),
            duration = (System.currentTimeMillis() - registerUtil.startTime).toString(),
            severity = Severity.Low.name,
            eventType = EventType.Info.name,
            eventStatus = Status.Success.name,
            code = null
        )
    }
}
