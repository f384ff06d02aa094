/*
 * Forwards one event to logEvents with the same arguments, and never lets an exception from
 * logging reach the caller. Optional arguments default to empty strings, and null for the
 * analytics map and the error code; the binding type goes as "" and the event index as 0.
 */
package com.elvevio.tridentity.sdk.utils

import android.content.Context
import com.elvevio.tridentity_headless.util.logEvents

object EventLogUtil {
    fun logEvent(
        context: Context,
        type: String,
        eventDescription: String,
        appId: String?,
        logId: String?,
        details: String?,
        duration: String? = "",
        severity: String = "",
        eventType: String = "",
        eventStatus: String = "",
        optionalParams: Map<String, Any>? = null,
        code: Int? = null,
        methodName: Int? = null
    ) {
        // Only Exception subclasses are caught. An Error thrown inside logEvents still propagates.
        try {
            logEvents(
                context,
                type,
                eventDescription,
                appId,
                logId,
                details,
                duration,
                severity,
                "",
                eventType,
                0,
                eventStatus,
                optionalParams,
                code
            )
        } catch (e: Exception) {
            // Intentionally silent to avoid breaking main flow
            e.message
        }
    }

    /**
     * The same event under the names the biometric prompt logs with.
     */
    fun logEvent(
        context: Context,
        eventCategory: String,
        eventAction: String,
        eventActionDetails: Map<String, Any>? = null,
        apiKey: String?,
        tridentID: String?,
        encryptedData: String?,
        sessionId: String? = "",
        security: String,
        eventType: String,
        eventStatus: String,
        errorCode: Int?
    ) = logEvent(context, eventCategory, eventAction, apiKey, tridentID, encryptedData, sessionId, security, eventType, eventStatus, eventActionDetails, errorCode)
}
