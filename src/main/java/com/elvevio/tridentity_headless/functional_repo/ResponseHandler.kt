/*
 * Turns one device-registration HTTP response into SDK callbacks and telemetry. handle() makes two
 * passes over the same response. The first pass builds the payload to report: either the success
 * body itself, or the repository's shared callbackResponse filled from the body or the error body.
 * The second pass picks a callback by callType and HTTP status, then logs an event.
 * repository.callbackResponse is changed in place, so fields set by an earlier call stay set
 * unless they are overwritten here. Unsuccessful codes below 400 get no callback and no log.
 */
package com.elvevio.tridentity_headless.functional_repo

import android.text.TextUtils
import com.google.gson.Gson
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

/**
 * callType selects the receiver: 0 reports to updateDevice, 1 goes on to checkRegistrationStatus
 * on success, and any other value reports to fcmRegistrationCallback. timeTakenMs and apiPath only
 * feed telemetry.
 */
class ResponseHandler(
    private val repository: DeviceRegistrationRepo,
    private val response: Response<*>,
    private val callType: Int,
    private val timeTakenMs: Long,
    private val apiPath: String?) {
    fun handle() {
        // Holds the payload the second pass serializes. It is typed Any because it ends up as
        // either the raw ResponseObjectDevice or the shared CallbackResponse.
        var callbackResponse: Any = "";
        val errorText = if (response.code() == 502) response.errorBody()?.string() else null
        if (response.isSuccessful) {
            // The cast needs a non-null ResponseObjectDevice body; a null body or any other body
            // type throws here.
            val body = response.body() as ResponseObjectDevice
            callbackResponse = body
            // A non-empty customerId is stored and the whole body becomes the payload. Otherwise
            // only code, status and message are copied into the shared CallbackResponse; for
            // example, a body code of 409 becomes the string "409".
            if (!TextUtils.isEmpty(body.customerId)) {
                this.repository.prefs.custId = body.customerId
            } else {
                repository.callbackResponse.code = body.code.toString()
                repository.callbackResponse.status = body.status
                repository.callbackResponse.message = body.message
                callbackResponse = repository.callbackResponse
            }
        } else if (response.code() == 502) {
            val error = repository.gson.fromJson(
                errorText,
                ResponseObject::class.java
            )
            val callbackResponse = CallbackResponse()
            callbackResponse.code = response.code().toString()
            callbackResponse.message = error.message.toString()
        } else if (response.code() >= 400) {
            // Error bodies are parsed as ResponseObject. A null message falls back to the fixed
            // "Unable to fetch consent" text.
            val error = repository.gson.fromJson(
                response.errorBody()?.string(),
                ResponseObject::class.java
            )
            repository.callbackResponse.code = error.code.toString()
            repository.callbackResponse.message = error.message ?: "Unable to fetch consent"
            callbackResponse = repository.callbackResponse
        }
        // Second pass: dispatch and telemetry, reusing the payload built above.
        if (response.isSuccessful) {
            val body = response.body() as ResponseObjectDevice
            // HTTP success alone is not enough. Only a body code of 200 triggers a success path;
            // any other body code goes to the onError chosen by callType and is logged as api_failed.
            if (body.code == 200) {
                // customerId is written here only when non-empty, as in the first pass, so an
                // empty value keeps any stored one.
                if (!TextUtils.isEmpty(body.customerId)) repository.prefs.custId = body.customerId
                when (callType) {
                    0 -> HeadlessTridentitySDK.getInstance().updateDevice?.onSuccess(
                        Gson().toJson(
                            callbackResponse
                        ).toString()
                    )

                    // callType 1 reports nothing directly here; checkRegistrationStatus carries
                    // the flow on.
                    1 -> repository.checkRegistrationStatus()
                    else -> {
                        // This shadows the outer response. The FCM callback gets a fixed 200
                        // payload rather than the server body.
                        val response = CallbackResponse()
                        response.code = "200"
                        response.data = null
                        response.message = "FCM Registered Successfully"
                        HeadlessTridentitySDK.getInstance().fcmRegistrationCallback?.onSuccess(
                            Gson().toJson(
                                response
                            ).toString()
                        )
                    }
                }
                // Telemetry always carries http_code and time_taken_ms, and carries api_path only
                // when one was given.
                val telemetryData = mutableMapOf<String, Any>(
                    "http_code" to response.code()
                ).apply {
                    put("time_taken_ms", timeTakenMs)
                    if (apiPath != null) put("api_path", apiPath)
                }
                // errorDetail holds the current epoch milliseconds, not error text. metaData is
                // the formatted response body.
                logEvents(
                    context = repository.context,
                    eventName = "Registration",
                    eventDesc = "api_success",
                    clientId = repository.prefs.apiKey,
                    uid = repository.prefs.uid,
                    metaData = LoggingUtils.formatApiResponseData(body),
                    errorDetail = System.currentTimeMillis().toString(),
                    severity = Severity.Medium.name,
                    eventOrErrorType = EventType.Info.name,
                    status = Status.Success.name,
                    telemetryData = telemetryData,
                    log_count = null,
                )
            } else {
                notifyError(callbackResponse)
                val telemetryData = mutableMapOf<String, Any>().apply {
                    put("http_code", response.code())
                    put("time_taken_ms", timeTakenMs)
                    if (apiPath != null) put("api_path", apiPath)
                }
                logEvents(
                    context = repository.context,
                    eventName = "Registration",
                    eventDesc = "api_failed",
                    clientId = repository.prefs.apiKey,
                    uid = repository.prefs.uid,
                    metaData = LoggingUtils.formatApiResponseData(body),
                    errorDetail = System.currentTimeMillis().toString(),
                    severity = Severity.Medium.name,
                    eventOrErrorType = EventType.Info.name,
                    status = Status.Failure.name,
                    telemetryData = telemetryData,
                    log_count = null,
                )
            }
            repository.logDeregistrationResult(System.currentTimeMillis(), null, false, null, null)
        } else if (response.code() == 502) {
            val error = repository.gson.fromJson(
                errorText,
                ResponseObject::class.java
            )
            val callbackResponse = CallbackResponse()
            callbackResponse.code = response.code().toString()
            callbackResponse.message = error.message.toString()
            notifyError(callbackResponse)
        } else if (response.code() >= 400) {
            // Every status of 400 or above other than 502 goes to the onError of the callback
            // chosen by callType, with the shared CallbackResponse as the payload.
            notifyError(callbackResponse)
            val telemetryData = mutableMapOf<String, Any>().apply {
                put("http_code", response.code())
                put("time_taken_ms", timeTakenMs)
                if (apiPath != null) put("api_path", apiPath)
            }
            logEvents(
                context = repository.context,
                eventName = "Registration",
                eventDesc = "api_failed",
                clientId = repository.prefs.apiKey,
                uid = repository.prefs.uid,
                metaData = LoggingUtils.formatApiResponseData(callbackResponse),
                errorDetail = System.currentTimeMillis().toString(),
                severity = Severity.Medium.name,
                eventOrErrorType = EventType.Info.name,
                status = Status.Failure.name,
                telemetryData = telemetryData.takeIf { it.isNotEmpty() },
                log_count = null,
            )
        }
    }

    /** Sends payload as JSON to the onError of the callback chosen by callType. */
    private fun notifyError(payload: Any) {
        val json = Gson().toJson(payload).toString()
        when (callType) {
            0 -> HeadlessTridentitySDK.getInstance().updateDevice?.onError(json)
            1 -> HeadlessTridentitySDK.getInstance().bindingStatusCallBack?.onError(json)
            else -> HeadlessTridentitySDK.getInstance().fcmRegistrationCallback?.onError(json)
        }
    }
}
