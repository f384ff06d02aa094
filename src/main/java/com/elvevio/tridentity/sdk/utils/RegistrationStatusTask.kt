package com.elvevio.tridentity.sdk.utils

import android.text.TextUtils
import com.google.gson.JsonObject
import com.elvevio.tridentity.sdk.SdkConfigHolder
import com.elvevio.tridentity.sdk.ui.activity.register.RegistrationStatusHandler
import com.elvevio.tridentity_headless.HeadlessTridentitySDK
import java.util.TimerTask

/**
 * [TimerTask] that checks the registration status through
 * [HeadlessTridentitySDK.checkRegistrationStatus].
 *
 * @param simBindingManager SimBindingManager instance holding the registration view model.
 */
class RegistrationStatusTask(val simBindingManager: SimBindingManager): TimerTask() {

    /**
     * Executes a single registration status check.
     *
     * Builds a request JSON with clientId, uid (or mobileNumber), and retry flag,
     * then calls [HeadlessTridentitySDK.checkRegistrationStatus] with a
     * [RegistrationStatusHandler] for the result.
     */
    override fun run() {
        val viewModelRegistration=simBindingManager.mViewModelRegistration
        val context=simBindingManager.context
        val data=JsonObject().apply {
            // The retry flag is sent as the string "true", not as a JSON boolean.
            addProperty("retry", "true")
            addProperty("clientId",viewModelRegistration.prefsUtil.getApiKey())
            // The uid is sent when uid is the configured primary identifier or when a stored UID
            // exists. The mobileNumber is sent only when neither holds.
            if(SdkConfigHolder.primaryIdentifier=="uid" || !TextUtils.isEmpty(viewModelRegistration.prefsUtil.getUID())) {
                addProperty("uid", viewModelRegistration.prefsUtil.getUID())
            }else{
                addProperty("mobileNumber", viewModelRegistration.prefsUtil.getMobileNum())
            }
        }
        // This runs on the Timer's thread. The result is delivered to RegistrationStatusHandler,
        // not returned here.
        HeadlessTridentitySDK.getInstance().checkRegistrationStatus(context, RegistrationStatusHandler(viewModelRegistration),data);
    }
}

/**
 * The status poll scheduled once the binding SMS has gone out.
 */
typealias SimBindingTimerTask = RegistrationStatusTask

/**
 * The status poll scheduled after a successful biometric step.
 */
typealias BiometricAuthTask = RegistrationStatusTask
