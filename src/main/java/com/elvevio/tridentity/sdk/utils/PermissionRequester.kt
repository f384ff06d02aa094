/*
 * Asks for a set of runtime permissions from a fragment, reports the combined outcome through one
 * boolean callback, and logs analytics events along the way. requestPermissions filters the list,
 * stores the request state and launches the multi-permission dialog. handlePermissionsResult
 * either finishes the request, or, when a denial can no longer be asked about, opens the app's
 * settings page and lets onSettingsActivityResult finish instead. The fields pendingPermissions,
 * openSettingsIfDenied and onComplete carry one request across these asynchronous callbacks. Both
 * launchers are registered when the object is built, so it must be created early in the fragment's
 * lifecycle, as the Activity Result API requires.
 */
package com.elvevio.tridentity.sdk.utils

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.gson.JsonObject
import com.elvevio.tridentity.sdk.TridentitySDK
import com.elvevio.tridentity_headless.HeadlessTridentitySDK
import com.elvevio.tridentity_headless.util.EventType
import com.elvevio.tridentity_headless.util.Severity
import com.elvevio.tridentity_headless.util.Status

class PermissionRequester(private val fragment: Fragment) {


    /**
     * Permissions checked by the current request; the settings path re-checks exactly these
     * against the live permission state.
     */
    private var pendingPermissions: List<String> = emptyList()
    private var openSettingsIfDenied = false
    /**
     * Callback of the in-flight request; every completion path copies it and sets this to null
     * before invoking it, so a request completes at most once.
     */
    private var onComplete: ((Boolean) -> Unit)? = null


