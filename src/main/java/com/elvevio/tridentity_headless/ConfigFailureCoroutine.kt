/*
 * Runs as a suspend step that waits for the SDK's pending config result and then picks one of two
 * outcomes. If that wait throws, the exception goes to the SDK's config-exception handler. If the
 * wait finishes normally, or no request is pending, the step logs a network outage and reports it
 * to the merchant callback with code 361.
 */
package com.elvevio.tridentity_headless

import com.elvevio.tridentity_headless.util.EventType
import com.elvevio.tridentity_headless.util.Severity
import com.elvevio.tridentity_headless.util.Status
import com.elvevio.tridentity_headless.util.logEvents
import java.util.concurrent.CancellationException

/**
 * Awaits the pending config request, then logs and reports a network failure to [callback].
 * An exception from the request is handed to the SDK instead.
 */
internal class ConfigFailureCoroutine(
    private val sdk: HeadlessTridentitySDK,
    private val callback: com.elvevio.tridentity_headless.di.ConfigStatusCallback,
    private val context: android.content.Context
) {
    suspend operator fun invoke() {
        try {
            // A null configDeferred skips the wait, so the code goes straight to the network
            // failure report.
            sdk.configDeferred?.await()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the enclosing coroutine stops instead of reporting it as
            // a config error.
            throw e
        } catch (e: Exception) {
            sdk.notifyCallbackException(callback, e)
            // Returning here keeps an exception from also producing the network failure report.
            return
        }
        val networkNotAvailable = "No network connection available. Please check your internet connection and try again"
        logEvents(
            context,
            "Config",
            "api_failed",
            sdk.preferenceHelper.apiKey,
            sdk.preferenceHelper.uid,
            networkNotAvailable,
            System.currentTimeMillis().toString(),
            Severity.High.name,
            null,
            EventType.Error.name,
            null,
            Status.Failure.name,
            null,
            361
        )
        // Code "361" matches the last argument passed to logEvents, so the log and the callback
        // carry the same number.
        sdk.notifyMerchantAfterAutoDereg(
            callback,
            "361",
            networkNotAvailable,
            "Unknown"
        )
    }
}
