/*
 * Adapts DeregCallback results from the SIM availability check into BaseCallback errors. Both
 * outcomes reach the caller through callback.onError. Success becomes a "392" response whose
 * message deregApiMessage builds from the event and simMomentDetectedMsg. A failure forwards the
 * error text. Each path then logs an event with the stored apiKey and uid.
 */
package com.elvevio.tridentity_headless

import android.content.Context
import com.google.gson.Gson
import com.elvevio.tridentity_headless.di.BaseCallback
import com.elvevio.tridentity_headless.di.DeregCallback
import com.elvevio.tridentity_headless.model.CallbackResponse
import com.elvevio.tridentity_headless.util.EventType
import com.elvevio.tridentity_headless.util.Severity
import com.elvevio.tridentity_headless.util.Status
import com.elvevio.tridentity_headless.util.logEvents

class SimAvailabilityCallback(private val sdkInstance: HeadlessTridentitySDK, private val callback: BaseCallback, private val context: Context) : DeregCallback {
    override fun onSuccess(event: String) {
        val callbackResponse = CallbackResponse()
        callbackResponse.code = "392"

        callbackResponse.message = sdkInstance.deregApiMessage(event, sdkInstance.simMomentDetectedMsg)
        // Even a successful check is delivered through onError, as the response serialised to JSON
        // by Gson.
        callback.onError(Gson().toJson(callbackResponse).toString())
        logEvents(
            context,"simAvailablityCheck ", "PAYU_TridentitySDK:simAvailablityCheck ", sdkInstance.preferenceHelper.apiKey,
            sdkInstance.preferenceHelper.uid, callbackResponse.toString(), System.currentTimeMillis().toString(), Severity.Medium.name, null,
            EventType.Info.name, null, Status.Initiated.name, null, null)
    }

    override fun onError(error: String) {
        try {
            var updated = error.trim()
            // A string wrapped in quotes has them removed and its escaped quotes unescaped, so
            // "{\"a\":1}" with outer quotes becomes {"a":1}. Other text is only trimmed.
            if (updated.startsWith("\"") && updated.endsWith("\"")) {
                updated = updated.substring(1, updated.length - 1).replace("\\\"", "\"")
            }
            callback.onError(updated)
        } catch (e: Exception) {
            e.toString()
        }
        // Logging happens after forwarding and records the original, untrimmed error.
        logEvents(
            context,"simAvailablityCheck ", "api_failed", sdkInstance.preferenceHelper.apiKey,
            sdkInstance.preferenceHelper.uid, error.toString(), System.currentTimeMillis().toString(), Severity.High.name, null,
            EventType.Error.name, null, Status.Failure.name, null, null)
    }
}
