/*
 * Reports the result of a registration status check through the deregistration callback shape.
 * Both paths write into the shared CallbackResponse, serialize it with Gson and hand it to
 * callback.onError. Each outcome is then logged under the "RegistrationStatusCheck" tag.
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

/**
 * Registration status check callback.
 */
internal class RegistrationStatusCheckCallback(
    private val sdk: HeadlessTridentitySDK,
    private val callback: BaseCallback,
    private val response: CallbackResponse
) : DeregCallback {
    /**
     * A successful check still reaches the merchant as an error with code 305, which asks for
     * fingerprint to be set up again.
     */
    override fun onSuccess(event: String) {
        response.code = "305"
        // The API's event text and a default message are both given to deregApiMessage, which
        // chooses the text the merchant sees.
        response.message = sdk.deregApiMessage(
            event,
            "Fingerprint is disabled due to app reinstallation or device change. Set it up again to make payments without OTP."
        )
        // The merchant is told before logging starts, so a failure in logEvents cannot stop the
        // result from being delivered.
        callback.onError(Gson().toJson(response).toString())
        logEvents(
            sdk.context,
            "RegistrationStatusCheck",
            "api_success",
            sdk.preferenceHelper.apiKey,
            sdk.preferenceHelper.uid,
            response.toString(),
            System.currentTimeMillis().toString(),
            Severity.Medium.name,
            null,
            EventType.Info.name,
            null,
            Status.Success.name,
            null,
            null
        )
    }

    override fun onError(error: String) {
        // The error must be JSON holding "code" and "message". If either is missing, getString
        // throws and neither the callback nor the log runs.
        val jsonObject = JSONObject(error)
        response.code = jsonObject.getString("code")
        response.message = jsonObject.getString("message")
        callback.onError(Gson().toJson(response).toString())
        // "api_failed" is logged with High severity and Failure status. The numeric code argument
        // is null, so the API code appears only in the response text.
        logEvents(
            sdk.context,
            "RegistrationStatusCheck",
            "api_failed",
            sdk.preferenceHelper.apiKey,
            sdk.preferenceHelper.uid,
            response.toString(),
            System.currentTimeMillis().toString(),
            Severity.High.name,
            null,
            EventType.Error.name,
            null,
            Status.Failure.name,
            null,
            null
        )
    }
}
