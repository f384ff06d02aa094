/*
 * Runs as a transparent screen that asks the user for runtime permissions and hands the outcome
 * back to TridentitySDK. onCreate registers the result launchers, logs a missing-permissions
 * event, then picks one path from the intent's boolean extras: a phone-state request, a
 * notification request, a batch request for missing mandatory permissions, or, by default, the
 * SEND_SMS path that leads into SIM binding. Each launcher's callback passes its answer to an
 * on...Result method. That method logs a SecurityAndPermissionEvent through logSecurityEvent,
 * finishes the activity, and either continues the SDK flow or reports error 391.
 * lastRequestedPermission is the shared state that tells onPermissionResult which permission a
 * single-permission answer belongs to.
 */
package com.elvevio.tridentity.sdk.utils

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.WindowManager
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.gson.JsonObject
import com.elvevio.tridentity.sdk.R
import com.elvevio.tridentity.sdk.SdkConfigHolder
import com.elvevio.tridentity.sdk.TridentitySDK
import com.elvevio.tridentity_headless.di.BaseCallback
import com.elvevio.tridentity_headless.di.BiometricCallBack
import com.elvevio.tridentity_headless.util.EventType
import com.elvevio.tridentity_headless.util.PrefsUtil
import com.elvevio.tridentity_headless.util.Severity
import com.elvevio.tridentity_headless.util.Status

class NavigateToSettingsActivity : AppCompatActivity(), BaseCallback {
    private lateinit var permissionResultLauncher: ActivityResultLauncher<String>
    private lateinit var smsPermissionResultLauncher: ActivityResultLauncher<String>
    private lateinit var smsAppSettingsLauncher: ActivityResultLauncher<Intent>
    private lateinit var requestMultiplePermissions: ActivityResultLauncher<Array<String>>
    private lateinit var activity:NavigateToSettingsActivity
    /**
     * Filled only on the multiple-permissions path. onPermissionsResult reads it to decide
     * success, so it must be set before requestMultiplePermissions can deliver a result.
     */
    private lateinit var permissionsToRequest: ArrayList<String>
    /**
     * Rebuilt after every add in the loop, so after the loop it holds every missing permission in
     * mandatoryPermissions order.
     */
    private lateinit var permissionToRequestArray:Array<String>
    /**
     * Set just before permissionResultLauncher is launched. onPermissionResult switches on it to
     * choose the log codes, and a value matching no case falls to the generic permissions log.
     */
    private var lastRequestedPermission: String? = null
    private val logTag = "NavigateToSettingsActivity"

    /**
     * Only the multiple-permissions path checks these. Their order here is the order in which they
     * are requested.
     */
    private val mandatoryPermissions = arrayOf(

        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.SEND_SMS,
        Manifest.permission.POST_NOTIFICATIONS
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so that the transparent style is in place when
        // the window is created.
        setTheme(R.style.TransparentMaterialTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_navigate_to_settings)
        activity=this@NavigateToSettingsActivity
        PrefsUtil(this)
        window.blockScreenshots()
        // Initialize the launchers
        this.registerPermissionLauncher()
        this.registerSettingsLaunchers()
        this.registerMultiplePermissionsLauncher()
        // Sends a "Mandatory permissions missing" event with code 391 on every creation, whichever
        // branch follows.
        this.logPermissionsStatus(false)

        val biometricResultLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            onBiometricResult(this,result)
        }

