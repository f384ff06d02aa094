/*
 * Turns the Retrofit response of a device registration call into SDK callbacks, stored prefs and
 * analytics events. handle makes two passes over the same response. The first pass decides what
 * responseObject holds: the success body, the shared handler.callbackResponse filled from body or
 * error fields, or a ResponseObject parsed for a 502. The second pass uses the HTTP status and the
 * body code to choose success handling, notifyError or nothing. registrationType selects which SDK
 * callback gets the outcome. handler.callbackResponse lives on the repo and is overwritten here.
 */
package com.elvevio.tridentity_headless.functional_repo

import android.text.TextUtils
import com.google.gson.Gson
import com.elvevio.tridentity_headless.CleverTapLoggingUtils
import com.elvevio.tridentity_headless.HeadlessTridentitySDK
import com.elvevio.tridentity_headless.model.CallbackResponse
import com.elvevio.tridentity_headless.model.ResponseObject
import com.elvevio.tridentity_headless.model.ResponseObjectDevice
import com.elvevio.tridentity_headless.util.EventType
import com.elvevio.tridentity_headless.util.LoggingUtils
import com.elvevio.tridentity_headless.util.Severity
import com.elvevio.tridentity_headless.util.Status
import com.elvevio.tridentity_headless.util.logEvents
import retrofit2.Response

class RegistrationResponseHandler(
    private val handler: RegistrationRepo,
    private val response: Response<*>,
    private val registrationType: Int
) {
    fun handle() {
        // Stays an empty string for statuses that are not successful, not 502 and below 400, such
        // as 3xx; in that case neither pass fires a callback or logs anything.
        var responseObject: Any? = ""

        if (response.isSuccessful) {
            // A successful response is expected to carry a ResponseObjectDevice body, and the cast
            // throws otherwise.
            responseObject = response.body() as ResponseObjectDevice
            if (!TextUtils.isEmpty(responseObject.customerId)) {
                // consetUpdated is set only when enableMultiBank is exactly false.
                if (HeadlessTridentitySDK.getInstance().featureConfig.enableMultiBank == false){
                    handler.prefs.consetUpdated = true
                }
                handler.prefs.custId = responseObject.customerId
            } else {
                handler.callbackResponse.code = "${responseObject.code}"
                handler.callbackResponse.status = responseObject.status
                handler.callbackResponse.message = responseObject.message
                responseObject = handler.callbackResponse
            }
        } else if (response.code() == 502) {
            // An OkHttp error body can be read only once, so the second pass reuses this parsed
            // object instead of reading errorBody again.
            responseObject = handler.gson.fromJson(response.errorBody()?.string(), ResponseObject::class.java)
            val callbackResponse = CallbackResponse()
            callbackResponse.code = "${response.code()}"
            callbackResponse.message = responseObject.message.toString()
        } else if (response.code() >= 400) {
            val errorObject = handler.gson.fromJson(
                response.errorBody()?.string(),
                ResponseObject::class.java
            )
            handler.callbackResponse.code = "${errorObject.code}"
            handler.callbackResponse.message = errorObject.message ?: "Unable to fetch consent"
            responseObject = handler.callbackResponse
        }

        if (response.isSuccessful) {
            val device = response.body() as ResponseObjectDevice
            // Success depends on the body's code being 200, not only on the HTTP status. Any other
            // body code goes to the onError chosen by registrationType and logs api_failed.
            if (device.code == 200) {
                CleverTapLoggingUtils.logAnalytics(handler.context, "OOB_REGISTRATION_INITIATION", "api_success")
                if (HeadlessTridentitySDK.getInstance().featureConfig.enableMultiBank == false){
                    handler.prefs.consetUpdated = true
                }
                if (!TextUtils.isEmpty(device.customerId)) handler.prefs.custId = device.customerId
                // 0: device update, 1: binding status check, otherwise FCM registration
                when (registrationType) {
                    // Example: with body code 200 and a customerId present, responseObject is the
                    // body itself, so onSuccess gets that body's JSON; with an empty customerId it
                    // gets the JSON of the filled callbackResponse instead.
                    0 -> {
                        HeadlessTridentitySDK.getInstance().updateDevice?.onSuccess(
                            Gson().toJson(responseObject)
                                .toString()
                        )
                    }
                    // No success callback fires here; the outcome is left to
                    // handler.checkRegistrationStatus, and only failures reach
                    // bindingStatusCallBack through notifyError.
                    1 -> handler.checkRegistrationStatus()
                    else -> {
                        val callbackResponse = CallbackResponse()
                        callbackResponse.code = "200"
                        callbackResponse.data = null
                        callbackResponse.message = "FCM Registered Successfully"
                        HeadlessTridentitySDK.getInstance().fcmRegistrationCallback?.onSuccess(Gson().toJson(callbackResponse).toString())
                    }
                }
                logEvents(
                    handler.context,
                    "Registration",
                    "api_success",
                    handler.prefs.apiKey,
                    handler.prefs.uid,
                    LoggingUtils.formatApiResponseData(device),
                    System.currentTimeMillis().toString() + "",
                    Severity.Medium.name,
                    null,
                    EventType.Info.name,
                    null,
                    Status.Success.name,
                    null,
                    null
                )
            } else {
                // Example: HTTP 200 with body code 409 and no customerId arrives here with
                // callbackResponse holding code "409", so that object is the JSON sent to onError.
                notifyError(responseObject)
                CleverTapLoggingUtils.logAnalytics(handler.context, "OOB_REGISTRATION_INITIATION", "api_failed")
                logEvents(
                    handler.context,
                    "Registration",
                    "api_failed",
                    handler.prefs.apiKey,
                    handler.prefs.uid,
                    LoggingUtils.formatApiResponseData(device),
                    System.currentTimeMillis().toString() + "",
                    Severity.Medium.name,
                    null,
                    EventType.Info.name,
                    null,
                    Status.Failure.name,
                    null,
                    null
                )
            }
            // Runs after every successful HTTP response, whether the body code was 200 or not.
            handler.logDeregistrationResult(System.currentTimeMillis())
        } else if (response.code() == 502) {
            // Builds the error payload from the message parsed in the first pass; a 502 sends no
            // analytics event and no logEvents entry.
            val errorObject = responseObject as ResponseObject
            val callbackResponse = CallbackResponse()
            callbackResponse.code = "${response.code()}"
            callbackResponse.message = errorObject.message.toString()
            notifyError(callbackResponse)
        } else if (response.code() >= 400) {
            CleverTapLoggingUtils.logAnalytics(handler.context, "OOB_REGISTRATION_INITIATION", "api_failed")
            // responseObject here is the shared callbackResponse that the first pass filled.
            notifyError(responseObject)
            logEvents(
                handler.context,
                "Registration",
                "api_failed",
                handler.prefs.apiKey,
                handler.prefs.uid,
                LoggingUtils.formatApiResponseData(responseObject),
                System.currentTimeMillis().toString() + "",
                Severity.Medium.name,
                null,
                EventType.Info.name,
                null,
                Status.Failure.name,
                null,
                null
            )
        }
    }

    /** Sends payload as JSON to the onError of the callback chosen by registrationType. */
    private fun notifyError(payload: Any?) {
        val json = Gson().toJson(payload).toString()
        when (registrationType) {
            0 -> HeadlessTridentitySDK.getInstance().updateDevice?.onError(json)
            1 -> HeadlessTridentitySDK.getInstance().bindingStatusCallBack?.onError(json)
            else -> HeadlessTridentitySDK.getInstance().fcmRegistrationCallback?.onError(json)
        }
    }
}
