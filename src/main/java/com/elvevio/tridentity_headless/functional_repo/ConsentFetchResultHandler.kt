/*
 * Turns the Retrofit response of a consent fetch into a CallbackResponse, sends it as JSON to the
 * SDK's consent callback, then logs a FetchConsentAndTnC event. handleResult first fills the
 * response by HTTP status. It then calls onSuccess only when the code is the string "200", and
 * onError otherwise. Last, it logs an event whose severity, type and status follow from that
 * outcome. The repository supplies the Gson used on error bodies, the context and the preferences
 * for the log.
 */
package com.elvevio.tridentity_headless.functional_repo

import com.google.gson.Gson
import com.elvevio.tridentity_headless.HeadlessTridentitySDK
import com.elvevio.tridentity_headless.model.CallBackData
import com.elvevio.tridentity_headless.model.CallbackResponse
import com.elvevio.tridentity_headless.model.ConsentDetails
import com.elvevio.tridentity_headless.model.ResponseObject
import com.elvevio.tridentity_headless.util.EventType
import com.elvevio.tridentity_headless.util.Severity
import com.elvevio.tridentity_headless.util.Status
import com.elvevio.tridentity_headless.util.logEvents
import java.net.HttpURLConnection
import retrofit2.Response

/**
 * Each instance handles one response; handleResult does all the work and can be called on any
 * response type, though a 200 body must be ConsentDetails.
 */
class ConsentFetchResultHandler(
    private val sdk: RegistrationRepo,
    private val response: Response<*>
) {

    fun handleResult() {
        val callbackResponse = CallbackResponse()
        val data = CallBackData()

        // When the string is empty no branch runs, and the callback and log steps below still run
        // with the CallbackResponse defaults.
        if (response.toString().isNotEmpty()) {
            when (response.code()) {

                HttpURLConnection.HTTP_OK -> {
                    // The cast requires a ConsentDetails body; any other body type throws
                    // ClassCastException out of handleResult before any callback is made.
                    data.consentDetails = response.body() as ConsentDetails
                    // The literal "200" is the only value the success check below accepts.
                    callbackResponse.code = "200"
                    callbackResponse.status = "Success"
                    callbackResponse.message = "consent fetched"
                    callbackResponse.data = data
                }

                // For 502 the code comes from the HTTP status and only the message from the error
                // body; status stays unset.
                HttpURLConnection.HTTP_BAD_GATEWAY -> {
                    val responseObject = sdk.gson.fromJson(
                        response.errorBody()?.string(),
                        ResponseObject::class.java
                    )
                    callbackResponse.code = response.code().toString()
                    callbackResponse.message = responseObject.message.toString()
                }

                else -> {
                    var responseObject: ResponseObject
                    // For other statuses of 400 and up, code and status come from the parsed error
                    // body, not the HTTP status. Only the message has a fallback.
                    if (response.code() >= 400) {
                        responseObject = sdk.gson.fromJson(
                            response.errorBody()?.string(),
                            ResponseObject::class.java
                        )
                        callbackResponse.code = responseObject.code.toString()
                        callbackResponse.message =
                            responseObject.message ?: "Unable to fetch consent"
                        callbackResponse.status = responseObject.status
                    } else {
                        // This covers codes below 400 other than 200. For a 201, Retrofit gives no
                        // error body, Gson returns null for null input, and the code falls back to
                        // "201".
                        val parsedObject: ResponseObject? = sdk.gson.fromJson(
                            response.errorBody()?.string(),
                            ResponseObject::class.java
                        )
                        callbackResponse.code =
                            parsedObject?.code?.toString() ?: response.code().toString()
                        callbackResponse.message = parsedObject?.message
                        callbackResponse.status = parsedObject?.status
                    }
                }
            }
        }

        // This string becomes the event name; its "fail" substring drives all three log fields
        // derived below.
        var status = "pass"
        // The check compares strings, so an error body whose code parses to 200 also takes the
        // success path.
        if (callbackResponse.code.equals("200")) {
            HeadlessTridentitySDK.getInstance().getConsentCallBack()
                ?.onSuccess(Gson().toJson(callbackResponse).toString())
        } else {
            HeadlessTridentitySDK.getInstance().getConsentCallBack()?.onError(Gson().toJson(callbackResponse).toString())
            // A null message gives the event name "fail_null".
            status = "fail_" + callbackResponse.message
        }

        logEvents(
            context = sdk.context,
            category = "FetchConsentAndTnC",
            event = status,
            apiKey = sdk.prefs.getApiKey(),
            uid = sdk.prefs.getUID(),
            payload = callbackResponse.toString(),
            timestamp = System.currentTimeMillis().toString(),
            severity = if (status.contains("fail")) Severity.High.name else Severity.Low.name,
            extra = null,
            eventType = if (status.contains("fail")) EventType.Error.name else EventType.Info.name,
            errorCode = null,
            status = if (status.contains("fail")) Status.Failure.name else Status.Success.name,
            message = null,
            statusCode = null,
        )
    }
}
