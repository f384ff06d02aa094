/*
 * Marks a biometric transaction as expired when invoked with a message and a code, in that order.
 * It writes code, message and status "EXPIRED" into the shared params object, overwriting earlier
 * values, then hands params to processBiometricTransaction. It logs a separate analytics payload
 * holding only code and message; errorCode is 401 for "401" but null for a non-numeric code.
 */
package com.elvevio.tridentity.sdk

import com.google.gson.JsonObject
import com.elvevio.tridentity.sdk.utils.AnalyticsLogger
import com.elvevio.tridentity_headless.util.EventType
import com.elvevio.tridentity_headless.util.Severity
import com.elvevio.tridentity_headless.util.Status

internal class ExpiredStatusAction(
    private val params: JsonObject,
    private val sdk: BaseTridentSDK,
    private val forceUpdate: Boolean
) : (String, String) -> Unit  {
    override operator fun invoke(message: String, code: String) {
        params.addProperty("code", code)
        params.addProperty("message", message)
        params.addProperty("status", "EXPIRED")
        sdk.processBiometricTransaction(sdk.context, params, forceUpdate)
        val jsonParams = JsonObject()
        jsonParams.addProperty("code", code)
        jsonParams.addProperty("message", message)
        AnalyticsLogger.logEvent(sdk.context, "Biometric_Authentication", "api_failed", sdk.configParams.clientId, sdk.configParams.uid, jsonParams.toString(), null, Severity.High.name, EventType.Info.name, Status.Failure.name, errorCode = code.toIntOrNull())
    }
}
