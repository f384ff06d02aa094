/*
 * Relays the outcome of the SDK configuration request to the client's configStatusCallback and
 * records each outcome with EventLogUtil. A success first runs sdk.sdkConfig(), then reports
 * either a fixed 200 response or the server event, both through sdk.responseToClient. Errors are
 * parsed from JSON into a code and message by the SDK's helpers. Any exception while handling
 * either path is reported to the client as code 311.
 */
package com.elvevio.tridentity.sdk

import com.google.gson.Gson
import com.elvevio.tridentity.sdk.utils.EventLogUtil
import com.elvevio.tridentity_headless.di.ConfigStatusCallback
import com.elvevio.tridentity_headless.model.CallbackResponse
import com.elvevio.tridentity_headless.util.EventType
import com.elvevio.tridentity_headless.util.Severity
import com.elvevio.tridentity_headless.util.Status
import org.json.JSONObject

/**
 * Handles SDK configuration response parsing and callback completion.
 */
class ConfigCheckCallback(private val sdk: BaseTridentSDK) : ConfigStatusCallback {
    override fun onSuccess(event: String) {
        try {
            sdk.sdkConfig()
            // When the stored authType is empty, the client gets a built 200 message rather than
            // the server event; otherwise the event string itself is parsed and forwarded.
            if (sdk.preferenceHelper.authType.equals("")) {
                val callbackResponse = CallbackResponse().apply {
                    code = "200"
                    message = "Configuration Successful"
                }
                // Gson serializes the response to a JSON string, which becomes a JSONObject so it
                // takes the same responseToClient path as server events.
                sdk.configStatusCallback?.onSuccess(sdk.responseToClient(JSONObject(Gson().toJson(callbackResponse).toString())))
                EventLogUtil.logEvent(
                    sdk.context,
                    "ConfigBase",
                    "success",
                    sdk.configParams.clientId,
                    sdk.configParams.uid,
                    event,
                    System.currentTimeMillis().toString(),
                    Severity.Low.name,
                    EventType.Info.name,
                    Status.Success.name
                )
            } else {
                EventLogUtil.logEvent(
                    sdk.context,
                    "ConfigBase",
                    "success",
                    sdk.configParams.clientId,
                    sdk.configParams.uid,
                    event,
                    System.currentTimeMillis().toString(),
                    Severity.Low.name,
                    EventType.Info.name,
                    Status.Success.name
                )
                sdk.configStatusCallback?.onSuccess(sdk.responseToClient(JSONObject(event)))
            }
        } catch (e: Exception) {
            // Exceptions from sdkConfig, the JSON conversions or the client callback land here;
            // e.message.toString() gives the text "null" when the exception has no message.
            sdk.configStatusCallback?.onError(Integer.parseInt("311"), e.message.toString())
            EventLogUtil.logEvent(
                sdk.context,
                "ConfigBase",
                "failed",
                sdk.configParams.clientId,
                sdk.configParams.uid,
                e.message,
                severity = Severity.High.name,
                eventType = EventType.Error.name,
                eventStatus = Status.Failure.name
            )
        }
    }

    override fun onError(error: String) {
        try {
            val errorObject = JSONObject(error)
            val errorCode = sdk.parseJsonErrorCode(errorObject)
            val errorMessage = sdk.parseJsonErrorMessage(errorObject)
            sdk.configStatusCallback?.onError(errorCode, errorMessage)
            EventLogUtil.logEvent(
                sdk.context,
                "ConfigBase",
                "failed",
                sdk.configParams.clientId,
                sdk.configParams.uid,
                error,
                severity = Severity.High.name,
                eventType = EventType.Error.name,
                eventStatus = Status.Failure.name
            )
        } catch (e: Exception) {
            // Error text that is not valid JSON ends here. The message falls back to the raw
            // error, then to a fixed text when that is blank, and no event is logged.
            sdk.configStatusCallback?.onError(
                Integer.parseInt("311"),
                e.message ?: error.ifBlank { "Something went wrong" }
            )
        }
    }
}
