/*
 * Sends one high-severity Registration error event, registration_failure_screen_viewed, to
 * AnalyticsLogger. It stamps the event with the current time in milliseconds, and turns the device
 * status into JSON for the event's data. The whole analytics map goes out as custom attributes,
 * and a numeric error code is pulled from that map.
 */
package com.elvevio.tridentity.sdk.utils

import android.content.Context
import com.google.gson.JsonObject
import com.elvevio.tridentity_headless.model.DeviceStatus
import com.elvevio.tridentity_headless.util.EventType
import com.elvevio.tridentity_headless.util.Severity
import com.elvevio.tridentity_headless.util.Status

object AnalyticsReporter {

    /**
     * Reports that the registration failure screen was viewed.
     */
    fun logRegistrationFailure(context: Context, apiKey: String?, uid: String?, analyticsMap: Map<String, Any>, status: DeviceStatus?){
        val name = "registration_failure_screen_viewed"
        // With no status, an empty JSON object string is sent instead, and it goes out as the
        // event's data.
        val paramsJson = status?.let { ElvevioUtils.getJsonFromDeviceStatus(it) } ?: JsonObject().toString()
        val timestamp = System.currentTimeMillis().toString()
        val severity = Severity.High.name
        val category = "Registration"
        val eventType = EventType.Error.name
        val eventStatus = Status.Failure.name
        // A Number is truncated, so 42.9 becomes 42. A string is parsed, so "17" becomes 17. A
        // value that is neither, such as "abc", or a missing key, gives null.
        val errorCode = (analyticsMap.get("error_code") as? Number)?.toInt()
            ?: analyticsMap.get("error_code")?.toString()?.toIntOrNull()

        // The device-status JSON is passed in the analyticsId slot and the map's error_code in
        // errorCode.
        AnalyticsLogger.logEvent(
            context = context,
            module = category,
            event = name,
            apiKey = apiKey,
            uid = uid,
            analyticsId = paramsJson,
            timestamp = timestamp,
            severity = severity,
            eventType = eventType,
            status = eventStatus,
            customAttrs = analyticsMap,
            errorCode = errorCode
        )
    }
}
