/*
 * Forwards one event to logEvents with the same arguments, and never lets an exception from
 * logging reach the caller. Optional arguments default to empty strings, hasFraudChecks 0, and
 * null for fraudScore and mobileSdkPluginVersion.
 */
package com.elvevio.tridentity.sdk.utils

import android.content.Context
import com.elvevio.tridentity_headless.util.logEvents

object EventLogUtil {
    fun logEvent(
        context: Context,
        activityName: String,
        validationPurpose: String,
        apiKey: String,
        customerId: String,
        message: String,
        timeTaken: String = "",
        severityLevel: String = "",
        codeType: String = "",
        eventType: String = "",
        hasFraudChecks: Int? = 0,
        outcome: String = "",
        fraudScore: Map<String, String>? = null,
        mobileSdkPluginVersion: Int? = null
    ) {
        // Only Exception subclasses are caught. An Error thrown inside logEvents still propagates.
        try {
            logEvents(
                context,
                activityName,
                validationPurpose,
                apiKey,
                customerId,
                message,
                timeTaken,
                severityLevel,
                codeType,
                eventType,
                hasFraudChecks,
                outcome,
                fraudScore,
                mobileSdkPluginVersion
            )
        } catch (e: Exception) {
            // Intentionally silent to avoid breaking main flow
            e.message
        }
    }
}
