package com.elvevio.tridentity.sdk.utils

import android.content.Context
import com.elvevio.tridentity_headless.util.logEvents

object AnalyticsLogger {
    fun logEvent(
        context: Context,
        module : String,
        event : String,
        apiKey : String,
        uid : String,
        analyticsId : String,
        timestamp: String? = "",
        severity: String = "",
        eventType: String = "",
        status: String = "",
        customAttrs: Map<String, Any>? = null,
        errorCode: Int? = null
    ){
        // The two positional arguments fill logEvents parameters not exposed here with "" and 0;
        // they are valid only while they sit in their declared positions.
        logEvents(context = context, module = module, event = event, apikey = apiKey, uid = uid, analyticsId = analyticsId, timestamp = timestamp, severity = severity, "", eventType = eventType, 0, status = status, customAttrs = customAttrs, errorCode = errorCode)
    }

}
