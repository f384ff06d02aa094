package com.elvevio.tridentity.sdk.utils

import android.content.Context
import com.elvevio.tridentity_headless.util.logEvents

object AnalyticsLogger {
    fun logEvent(
        context: Context,
        module : String,
        event : String,
        apiKey : String?,
        uid : String?,
        analyticsId : String,
        timestamp: String? = "",
        severity: String = "",
        eventType: String = "",
        status: String = "",
        customAttrs: Map<String, Any>? = null,
        errorCode: Int? = null,
        methodName: Int? = null
    ){
        // The two literal arguments fill logEvents parameters not exposed here with "" and 0;
        // all arguments go by position.
        logEvents(context, module, event, apiKey, uid, analyticsId, timestamp, severity, "", eventType, 0, status, customAttrs, errorCode)
    }

}
