/*
 * Turns the result of a deregistration request into an error report for the caller's BaseCallback.
 * Even when deregistration succeeds, the caller gets onError, with code 305 and a message chosen
 * by the device-binding UI mode. The CallbackResponse passed in is changed in place, serialized
 * with Gson and then logged as an event.
 */
package com.elvevio.tridentity_headless

import com.google.gson.Gson
import com.elvevio.tridentity_headless.di.BaseCallback
import com.elvevio.tridentity_headless.di.DeregCallback
import com.elvevio.tridentity_headless.model.CallbackResponse
import com.elvevio.tridentity_headless.util.EventType
import com.elvevio.tridentity_headless.util.Severity
import com.elvevio.tridentity_headless.util.Status
import com.elvevio.tridentity_headless.util.logEvents
import org.json.JSONObject

class RegistrationStatusCallback(
    internal val sdk: HeadlessTridentitySDK,
    internal val callback: BaseCallback,
    internal val response: CallbackResponse
) : DeregCallback {
    override fun onSuccess(event: String) {

        // Code 305 is written into the shared response object, and the caller receives it through
        // onError, not onSuccess.
        response.code = "305"
        // Only the exact string "overlay" selects the re-registration message; any other value
        // gets the shorter fallback text.
        response.message = if (sdk.featureConfig.deviceBindingUI=="overlay")
            sdk.deregApiMessage(
                event,
                "Biometric authentication disabled due to app reinstallation or data deletion. Please re-register to continue payments without OTP."
            )
        else
            sdk.deregApiMessage(
                event,
                "Device deregistered as unable to fetch records. "
            )

        callback.onError(
            Gson().toJson(response).toString()
        )

        // Logged after the callback has already received the response, with medium severity even
        // though the caller saw an error.
        logEvents(
            sdk.context,
            "RegistrationStatusCheck",
            "api_success",
            sdk.preferenceHelper.apiKey,
            sdk.preferenceHelper.uid,
            response.toString(),
            System.currentTimeMillis().toString(),
            Severity.Medium.name,
            action = EventType.Info.name,
            status = Status.Success.name
        )
    }

    override fun onError(error: String) {
        // The error must be a JSON object with string fields code and message. Otherwise
        // JSONObject or getString throws before the callback is called or anything is logged.
        val errorObj = JSONObject(error)
        response.code = errorObj.getString("code")
        response.message = errorObj.getString("message")
        callback.onError(
            Gson().toJson(response).toString()
        )
        logEvents(
            sdk.context,
            "RegistrationStatusCheck",
            "api_failed",
            sdk.preferenceHelper.apiKey,
            sdk.preferenceHelper.uid,
            response.toString(),
            System.currentTimeMillis().toString(),
            Severity.High.name,
            action = EventType.Error.name,
            status = Status.Failure.name
        )
    }

}
