/*
 * Receives the outcome of the configuration request and reports it to the client's config status
 * callback held by the SDK, along with CleverTap and analytics events. On success it first applies
 * the configuration through sdkConfig(). It then either sends a synthesized 200 reply and starts
 * the features fetch, or relays the server's own response, depending on the stored auth type. When
 * a payload can't be handled, the client gets CODE_311. A missing client callback only suppresses
 * the client notification; the events are still logged.
 */
package com.elvevio.tridentity.sdk

import com.google.gson.Gson
import com.elvevio.tridentity_headless.HeadlessTridentitySDK
import com.elvevio.tridentity_headless.di.ConfigStatusCallback
import com.elvevio.tridentity_headless.model.CallbackResponse
import com.elvevio.tridentity_headless.util.CODE_311
import com.elvevio.tridentity_headless.util.EventType
import com.elvevio.tridentity_headless.util.LoggingUtils
import com.elvevio.tridentity_headless.util.Severity
import com.elvevio.tridentity_headless.util.Status
import com.elvevio.tridentity.sdk.utils.AnalyticsLogger
import org.json.JSONObject

class ConfigCallbackHandler(private val sdk: BaseTridentSDK) : ConfigStatusCallback {
    override fun onSuccess(responseStr: String) {
        sdk.TAG.let { sdk.TAG }
        SdkConfigHolder.CustomizationHolder.toString()
        sdk.TAG.let { sdk.TAG }
        SdkConfigHolder.ConfigHolder.toString()
        
        try {
            sdk.TAG.let { sdk.TAG }
            // sdkConfig() runs before any callback, so a throw here skips every success report and
            // goes straight to the CODE_311 error path below.
            sdk.sdkConfig()

            // An empty stored auth type selects the synthesized reply plus the features fetch; any
            // non-empty value relays responseStr unchanged and fetches nothing.
            if (sdk.preferenceHelper.getAuthType()
                    .equals("")
            ) {
                val response = CallbackResponse()
                response.code = "200"
                response.message = "Configuration Successful"
                val configStatusCallback = sdk.getConfigStatusCallback()
                if (configStatusCallback != null) {

                    // The CallbackResponse is serialized with Gson and reparsed into a JSONObject,
                    // so responseToClient receives the same type in both branches.
                    configStatusCallback.onSuccess(
                        sdk.responseToClient(JSONObject(Gson().toJson(response).toString()))
                    )
                }

                LoggingUtils.logCleverTapEvent(sdk.context, "TDY_MERCHANT_CALLBACK", "api_success")

                AnalyticsLogger.logEvent(
                    sdk.context, "Config", "api_success",
                    sdk.configParams.clientId, sdk.configParams.uid, responseStr,
                    System.currentTimeMillis().toString(), severity = Severity.Low.name, eventType = EventType.Info.name, status = Status.Success.name
                )

                // This starts after the client already has onSuccess; if it throws, the catch
                // below also sends onError, so a client can see both.
                HeadlessTridentitySDK.getInstance().getFeatures(sdk.context, sdk)

            } else {
                AnalyticsLogger.logEvent(
                    sdk.context, "Config", "api_success",
                    sdk.configParams.clientId, sdk.configParams.uid, responseStr,
                    System.currentTimeMillis().toString(), severity = Severity.Low.name, eventType = EventType.Info.name, status = Status.Success.name
                )
                val configStatusCallback = sdk.getConfigStatusCallback()
                if (configStatusCallback != null) {
                    // responseStr must be valid JSON, or JSONObject throws after the analytics
                    // event is already logged, and the client gets onError instead.
                    configStatusCallback.onSuccess(
                        sdk.responseToClient(JSONObject(responseStr))
                    )
                }

                LoggingUtils.logCleverTapEvent(sdk.context, "TDY_MERCHANT_CALLBACK", "api_success")
            }
        } catch (e: Exception) {
            val configStatusCallback = sdk.getConfigStatusCallback()
            if (configStatusCallback != null) {
                // e.message.toString() yields the text "null" when the exception carries no
                // message.
                configStatusCallback.onError(
                    CODE_311.toInt(),
                    e.message.toString()
                )
            }

            LoggingUtils.logCleverTapEvent(sdk.context, "TDY_MERCHANT_CALLBACK", "api_failed")

            AnalyticsLogger.logEvent(
                sdk.context,
                "Config",
                "api_failed" + e.message,
                sdk.configParams.clientId,
                sdk.configParams.uid,
                e.message.toString(),
                severity = Severity.High.name,
                eventType = EventType.Error.name,
                status = Status.Failure.name
            )
        }
    }

    override fun onError(error: String) {
        sdk.TAG.let { sdk.TAG }
        try {
            val errorObj = JSONObject(error)
            // Code and message come from the SDK's shared parsers, so the server's own code
            // reaches the client when the JSON is valid.
            val errorCode = sdk.parseJsonErrorCode(errorObj)
            val errorMessage = sdk.parseJsonErrorMessage(errorObj)
            val configStatusCallback = sdk.getConfigStatusCallback()
            if (configStatusCallback != null) {
                configStatusCallback.onError(errorCode, errorMessage)
            }

            LoggingUtils.logCleverTapEvent(sdk.context, "TDY_MERCHANT_CALLBACK", "api_failed")

            AnalyticsLogger.logEvent(
                sdk.context,
                "Config",
                "api_failed",
                sdk.configParams.clientId,
                sdk.configParams.uid,
                error,
                severity = Severity.High.name,
                eventType = EventType.Error.name,
                status = Status.Failure.name
            )
        } catch (e: Exception) {
            // Reached when error isn't JSON or the client's onError throws. The message falls back
            // from the exception text to the raw error, and to "Something went wrong" only if both
            // are missing or blank. No analytics event is logged here.
            val configStatusCallback = sdk.getConfigStatusCallback()
            if (configStatusCallback != null) {
                configStatusCallback.onError(
                    CODE_311.toInt(),
                    e.message ?: error.ifBlank { "Something went wrong" }
                )
            }
        }
    }
}
