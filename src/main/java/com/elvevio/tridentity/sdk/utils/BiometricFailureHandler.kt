package com.elvevio.tridentity.sdk.utils

import com.google.gson.JsonObject
import com.elvevio.tridentity.sdk.SdkConfigHolder
import com.elvevio.tridentity_headless.di.BiometricCallBack
import com.elvevio.tridentity_headless.util.EventType
import com.elvevio.tridentity_headless.util.Severity
import com.elvevio.tridentity_headless.util.Status
import com.elvevio.tridentity_headless.util.logEvents

/**
 * Handler for biometric authentication failures
 */
class BiometricFailureHandler(
    private val callBack: BiometricCallBack?,
    private val registerUtil: SimBindingManager
) : (String, String) -> Unit {
    /**
     * error is the message and code the error code. Either the callback or the dialog dismissal
     * runs, and logging always follows.
     */
    override fun invoke(error: String, code: String) {
        // Determine result handling based on configuration
        val enableBiometricForSimBinding = SdkConfigHolder.ConfigHolder.enableBiometricWithSIMBindingFlow!!
        when {
            enableBiometricForSimBinding -> {
                // If biometric with SIM binding flow is enabled, provide the error result through callback
                callBack?.postBiometric(false, 0, code, error)
            }

            // Reached only when the callback flow is off. In overlay mode the dialog is left open
            // here.
            SdkConfigHolder.ConfigHolder.getDeviceBindingUI() != "overlay" -> {
                // If the device binding UI is not set to overlay, dismiss the dialog
                registerUtil.dismissInterface.dismissDialog()
            }
        }

        // Log the error
        val eventObject = JsonObject().apply {  addProperty("code", code)
            addProperty("message", error)
        }

        logEvents(
            context = registerUtil.context,
            module = "Biometric_Authentication",
            event = "api_failed",
            apikey = registerUtil.preferenceHelper.apiKey,
            uid = registerUtil.preferenceHelper.uid,
            analyticsId = eventObject.toString(),
            timestamp = (System.currentTimeMillis() - registerUtil.startTime).toString(),
            severity = Severity.High.name,
            eventType = EventType.Error.name,
            status = Status.Failure.name,
            errorCode = code.toIntOrNull()
        )
    }
}
