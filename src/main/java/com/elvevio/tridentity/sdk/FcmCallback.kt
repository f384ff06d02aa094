/*
 * Reports the result of push-token registration. Each outcome is logged to analytics under
 * "ProcessNotification", passed to the client's fcmRegistrationCallback, and logged as a merchant
 * callback event. Both messages are read as JSON text.
 */
package com.elvevio.tridentity.sdk

import android.content.Context
import com.elvevio.tridentity.sdk.utils.AnalyticsLogger
import com.elvevio.tridentity_headless.di.FCMRegistrationCallback
import com.elvevio.tridentity_headless.util.EventType
import com.elvevio.tridentity_headless.util.LoggingUtils
import com.elvevio.tridentity_headless.util.Severity
import com.elvevio.tridentity_headless.util.Status
import org.json.JSONObject

internal class FcmCallback(private val sdk: BaseTridentSDK, private val context: Context) :
    FCMRegistrationCallback {

    override fun onSuccess(message: String) {
        AnalyticsLogger.logEvent(
            context,
            "ProcessNotification",
            "api_success",
            sdk.configParams.clientId,
            sdk.configParams.uid,
            "FCM registered successfully",
            null,
            Severity.High.name,
            EventType.Info.name,
            Status.Success.name,
            null,
            null,
            5440
        )
        // The client callback is optional, so only logging happens when it is unset. A message
        // that is not valid JSON makes JSONObject throw here, after the analytics event has been
        // logged.
        sdk.fcmRegistrationCallback?.onSuccess(sdk.responseToClient(JSONObject(message)))
        LoggingUtils.logCleverTapEvent(
            context,
            "TDY_MERCHANT_CALLBACK", "api_success"
        )

    }

    override fun onError(message: String) {
        // The reply is parsed once and used for the analytics label and for the client error.
        val jsonObject = JSONObject(message)
        AnalyticsLogger.logEvent(
            context,
            "ProcessNotification",
            "api_failed" + jsonObject.optString("code", "unknown"),
            sdk.configParams.clientId,
            sdk.configParams.uid,
            message,
            null,
            Severity.High.name,
            EventType.Error.name,
            Status.Failure.name,
            null,
            null,
            5440
        )
        // The client gets the code and message that parseJsonErrorCode and parseJsonErrorMessage
        // read from the same parsed object.
        sdk.fcmRegistrationCallback?.onError(
            sdk.parseJsonErrorCode(jsonObject),
            sdk.parseJsonErrorMessage(jsonObject)
        )
        LoggingUtils.logCleverTapEvent(
            context,
            "TDY_MERCHANT_CALLBACK", "api_failed"
        )
    }
}
