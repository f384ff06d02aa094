/*
 * Logs one high-severity failure event when the registration failure screen is shown. The event
 * combines the customer and transaction ids, a JSON snapshot of the device status and the caller's
 * analytics map, from which an integer error code is also extracted.
 */
package com.elvevio.tridentity.sdk.utils

import android.content.Context
import com.google.gson.JsonObject
import com.elvevio.tridentity_headless.model.DeviceStatus
import com.elvevio.tridentity_headless.util.EventType
import com.elvevio.tridentity_headless.util.Severity
import com.elvevio.tridentity_headless.util.Status

internal object RegistrationAnalytics {

    fun logFailureScreenViewed(
        context: Context,
        apiKey: String?,
        uid: String?,
        analyticsMap: Map<String, Any>,
        deviceStatus: DeviceStatus?
    ) {
        val deviceStatusJson = deviceStatus?.let { ElvevioUtils.getJsonFromDeviceStatus(it) } ?: JsonObject().toString()
        // A Number is truncated, so 4.7 gives 4. A string such as "501" parses to 501, while "E12"
        // or a missing key gives null.
        val errorCode = when (val value = analyticsMap["error_code"]) {
            is Number -> value.toInt()
            null -> null
            else -> value.toString().toIntOrNull()
        }
        EventLogUtil.logEvent(
            context = context,
            type = "Registration",
            eventDescription = "registration_failure_screen_viewed",
            appId = apiKey,
            logId = uid,
            details = deviceStatusJson,
            duration = System.currentTimeMillis().toString(),
            severity = Severity.High.name,
            eventType = EventType.Error.name,
            eventStatus = Status.Failure.name,
            optionalParams = analyticsMap,
            code = errorCode
        )
    }
}