        val settingsResultLauncher = activity.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            onSettingsResult(this,result)
        }

        // Check which permission to request
        val phoneState = intent.getBooleanExtra("PHONE_STATE", false)
        val isNotificationState = intent.getBooleanExtra("Notification", false)
        val isMultiplePermissions = intent.getBooleanExtra("Permissions", false)
        when {
            phoneState ->  {
                // Launch Phone State permission request
                lastRequestedPermission = Manifest.permission.READ_PHONE_STATE
                permissionResultLauncher.launch(Manifest.permission.READ_PHONE_STATE)
            }
            isNotificationState -> {
                // For this fixed client id the notification request is skipped and the SDK goes
                // straight to configCheck. The return keeps the rest of onCreate from running
                // after finish.
                if (TridentitySDK.getInstance().configParams.clientId == "TDY_EXAMPLE_MER_001") {
                    finish()
                    TridentitySDK.getInstance().configCheck()
                    return
                }
                // Launch Notification permission request
                lastRequestedPermission = Manifest.permission.POST_NOTIFICATIONS
                // The missing-notification event (code 163) is logged before the prompt is shown.
                // onPermissionResult logs the user's actual answer afterwards.
                val map = JsonObject()
                map.addProperty("code", "163")

                map.addProperty(
                    "message",
                    "Mandatory permission Notification missing"
                )
                logSecurityEvent(map, "Mandatory permission Notification missing")
                lastRequestedPermission = Manifest.permission.POST_NOTIFICATIONS
                permissionResultLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
            isMultiplePermissions -> {
                val clientId = TridentitySDK.getInstance().configParams.clientId
                permissionsToRequest = arrayListOf()
                // Collects only the mandatory permissions not yet granted, and leaves out
                // POST_NOTIFICATIONS for the fixed client id. For example, with READ_PHONE_STATE
                // granted and the other two denied for another client, the array is [SEND_SMS,
                // POST_NOTIFICATIONS].
                for (permission in mandatoryPermissions) {
                    if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED){
                        if (clientId == "TDY_EXAMPLE_MER_001" && permission == Manifest.permission.POST_NOTIFICATIONS) {
                            continue  // Skip notification permission
                        }
                        permissionsToRequest.add(permission) // Add missing permissions
                        permissionToRequestArray=permissionsToRequest.toTypedArray()
                    }

                }

                // If any permissions are missing, request them
                if (permissionsToRequest.isNotEmpty()) {
                    requestMultiplePermissions.launch(permissionToRequestArray)
                }
                else {
                    // Permissions already granted, proceed to registration
                    TridentitySDK.getInstance().onPermissionGranted()
                    finish()
                }
            }

            else -> {
                // Default path: if SEND_SMS is already granted, SIM binding starts right away.
                // Otherwise SEND_SMS is requested through smsPermissionResultLauncher, whose
                // answer goes to onSmsPermissionResult rather than onPermissionResult.
                lastRequestedPermission = Manifest.permission.READ_SMS
                // Check if the SMS permission is already granted
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS)
                    == PackageManager.PERMISSION_GRANTED
                ) {
                    logSmsPermissionStatus(true)
                    // Permission already granted, proceed with SIM binding
                    startSimBindingFlow()
                } else {
                    logSmsPermissionStatus(false)
                    // Permission not granted, request it
                    smsPermissionResultLauncher.launch(Manifest.permission.SEND_SMS)
                }
            }
        }
    }

    override fun onResume() {
        setVisible(true)
        super.onResume()
    }

    /**
     * FLAG_SECURE is cleared from this window only when configParams.blockSSandSM is true.
     * Otherwise the window flags are left unchanged.
     */
    override fun onDestroy() {
        window?.let {
            if(TridentitySDK.getInstance().configParams.blockSSandSM){
            it.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)}
        }
        super.onDestroy()
    }

    private fun registerMultiplePermissionsLauncher() {
        // The result map has one entry per requested permission, and it is handed to
        // onPermissionsResult together with this activity.
        requestMultiplePermissions=this.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()
        ) { permissions ->
            onPermissionsResult(this,permissions)
        }
    }

    private fun registerPermissionLauncher(){
        // Shared by the phone-state and notification requests. onPermissionResult tells them apart
        // through lastRequestedPermission.
        permissionResultLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted ->
            onPermissionResult(this, isGranted)
        }
    }

    fun registerSettingsLaunchers() {
        // Handles the return from the app details screen. Since that screen gives no permission
        // answer, onSmsSettingsResult re-checks SEND_SMS itself.
        smsAppSettingsLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            onSmsSettingsResult(this,result)
        }

        // Receives the user's answer to the SEND_SMS request.
        smsPermissionResultLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { granted ->
            onSmsPermissionResult(this,granted)
        }
    }

    private fun startSimBindingFlow() {
        // The !! throws if enableBiometricWithSIMBindingFlow is null. If it is false, the activity
        // finishes and customUI starts with the configured registrationTimeout. If it is true, the
        // biometric flow starts from this activity, and its callback goes to onSimBindingComplete.
        if (!SdkConfigHolder.config.enableBiometricWithSIMBindingFlow!!) {
            finish()
            TridentitySDK.getInstance().customUI(
                TridentitySDK.getInstance().configParams
                    .registrationTimeout)
        } else {
            // Start SIM binding flow
            SimBindingHelper.getInstance().startBiometricFlow(
                activity, 0L, object : BiometricCallBack { override fun postBiometric(success: Boolean, numberOfTries: Long, sessionId: String, opNumber: String) {
                    onSimBindingComplete(this@NavigateToSettingsActivity,success, numberOfTries, sessionId, opNumber)
                } }, false
            )
        }
    }

    /**
     * Only the missing case (code 164) is sent to logSecurityEvent. Passing true builds the
     * granted map but makes no log call.
     */
    private fun logSmsPermissionStatus(isGranted: Boolean) {
        val map = JsonObject()
        if (isGranted) {
            map.addProperty("code", "200")
            map.addProperty("message", "Mandatory permission SMS granted")
        } else {
            map.addProperty("code", "164")
            map.addProperty("message", "Mandatory permission SMS missing")
            logSecurityEvent(map, "Mandatory permission SMS missing")
        }
    }

    /**
     * Records the batch outcome: code 200 when everything was granted, 391 otherwise.
     */
    private fun logPermissionsStatus(isGranted: Boolean) {
        val map = JsonObject()
        if (isGranted) {
            map.addProperty("code", "200")
            map.addProperty("message", "Mandatory permissions granted")
            logSecurityEvent(map, "Mandatory permissions granted")

        } else {
            map.addProperty("code", "391")
            map.addProperty("message", "Mandatory permissions missing")
            logSecurityEvent(map, "Mandatory permissions missing")
        }
    }

    /**
     * Turns the map's "code" into errorCode. "200" or a missing code gives null, a numeric code
     * such as "164" gives 164, and non-numeric text gives null through toIntOrNull. The whole map,
     * serialised as JSON, is sent as analyticsId, while severity, event type and status are always
     * Low, Info and Initiated.
     */
    private fun logSecurityEvent(
        map: JsonObject,
        message: String
    ) {
        val code = map["code"]?.asString
        val statusCode = when (code) {
            "200",
            null -> null
            else -> code.toIntOrNull()
        }

        AnalyticsLogger.logEvent(
            this,
            module = "SecurityAndPermissionEvent",
            event = message,
            apiKey = TridentitySDK.getInstance().configParams.clientId,
            uid = TridentitySDK.getInstance().configParams.uid,
            analyticsId = map.toString(),
            timestamp = null,
            severity = Severity.Low.name,
            eventType = EventType.Info.name,
            status = Status.Initiated.name,
            errorCode = statusCode
        )
    }


    /**
     * Decides from BiometricUtil().isBiometricIntact alone; the ActivityResult is not inspected.
     * If intact, it logs code 200 and calls mRegisterUser. Otherwise it logs code 165 and ends
     * without a registration call.
     */
    fun onBiometricResult(activity: NavigateToSettingsActivity, result: ActivityResult) {
        if (BiometricUtil().isBiometricIntact(activity)) {
            val map = JsonObject()
            map.addProperty("code", "200")
            map.addProperty("message", "Mandatory permission BIOMETRIC granted")
            activity.logSecurityEvent(map, "Mandatory permission BIOMETRIC granted")
            TridentitySDK.getInstance().mRegisterUser()
            activity.finish()

        } else {
            val map = JsonObject()
            map.addProperty("code", "165")
            map.addProperty("message", "Mandatory permission BIOMETRIC missing")

            activity.logSecurityEvent(map, "Mandatory permission BIOMETRIC missing")
            activity.finish()

        }
        activity.finish()
    }

    // Handles the settings result: once automatic time is on, shows the biometric prompt
    private fun onSettingsResult(activity: NavigateToSettingsActivity, result: ActivityResult) {
        val autoTime = Settings.Global.getInt(activity.activity.contentResolver, Settings.Global.AUTO_TIME)
        // If automatic time is still off, the activity stays open and no SDK call is made.
        if (autoTime == 1) {
            activity.finish()
            TridentitySDK.getInstance().callBiometricPrompt(0,false)
        }
    }

    // Handles the return from the app settings screen opened for the SMS permission
    private fun onSmsSettingsResult(activity: NavigateToSettingsActivity, result: ActivityResult) {
        // The settings screen returns no grant result, so SEND_SMS is checked again here. If it is
        // granted, SIM binding starts; if not, the activity finishes and
        // registrationStatusCallback gets error 391.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.SEND_SMS)
            == PackageManager.PERMISSION_GRANTED
        ) {
            activity.startSimBindingFlow()
        } else {
            activity.finish()
            val callback = TridentitySDK.getInstance()
                .registrationStatusCallback
            // Integer.parseInt("391") yields the int 391, the same error code used by every denial
            // path in this class.
            callback?.onError(Integer.parseInt("391"), "Required permissions not granted. Please allow access in settings and try again.")
        }
    }

    // Handles the SMS permission result
    private fun onSmsPermissionResult(activity: NavigateToSettingsActivity, isGranted: Boolean) {
        activity.logSmsPermissionStatus(isGranted)
        if (isGranted) {
            activity.startSimBindingFlow()
        } else {
            // After a denial, shouldShowRequestPermissionRationale returns false once the system
            // will no longer show the prompt. In that case the app details settings are opened,
            // and the outcome is handled in onSmsSettingsResult.
            if (!activity.shouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS)) {
                try {
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        data = Uri.fromParts("package", activity.packageName, null)
                    }
                    activity.smsAppSettingsLauncher.launch(intent)
                } catch (e: Exception) {
                    activity.finish()
                    val callback = TridentitySDK.getInstance()
                        .registrationStatusCallback
                    callback?.onError(Integer.parseInt("391"), "Required permissions not granted. Please allow access in settings and try again.")
                }
            } else {
                activity.finish()
                val callback = TridentitySDK.getInstance()
                    .registrationStatusCallback
                callback?.onError(Integer.parseInt("391"), "Required permissions not granted. Please allow access in settings and try again.")
            }
        }
    }

    /**
     * The activity always closes. Only success decides whether customUI runs, and a failed binding
     * makes no SDK call here.
     */
    private fun onSimBindingComplete(activity: NavigateToSettingsActivity, success: Boolean, numberOfTries: Long, sessionId: String, opNumber: String) {
        activity.finish()
        if (success) {
            TridentitySDK.getInstance().customUI()
        }
    }

    private fun onPermissionsResult(activity: NavigateToSettingsActivity, permissions: Map<String, Boolean>) {
        permissions.entries.forEach {
            activity.logTag
            it.key
        }

        // Check if all requested permissions are granted
        val allGranted = activity.permissionsToRequest.all {
            permissions[it] == true
        }

        activity.logPermissionsStatus(allGranted)
        if (allGranted) {
            TridentitySDK.getInstance().onPermissionGranted()
        } else {
            TridentitySDK.getInstance().registrationStatusCallback?.onError(
                Integer.parseInt("391"),
                "Required permissions not granted. Please allow access in settings and try again."
            )
        }
        // Runs on both outcomes, so the activity never stays open after a batch answer.
        activity.finish()
    }


    private fun onPermissionResult(activity: NavigateToSettingsActivity, isGranted: Boolean) {
        // Chooses the log codes by the permission last asked for. READ_PHONE_STATE uses 200 or
        // 161, POST_NOTIFICATIONS uses 200 or 163, READ_SMS goes to the SMS logger, and anything
        // else goes to the generic 200 or 391 log.
        when (activity.lastRequestedPermission) {
            Manifest.permission.READ_SMS -> {
                activity.logSmsPermissionStatus(isGranted)
            }
            Manifest.permission.READ_PHONE_STATE -> {
                val map = JsonObject()
                if (isGranted){
                    map.addProperty("code", "200")
                    map.addProperty("message", "Mandatory permissions READ_PHONE_STATE granted")
                    logSecurityEvent(map, "Mandatory permissions READ_PHONE_STATE granted")
                } else {
                    map.addProperty("code", "161")
                    map.addProperty("message", "Mandatory permissions READ_PHONE_STATE missing")
                    logSecurityEvent(map, "Mandatory permissions READ_PHONE_STATE missing")
                }
            }
            Manifest.permission.POST_NOTIFICATIONS -> {
                val map = JsonObject()
                if (isGranted){
                    map.addProperty("code", "200")
                    map.addProperty("message", "Mandatory permission Notification granted")
                    logSecurityEvent(map, "Mandatory permission Notification granted")
                }
                else {
                    map.addProperty("code", "163")
                    map.addProperty("message", "Mandatory permission Notification missing")
                    logSecurityEvent(map, "Mandatory permission Notification missing")
                }
            }
            else -> {
                activity.logPermissionsStatus(isGranted)
            }
        }

        // A single-permission answer continues with configCheck when granted. When denied it
        // reports 391 through configStatusCallback, unlike the SMS and batch paths, which use
        // registrationStatusCallback.
        if (isGranted) {
            finish()
            TridentitySDK.getInstance().configCheck()
        } else {
            finish()
            TridentitySDK.getInstance().configStatusCallback?.onError(Integer.parseInt("391"),
                "Required permissions not granted. Please allow access in settings and try again."
            )
        }
    }
}
