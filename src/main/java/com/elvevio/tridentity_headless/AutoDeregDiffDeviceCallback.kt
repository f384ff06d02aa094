/*
 * Reports the outcome of an automatic deregistration done after the app was reinstalled or the
 * device changed. On both paths, the shared CallbackResponse is serialized with Gson and handed to
 * callback.onError. Each outcome is then logged under the "Auto_De-Reg-diff-device" tag.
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
 * Auto de-registration callback for different device scenario.
 */
internal class AutoDeregDiffDeviceCallback(
    private val sdk: HeadlessTridentitySDK,
    private val callback: BaseCallback,
    private val response: CallbackResponse
) : DeregCallback {
    /**
     * A successful deregistration still reaches the merchant as an error: code 305 tells them
     * fingerprint must be set up again.
     */
    override fun onSuccess(event: String) {
        response.code = "305"
        // deregApiMessage receives the API's event text along with a default message, and from
        // these it builds the text given to the merchant.
        response.message = sdk.deregApiMessage(
            event,
            "Fingerprint is disabled due to app reinstallation or device change. Set it up again to make payments without OTP."
        )
        callback.onError(Gson().toJson(response).toString())
        // The merchant is notified first. The event is then logged with Medium severity, Info
        // type, Success status and a null error code.
        logEvents(
            sdk.context,
            "Auto_De-Reg-diff-device",
            "success",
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
        // The error must be JSON holding "code" and "message". A missing key makes getString throw
        // before the merchant is told or anything is logged.
        val jsonObject = JSONObject(error)
        response.code = jsonObject.getString("code")
        response.message = jsonObject.getString("message")
        callback.onError(Gson().toJson(response).toString())
        // The failure is logged with High severity, Error type and Failure status. The API code
        // appears only inside the response text, because the numeric code argument is null.
        logEvents(
            sdk.context,
            "Auto_De-Reg-diff-device",
            "failed",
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
