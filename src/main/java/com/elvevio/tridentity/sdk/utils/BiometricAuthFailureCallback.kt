/*
 * A function object run with an error message and code when biometric authentication fails. If the
 * SIM-binding flag is set, it posts a failure with registration id 0 to the callback. It always
 * logs a high-severity error event whose message is a JSON object holding the code and message.
 */
package com.elvevio.tridentity.sdk.utils

import com.google.gson.JsonObject
import com.elvevio.tridentity.sdk.SdkDefaults
import com.elvevio.tridentity_headless.di.BiometricCallBack
import com.elvevio.tridentity_headless.util.EventType
import com.elvevio.tridentity_headless.util.Severity
import com.elvevio.tridentity_headless.util.Status

class BiometricAuthFailureCallback(
    private val callback: BiometricCallBack?,
    private val registerUtil: SimBindingHelper
) : ((String, String) -> Unit) {

    override fun invoke(errMsg: String, errCode: String) {

        if (SdkDefaults.featureConfig
                .enableBiometricWithSIMBindingFlow!!
        ) {
            callback?.postBiometric(false, 0, errCode, errMsg)
        }

        val errorObject = JsonObject()
        errorObject.addProperty("code", errCode)
        // With errCode "7" and errMsg "x", the logged message is {"code":"7","message":"x"}.
        errorObject.addProperty("message", errMsg)

        EventLogUtil.logEvent(
            registerUtil.context,
            "Biometric_Authentication",
            "api_failed",
            registerUtil.preferenceHelper.apiKey,
            registerUtil.preferenceHelper.uid,
            errorObject.toString(),
            duration = (System.currentTimeMillis() - registerUtil.startTime).toString(),
            severity = Severity.High.name,
            eventType = EventType.Error.name,
            eventStatus = Status.Failure.name,
            code = errCode.toIntOrNull()
        )
    }
}
