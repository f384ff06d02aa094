/*
 * Handles one failed biometric attempt, called as a function with an error message and a code.
 * When the SIM-binding flow is enabled the failure goes to the callback; otherwise the binding
 * dialog may be dismissed once retries reach the configured limit. The shared counter is then
 * incremented and an error event logged. The counter is a Ref.IntRef, so every holder of it sees
 * one count across calls.
 */
package com.elvevio.tridentity.sdk.utils

import com.google.gson.JsonObject
import com.elvevio.tridentity.sdk.config.ConfigHolder
import com.elvevio.tridentity_headless.di.BiometricCallBack
import com.elvevio.tridentity_headless.util.EventType
import com.elvevio.tridentity_headless.util.Severity
import com.elvevio.tridentity_headless.util.Status
import com.elvevio.tridentity_headless.util.logEvents
import kotlin.jvm.internal.Ref

class BiometricFailureHandler2(
    private val callback: BiometricCallBack?,
    private val bindingState: SimBindingManager,
    private val retryCounter: Ref.IntRef
) : (String, String) -> Unit {

    override fun invoke(error: String, code: String) {

        // --- Decide dialog behavior ---
        if (ConfigHolder.enableBiometricWithSIMBindingFlow!!) {
            callback?.postBiometric(false, 0L, code, error)
        }

        // --- Dismiss dialog after retries ---
        if (!ConfigHolder.enableBiometricWithSIMBindingFlow!! && ConfigHolder.deviceBindingUI != "overlay") {
            // The comparison uses the count before this failure is added and checks equality only,
            // so a limit of 3 dismisses when the counter reads 3.
            if (retryCounter.element == ConfigHolder.biometricAuthentication!!.biometricRetryCount) {
                bindingState.dismissInterface.dismissDialog()
            }
        }

        // --- Retry counter ---
        retryCounter.element++

        // --- Log failure ---
        val errorDetails = JsonObject().apply {
            addProperty("code", code)
            addProperty("message", error)
        }

        // The logged retry count is the incremented value. The response time runs from
        // bindingState.startTime, and a non-numeric code gives a null response code.
        logEvents(
            context = bindingState.context,
            sectionType = "Biometric_Authentication",
            activityType = "api_failed",
            apiKey = bindingState.preferenceHelper.apiKey,
            endUserId = bindingState.preferenceHelper.getUID(),
            activityDetails = "biometricRetryCount${retryCounter.element},  $errorDetails",
            responseTime = (System.currentTimeMillis() - bindingState.startTime).toString(),
            severity = Severity.High.name,
            eventType = EventType.Error.name,
            status = Status.Failure.name,
            apiResponseCode = code.toIntOrNull()
        )
    }
}
