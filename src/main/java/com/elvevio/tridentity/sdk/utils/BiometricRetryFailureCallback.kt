/*
 * Works like the plain failure callback: if the SIM-binding flag is set, it posts a failure with
 * registration id 0, and it logs a high-severity error event. It also increments a shared
 * Ref.IntRef on every call, and the caller's reference sees the running retry count. The count is
 * written into the logged message ahead of the error JSON.
 */
package com.elvevio.tridentity.sdk.utils

import com.google.gson.JsonObject
import com.elvevio.tridentity.sdk.SdkDefaults
import com.elvevio.tridentity_headless.di.BiometricCallBack
import com.elvevio.tridentity_headless.util.EventType
import com.elvevio.tridentity_headless.util.Severity
import com.elvevio.tridentity_headless.util.Status
import kotlin.jvm.internal.Ref

class BiometricRetryFailureCallback(
    private val callback: BiometricCallBack?,
    private val retryCount: Ref.IntRef,
    private val registerUtil: SimBindingHelper
) : ((String, String) -> Unit) {

    override fun invoke(errMsg: String, errCode: String) {

        if (SdkDefaults.featureConfig
                .enableBiometricWithSIMBindingFlow!!
        ) {
            callback?.postBiometric(false, 0, errCode, errMsg)
        }

        // The increment comes before logging, so the first failure is logged with count 1.
        retryCount.element = retryCount.element + 1

        val errorObject = JsonObject()
        errorObject.addProperty("code", errCode)
        errorObject.addProperty("message", errMsg)

        EventLogUtil.logEvent(
            registerUtil.context,
            "Biometric_Authentication",
            "api_failed",
            registerUtil.preferenceHelper.apiKey,
            registerUtil.preferenceHelper.uid,
            "biometricRetryCount${retryCount.element},  $errorObject",
            duration = (System.currentTimeMillis() - registerUtil.startTime).toString(),
            severity = Severity.High.name,
            eventType = EventType.Error.name,
            eventStatus = Status.Failure.name,
            code = errCode.toIntOrNull()
        )
    }
}
