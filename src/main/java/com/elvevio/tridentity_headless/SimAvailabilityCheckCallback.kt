/*
 * Passes deregistration outcomes on to a BaseCallback, and both outcomes reach the caller through
 * callback.onError. A success is reported as code 392, with a message that sdk.deregApiMessage
 * builds from the event and simMomentDetectedMsg. A failure is passed on as a string with its
 * outer quotes removed. Each path calls the callback first and then logs the event.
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

class SimAvailabilityCheckCallback(
    val sdk  : HeadlessTridentitySDK ,
    val callback: BaseCallback ,
    val context: Context
) : DeregCallback {

    /**
     * Even on success, the caller receives an error-style response carrying code 392.
     */
    override fun onSuccess(event: String) {
        val callbackResponse = CallbackResponse().apply {
            code = "392"
            message = sdk.deregApiMessage(event.toString(), sdk.simMomentDetectedMsg)
        }
        callback.onError(Gson().toJson(callbackResponse).toString())
        // The log is written after the callback, with Medium severity and Initiated status.
        logEvents(
            context,
            "simAvailablityCheck ",
            "ACME_TridentitySDK:simAvailablityCheck ",
            sdk.preferenceHelper.apiKey,
            sdk.preferenceHelper.uid,
            callbackResponse.toString() + "",
            System.currentTimeMillis().toString(), Severity.Medium.name,
            null,EventType.Info.name,null,
            Status.Initiated.name
        )

    }

    override fun onError(error: String) {
        try {
            val s = error.trim()
            // Strip surrounding quotes and unescape inner quotes
            val cleanedString: String =
                if (s.startsWith("\"") && s.endsWith("\"")) s.substring(
                    1,
                    s.length - 1
                ).replace("\\\"", "\"") else s
            callback.onError(cleanedString)
        } catch (e: Exception) {
            e.toString()
        }
        // This log runs whether or not the callback threw, and it records the raw, uncleaned
        // error.
        logEvents(
            context,
            "simAvailablityCheck ",
            "api_failed",
            sdk.preferenceHelper.apiKey,
            sdk.preferenceHelper.uid,
            error.toString(),
            System.currentTimeMillis().toString(),
            Severity.High.name,
            null, EventType.Error.name,
            null,
            Status.Failure.name
        )
    }

}