    /**
     * The settings screen returns no useful result, so the handler ignores the ActivityResult and
     * re-reads the granted state instead.
     */
    private val settingsLauncher: ActivityResultLauncher<Intent> =
        fragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            onSettingsActivityResult(it)
        }

    private fun onSettingsActivityResult(activityResult: ActivityResult) {

        // A detached fragment has no context for requireContext, so the result is dropped and the
        // callback is never invoked.
        if (!fragment.isAdded) return

        val callback = onComplete

        // For example, if two permissions were pending and the user enabled only one in settings,
        // this is false.
        val allNow = pendingPermissions.all {
            ContextCompat.checkSelfPermission(
                fragment.requireContext(),
                it
            ) == PackageManager.PERMISSION_GRANTED
        }

        reportMandatoryResult(allNow)
        // Cleared before invoking so that a callback that starts a new request keeps its own
        // stored callback.
        onComplete = null
        callback?.invoke(allNow)
    }



    private val permissionLauncher: ActivityResultLauncher<Array<String>> =
        fragment.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            handlePermissionsResult(it)
        }


    /**
     * Receives the map from RequestMultiplePermissions, keyed by permission name with true for
     * granted.
     */
    private fun handlePermissionsResult(results: Map<String, Boolean>) {

        if (!fragment.isAdded) return

        // With no stored callback there is no active request, so the result is ignored.
        val callback = onComplete ?: return

        // True only when every pending permission maps to true in results.
        val allGranted = pendingPermissions.all { results[it] == true }

        if (allGranted) {
            reportMandatoryResult(true)
            // Per-permission logs are written before the caller hears the outcome.
            onPermissionsResult(results)
            onComplete = null
            callback(true)
            return
        }

        // Report denials first
        onPermissionsResult(results)

        // The pending permissions that were not granted in this result.
        val shouldShowDeniedPermissions = pendingPermissions.filter { permission ->
            results[permission] != true
        }
        // True when any denied permission can still be asked for again
        val shouldShowRationale = shouldShowDeniedPermissions.any { permission ->
            fragment.shouldShowRequestPermissionRationale(permission)
        }

        // Redirects only when the caller asked for it and none of the denied permissions can show
        // a rationale. For example, if SMS was denied but its rationale can still be shown, the
        // request ends here with false instead.
        if (
            openSettingsIfDenied &&
            shouldShowDeniedPermissions.isNotEmpty() &&
            !shouldShowRationale
        ) {
            // Completion is deferred to onSettingsActivityResult; onComplete stays set until then.
            try {
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.fromParts("package", fragment.requireContext().packageName, null)
                }

                settingsLauncher.launch(intent)
            } catch (exception: Exception) {

                // If the settings activity cannot be launched, the request ends with false right
                // away.
                val callbackOnError = onComplete
                reportMandatoryResult(false)
                onComplete = null

                callbackOnError?.invoke(false)
            }

            return // ✅ wait for settings result
        }

        // ✅ Only reach here if user denied without redirecting
        reportMandatoryResult(false)
        // The denial path also clears the callback before invoking it.
        onComplete = null
        callback(false)
    }




    /**
     * Entry point. The callback may run synchronously, with true, when nothing needs asking;
     * otherwise it runs later from one of the result handlers.
     */
    fun requestPermissions(
        permissions: List<String>,
        openSettingsIfDenied: Boolean,
        onComplete: (Boolean) -> Unit
    ) {
        val context = fragment.requireContext()

        // Keeps only the permissions that SdkHelper.hasPermission accepts for this context; the
        // rest are ignored entirely.
        val applicablePermissions = permissions.filter { permission ->
            SdkHelper.hasPermission(context, permission)
        }

        pendingPermissions = applicablePermissions

        val missing = applicablePermissions.filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }


        // Returns without logging or launching, and leaves the stored callback and flag untouched.
        if (missing.isEmpty()) {
            onComplete(true)
            return
        }

        EventLogUtil.logEvent(
            context = context,
            type = "Permission_Check",
            eventDescription = "init_params",
            appId = HeadlessTridentitySDK.getInstance().configParams.clientId,
            logId = HeadlessTridentitySDK.getInstance().configParams.uid,
            details = missing.joinToString(),
            duration = System.currentTimeMillis().toString(),
            severity = Severity.Medium.name,
            eventType = EventType.Info.name,
            eventStatus = Status.Initiated.name,
            code = null,
        )
        // Stored only once a dialog is needed; a second call before the first finishes replaces
        // the earlier callback.
        this@PermissionRequester.openSettingsIfDenied = openSettingsIfDenied
        this@PermissionRequester.onComplete = onComplete

        val tridentitySDK = TridentitySDK.getInstance()

        missing.forEach { perm ->

            val type = when (perm) {
                Manifest.permission.READ_PHONE_STATE -> "phone_state"
                Manifest.permission.SEND_SMS -> "sms"
                else -> perm
            }

            com.elvevio.tridentity.sdk.utils.EventLogUtil.logEvent(
                context = context,
                type = "Registration",
                eventDescription = "biometric_permission_action",
                appId = tridentitySDK.configParams.clientId,
                logId = tridentitySDK.configParams.uid,
                details = JsonObject().toString(),
                duration = System.currentTimeMillis().toString(),
                severity = Severity.Low.name,
                eventType = EventType.Info.name,
                eventStatus = Status.Initiated.name,
                optionalParams = mapOf(
                    "permission_type" to type,
                    "status" to "shown"
                ),
                code = null
            )
        }

        // Shows the dialog only for the missing subset; the answer arrives in
        // handlePermissionsResult.
        permissionLauncher.launch(missing.toTypedArray())
    }


    /**
     * Logs outcomes only for READ_PHONE_STATE and SEND_SMS. A permission that is absent from
     * results is skipped, and any other key is ignored.
     */
    fun onPermissionsResult(results: Map<String, Boolean>) {

        // -------- READ_PHONE_STATE --------
        results[Manifest.permission.READ_PHONE_STATE]?.let { granted ->
            val payload = JsonObject()

            if (granted) {
                payload.addProperty("code", "200")
                payload.addProperty("message", "Mandatory permissions READ_PHONE_STATE granted")
                // A grant goes to the security event log; a denial goes to EventLogUtil as a
                // high-severity failure.
                logEvent(payload, "Mandatory permissions READ_PHONE_STATE granted")
            } else {
                payload.addProperty("code", "161")
                payload.addProperty("message", "Mandatory permissions READ_PHONE_STATE missing")
                val message = "READ_PHONE_STATE denied"
                val tridentitySDK = TridentitySDK.getInstance()
                EventLogUtil.logEvent(
                    fragment.requireContext(),
                    type = "Permission_Check",
                    eventDescription = "failed",
                    appId = tridentitySDK.configParams.clientId,
                    logId = tridentitySDK.configParams.uid,
                    details = message,
                    severity = Severity.High.name,
                    eventType = EventType.Error.name,
                    eventStatus = Status.Failure.name,
                    code = null,
                )
            }

            // Written for either outcome, after the branch-specific log.
            logPermissionResult("phone_state", granted)
        }

        // -------- SEND_SMS --------
        results[Manifest.permission.SEND_SMS]?.let { granted ->
            val payload = JsonObject()

            if (granted) {
                payload.addProperty("code", "200")
                payload.addProperty("message", "Mandatory permission SMS granted")
            } else {
                payload.addProperty("code", "164")
                payload.addProperty("message", "Mandatory permission SMS missing")
                val message = "SMS denied"
                val tridentitySDK = TridentitySDK.getInstance()
                EventLogUtil.logEvent(
                    fragment.requireContext(),
                    type = "Permission_Check",
                    eventDescription = "failed",
                    appId = tridentitySDK.configParams.clientId,
                    logId = tridentitySDK.configParams.uid,
                    details = message,
                    severity = Severity.High.name,
                    eventType = EventType.Error.name,
                    eventStatus = Status.Failure.name,
                    code = null,
                )
            }

            // Written for either outcome, like the phone-state result above.
            logPermissionResult("sms", granted)
        }
    }




    /**
     * Maps success to "granted" with Success status, and failure to "denied" with Failure status.
     */
    private fun logPermissionResult(type: String, success: Boolean) {

        val tridentitySDK = TridentitySDK.getInstance()

        val status = if (success) "granted" else "denied"

        com.elvevio.tridentity.sdk.utils.EventLogUtil.logEvent(
            context = fragment.requireContext(),
            type = "Registration",
            eventDescription = "biometric_permission_action",
            appId = tridentitySDK.configParams.clientId,
            logId = tridentitySDK.configParams.uid,
            details = JsonObject().toString(),
            duration = System.currentTimeMillis().toString(),
            severity = Severity.Low.name,
            eventType = EventType.Info.name,
            eventStatus = if (success) Status.Success.name else Status.Failure.name,
            optionalParams = mapOf(
                "permission_type" to type,
                "status" to status
            ),
            code = null
        )
    }

    /**
     * Logs the overall outcome with code 200 for success and 391 for failure.
     */
    private fun reportMandatoryResult(success: Boolean) {
        val jsonObject = JsonObject()

        if (success) {
            jsonObject.addProperty("code", "200")
            jsonObject.addProperty("message", "Mandatory permissions granted")
            logEvent(jsonObject, "Mandatory permissions granted")
        } else {
            jsonObject.addProperty("code", "391")
            jsonObject.addProperty("message", "Mandatory permissions missing")
            logEvent(jsonObject, "Mandatory permissions missing")
        }
    }

    /**
     * Every event here is logged as Info, Low severity and Initiated status; the outcome is
     * carried only in the JSON details and the description.
     */
    private fun logEvent(jsonObject: JsonObject, description: String) {
        EventLogUtil.logEvent(
            context = fragment.requireContext(),
            type = "SecurityAndPermissionEvent",
            eventDescription = description,
            appId = TridentitySDK.getInstance().configParams.clientId,
            logId = TridentitySDK.getInstance().configParams.uid,
            eventType = EventType.Info.name,
            severity = Severity.Low.name,
            code = null,
            details = jsonObject.toString(),
            eventStatus = Status.Initiated.name,
        )
    }

}
