/*
 * Provides the UI-level SDK object that sits in front of HeadlessTridentitySDK. It validates
 * merchant JSON parameters, shows permission and SIM-binding bottom sheets, and runs biometric
 * prompts before handing registration, status checks, deregistration and transactions to the
 * headless singleton. Each entry method stores the activity, context, callback and parsed Config
 * in fields, and later steps, bottom-sheet lambdas and helper callback classes read those fields
 * back. Registration runs initiateRegistration, the permission checks, onPermissionGranted,
 * initializeRegistration, mRegisterUser, checkSmsPermission and customUI in that order, and any
 * step can stop the flow with an error code on the stored callback. Transactions run
 * processTransaction, validateAndProcessTransaction, an optional auto date/time sheet,
 * callBiometricPrompt and processTransactionWithHeadless. configSdk must run first because it
 * fills configParams and jsonObject, which later checks and event logs read.
 */
package com.elvevio.tridentity.sdk

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.elvevio.tridentity.sdk.theme.ThemeConfig
import com.elvevio.tridentity.sdk.ui.activity.register.RegisterViewModel
import com.elvevio.tridentity.sdk.ui.dialogs.CustomBottomSheet
import com.elvevio.tridentity.sdk.ui.dialogs.OpenSettingsBottomSheet
import com.elvevio.tridentity.sdk.utils.ConsentPermissionHostFragment
import com.elvevio.tridentity.sdk.utils.NavigateToSettingsActivity
import com.elvevio.tridentity.sdk.utils.SimBindingTimerTask
import com.elvevio.tridentity.sdk.utils.SimBindingHelper
import com.elvevio.tridentity.sdk.utils.DialogUtils
import com.elvevio.tridentity.sdk.utils.SdkHelper
import com.elvevio.tridentity.sdk.utils.ElvevioUtils
import com.elvevio.tridentity.sdk.utils.BiometricUtil
import com.elvevio.tridentity.sdk.utils.EventLogUtil
import com.elvevio.tridentity.sdk.utils.ProgressIndicator
import com.elvevio.tridentity.sdk.di.ResponseCallback
import com.elvevio.tridentity.sdk.di.ViewModelFactory
import com.elvevio.tridentity.sdk.di.TridentSDKApi
import com.elvevio.tridentity_headless.HeadlessTridentitySDK
import com.elvevio.tridentity_headless.di.BaseCallback
import com.elvevio.tridentity_headless.di.BiometricCallBack
import com.elvevio.tridentity_headless.di.ConfigStatusCallback
import com.elvevio.tridentity_headless.di.DeregCallback
import com.elvevio.tridentity_headless.di.FCMRegistrationCallback
import com.elvevio.tridentity_headless.di.FetchFeaturesCallBack
import com.elvevio.tridentity_headless.di.OfflineTransactionCallback
import com.elvevio.tridentity_headless.di.RegistrationStatusCallBack
import com.elvevio.tridentity_headless.di.SimInfoCallBack
import com.elvevio.tridentity_headless.di.TransactionHistoryCallback
import com.elvevio.tridentity_headless.di.UpdateTransactionCallback
import com.elvevio.tridentity_headless.di.ValidateTokenCallback
import com.elvevio.tridentity_headless.model.CallbackResponse
import com.elvevio.tridentity_headless.model.Config
import com.elvevio.tridentity_headless.model.FeatureConfig
import com.elvevio.tridentity_headless.model.Features
import com.elvevio.tridentity_headless.util.CustomerPreferenceManager
import com.elvevio.tridentity_headless.util.EventType
import com.elvevio.tridentity_headless.util.IPreferenceHelper
import com.elvevio.tridentity_headless.util.LoggingUtils
import com.elvevio.tridentity_headless.util.PrefsUtil
import com.elvevio.tridentity_headless.util.Severity
import com.elvevio.tridentity_headless.util.Status
import com.elvevio.tridentity_headless.util.TRIDENTITY_SECRET_HASH
import java.nio.charset.Charset
import java.security.KeyStore
import java.util.Timer
import java.util.UUID
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject

/**
 * Holds mutable per-flow state in lateinit fields, so the methods that read activity, context,
 * preferenceHelper, jsonObject or jsonObjectTxn throw UninitializedPropertyAccessException if the
 * entry method that sets them has not run. The class is also its own FetchFeaturesCallBack:
 * configSdk registers this, so onSuccess and onError below receive the features fetch result. As a
 * DefaultLifecycleObserver it builds view models in onCreate and tears down sheets and SMS
 * receivers in onStop.
 */
open class BaseTridentSDK(private val
                          dispatcher: CoroutineDispatcher =
                              Dispatchers.IO, private val
                          dispatcherMain: CoroutineDispatcher =
                              Dispatchers.Main) : TridentSDKApi,
    DefaultLifecycleObserver, FetchFeaturesCallBack {

    /**
     * The companion's holder hands out the TridentitySDK singleton, so BaseTridentSDK.getInstance()
     * and TridentitySDK.getInstance() reach the same object. The flags here live in
     * the companion, so they are shared across calls rather than reset with each flow.
     */
    companion object : SingletonHolder<BaseTridentSDK>({ TridentitySDK.getInstance() }) {
        private const val AUTO_DEREG_CONFIG_TAG = "SDK_FP_AUTO_DEREG_CONFIG"
        var isFromTxn: Boolean = false
        /**
         * Set to true only by the four-argument processTransaction overload, and passed to the
         * headless processTransaction call; processTransactionWithHeadless sets it back to false
         * once it has been read.
         */
        private var useCheckAndProcessStatusForPendingTxn = false

        // Transaction status captured when a transaction is processed directly
        private var processTxnFallbackStatus: String = ""
        @Volatile private var autoDeregForMissingConfigUidTriggered: Boolean = false
        @Volatile private var autoDeregForMissingConfigUidInFlight: Boolean = false
    }

    val TAG = BaseTridentSDK::class.java.simpleName
    lateinit var context: Context
    lateinit var activity: AppCompatActivity
    // Latest resumed host, kept by the ActivityTracker that configSdk registers
    internal var lastResumedHostActivity: AppCompatActivity? = null
    private val activityTracker = ActivityTracker(this)
    // Direct-process flag kept while the auto date/time settings sheet is shown
    private var autoTimeDirectProcessAndUpdateTxn = false

    /**
     * Gson copy of the current transaction parameters. processTransaction sets it,
     * validateAndProcessTransaction refreshes it after adding acsTxnId and uid, and the public
     * callBiometricPrompt overload and handleAutoTimeResult read it back. handleAutoTimeResult
     * checks isInitialized before reading it.
     */
    lateinit var jsonObjectTxn: JsonObject

    /**
     * Public; set by registration to the host that started it (CustomLoaderActivity), while the
     * registration and transaction flows report through the typed callbacks below.
     */
    var responseCallBack: ResponseCallback? = null
    internal var registrationStatusCallback: RegistrationStatusCallBack? = null
    internal var fcmRegistrationCallback: FCMRegistrationCallback? = null
    internal var deregisterCallBack: DeregCallback? = null
    private var offlineTransactionCallback: OfflineTransactionCallback? = null
    private var transactionHistoryCallback: TransactionHistoryCallback? = null
    internal var updateTransactionCallback: UpdateTransactionCallback? = null
    private var fetchFeaturesCallBack: FetchFeaturesCallBack? = null
    private var validateTokenCallback: ValidateTokenCallback? = null
    internal var configStatusCallback: ConfigStatusCallback? = null
    private var timeSettingsResultLauncher: ActivityResultLauncher<Intent>? = null
    internal lateinit var myClassInterface: SdkComponent
    private var theme: Int? = null

    /**
     * lateinit with no assignment in this class, so it must be set from outside before anything
     * reads it.
     */
    lateinit var progress: ProgressIndicator
    /**
     * Loader for the transaction biometric step. It is always dismissed and nulled before the
     * auto-time settings sheet or a biometric-disabled error is shown, so two bottom sheets never
     * overlap.
     */
    private var txnBiometricProgress: ProgressIndicator? = null
    /**
     * Starts as an empty Config and is replaced in configSdk with the Gson parse of the merchant
     * JSON. Client id, uid, customer id and timeouts for validation and event logs all come from
     * here.
     */
    internal var configParams = Config()
    /**
     * Extracted from the config JSON in configSdk and written back into that JSON under
     * "eventLogsParams" before the JSON is parsed into Config.
     */
    private var eventLogsParams: Map<String, Any> = emptyMap()
    lateinit var mViewModel: SdkViewModel
    lateinit var mRegisterViewModel: RegisterViewModel
    lateinit var preferenceHelper: IPreferenceHelper
    lateinit var fm: FragmentManager
    lateinit var jsonObject: JSONObject
    lateinit var jsonObjectInitiateReg: JSONObject
    lateinit var observer: Observer<Features>
    var keyStore: KeyStore? = null
    var cipher: Cipher? = null
    // Last registration error
    private var errorCode: Int = 0
    /**
     * Written with errorCode only when no active SIM is found in initializeRegistration, where
     * both are passed straight to registrationStatusCallback.
     */
    private var errorMessage: String = ""
    
    // Custom Bottom Sheet for permissions
    private var customBottomSheet: CustomBottomSheet? = null

    /**
     * The accessor pairs below read and write the callback, theme and config fields directly with
     * no checks. A setter called mid-flow replaces the target of every later report for that flow.
     */
    fun getRegistrationStatusCallback(): RegistrationStatusCallBack? {
        return registrationStatusCallback
    }

    fun setRegistrationStatusCallback(registrationStatusCallback: RegistrationStatusCallBack?) {
        this.registrationStatusCallback = registrationStatusCallback
    }

    fun getFcmRegistrationCallback(): FCMRegistrationCallback? {
        return fcmRegistrationCallback
    }

    fun setFcmRegistrationCallback(fcmRegistrationCallback: FCMRegistrationCallback?) {
        this.fcmRegistrationCallback = fcmRegistrationCallback
    }

    fun getDeregisterCallBack(): DeregCallback? {
        return deregisterCallBack
    }

    fun setDeregisterCallBack(deregisterCallBack: DeregCallback?) {
        this.deregisterCallBack = deregisterCallBack
    }

    fun getOfflineTransactionCallback(): OfflineTransactionCallback? {
        return offlineTransactionCallback
    }

    fun setOfflineTransactionCallback(offlineTransactionCallback: OfflineTransactionCallback?) {
        this.offlineTransactionCallback = offlineTransactionCallback
    }

    fun getTransactionHistoryCallback(): TransactionHistoryCallback? {
        return transactionHistoryCallback
    }

    fun setTransactionHistoryCallback(transactionHistoryCallback: TransactionHistoryCallback?) {
        this.transactionHistoryCallback = transactionHistoryCallback
    }

    fun getUpdateTransactionCallback(): UpdateTransactionCallback? {
        return updateTransactionCallback
    }

    fun setUpdateTransactionCallback(updateTransactionCallback: UpdateTransactionCallback?) {
        this.updateTransactionCallback = updateTransactionCallback
    }

    fun getFetchFeaturesCallBack(): FetchFeaturesCallBack? {
        return fetchFeaturesCallBack
    }

    fun setFetchFeaturesCallBack(fetchFeaturesCallBack: FetchFeaturesCallBack?) {
        this.fetchFeaturesCallBack = fetchFeaturesCallBack
    }

    fun getValidateTokenCallback(): ValidateTokenCallback? {
        return validateTokenCallback
    }

    fun setValidateTokenCallback(validateTokenCallback: ValidateTokenCallback?) {
        this.validateTokenCallback = validateTokenCallback
    }

    fun getConfigStatusCallback(): ConfigStatusCallback? {
        return configStatusCallback
    }

    fun setConfigStatusCallback(configStatusCallback: ConfigStatusCallback?) {
        this.configStatusCallback = configStatusCallback
    }

    fun getTheme(): Int? {
        return theme
    }

    fun setTheme(theme: Int?) {
        this.theme = theme
    }

    fun getConfigParams(): Config {
        return configParams
    }

    fun setConfigParams(configParams: Config) {
        this.configParams = configParams
    }

    /**
     * Removes "code" and "status" from the given object in place and returns the same instance, so
     * the caller's object is changed too. For example {"code":"200","status":"SUCCESS","data":{}}
     * becomes {"data":{}}. A key that is absent is simply skipped.
     */
    fun responseToClient(json: JSONObject): JSONObject {

        if (json.has("code")) {
            json.remove("code")
        }
        if (json.has("status")) {
            json.remove("status")

        }
        json.toString()
        return json

    }

    /**
     * Validates the merchant config in a fixed order: txnId (logged only), bankId, uid, then
     * customerId when bindingType is set. The first failure reports code 308 and returns. When
     * messageType is "02" and the uid is not known on this device, it deregisters all customers
     * before going on. Otherwise it goes straight to proceedWithConfigSetup, which either asks for
     * phone-state consent or runs configCheck.
     */
    open fun configSdk(
        context: Activity,
        jsonObject: JSONObject,
        configStatusCallback: ConfigStatusCallback
    ) {
        this.context = context
        // Taken off first, so calling configSdk again keeps one tracker rather than adding another
        context.application.unregisterActivityLifecycleCallbacks(activityTracker)
        context.application.registerActivityLifecycleCallbacks(activityTracker)

        this.fetchFeaturesCallBack = this
        this.configStatusCallback = configStatusCallback

        this.jsonObject = jsonObject

        // Fetch event logs params
        eventLogsParams = LoggingUtils.fetchEventLogsParams(jsonObject)

        // Add eventLogsParams to config JSON
        jsonObject.put(
            "eventLogsParams", JSONObject(eventLogsParams)
        )


        preferenceHelper = PrefsUtil(this.context)
        myClassInterface = DefaultSdkComponent()

        // The parse runs after "eventLogsParams" is added, so that field is part of the JSON that
        // Gson reads. configParams is replaced before any validation, so a config that later fails
        // the checks still becomes the current one.
        val newConfig = Gson().fromJson(
            jsonObject.toString(), Config::class.java
        )
        
        configParams = newConfig
        val txnId = configParams.getTxnId() ?: ""

        this.context = context
        preferenceHelper = PrefsUtil(context)

        // An empty txnId is only logged; configuration continues. A non-empty txnId is saved to
        // preferences before bankId and uid are validated, so it persists even when a later check
        // rejects the config.
        if (txnId.isEmpty()) {
            EventLogUtil.logEvent(
                context,
                "SetTransactionId",
                "api_failed",
                configParams.getClientId(),
                configParams.getUid(),
                "Empty transaction ID",
                severity = Severity.High.name,
                eventType = EventType.Info.name,
                eventStatus = Status.Failure.name
            )
        } else {
            preferenceHelper.setTxnId(txnId)
            EventLogUtil.logEvent(
                context,
                "SetTransactionId", "api_success",
                configParams.getClientId(),
                configParams.getUid(),
                "Transaction ID set: $txnId",
                severity = Severity.Low.name,
                eventType = EventType.Info.name,
                eventStatus = Status.Success.name
            )
        }
        // Validation logic for multi-bank support
        val bankId = jsonObject.optString("bankId")

        // optString returns an empty string for a missing key, so both an absent bankId and ""
        // fail here and report code 308 through handleInvalidDetails.
        if (bankId.isNullOrEmpty()) {
            handleInvalidDetails(
                "Invalid parameters provided. Please check your input and try again.",
                configStatusCallback,
                reason = "Missing or empty BANK_ID in multi-bank config"
            )
            return
        }

        val uid = jsonObject.optString("uid")

        if (uid.isNullOrEmpty()) {
            handleInvalidDetails(
                "Invalid parameters provided. Please check your input and try again.",
                configStatusCallback,
                reason = "Missing or empty UID in multi-bank config"
            )
            return
        }

        // Validate customerId only if bindingType is provided
        val bindingType = jsonObject.optString("bindingType")
        val customerId = jsonObject.optString("customerId")
        // customerId is required only when bindingType is present. For example, bindingType "X"
        // with no customerId fails with 308, while no bindingType and no customerId passes.
        if (bindingType.isNotEmpty() && customerId.isEmpty()) {
            handleInvalidDetails(
                "Invalid parameters provided. Please check your input and try again.",
                configStatusCallback,
                reason = "Missing CUSTOMER_ID when BINDING_TYPE is provided"
            )
            return
        }

        val headlessSdk = HeadlessTridentitySDK.getInstance()
        val configUid = jsonObject.optString("uid")
        val messageType = jsonObject.optString("messageType")
        val customerPreferenceManager = CustomerPreferenceManager(context)
        // The customer data read here decides the branch below: no stored customer, or a stored
        // set that does not validate configUid, counts as an unknown uid.
        val customerData = customerPreferenceManager.getCustomerData()

        // Self-provisioning with a UID unknown on this device: deregister all customers first
        if (messageType == "02" && configUid.isNotBlank()
            && (customerData == null || !customerPreferenceManager.validateCardId(configUid))
        ) {
            // Save config params first so the headless SDK can deregister
            headlessSdk.setConfigParams(configParams)

            // Stores the client id as the API key, falling back to the raw "clientId" string when
            // Config has none. Together with setConfigParams just above, this gives the headless
            // deregistration the identity it needs before it runs.
            preferenceHelper.setApiKey(
                configParams.getClientId() ?: jsonObject.optString("clientId")
            )

            val existingDeviceID = preferenceHelper.getDeviceID()
            // A blank device id, or the literal text "null", is replaced with a random UUID. An
            // existing real id is kept, so the device id does not change between runs.
            if (existingDeviceID.isNullOrBlank() || existingDeviceID == "null") {
                // Generate new UUID for deviceID
                val newDeviceID = UUID.randomUUID().toString()
                preferenceHelper.setDeviceID(newDeviceID)
            }

            // Returns without calling proceedWithConfigSetup. The configuration goes on only when
            // DeregistrationCallback calls back into this object.
            headlessSdk.deregisterForDifferentDevice(context, DeregistrationCallback(this, context))
            return
        }

        // Reached only when no auto-deregistration is needed.
        proceedWithConfigSetup(context)
    }

    /**
     * Needs jsonObject from configSdk. The whole config JSON goes to the headless configSdk, and
     * ConfigCallbackHandler receives the result with a reference to this object; it also fetches
     * the features, which come back to this object.
     */
    fun configCheck() {

        HeadlessTridentitySDK.getInstance().configSdk(
            context,
            toJsonObject(jsonObject), ConfigCallbackHandler(this)
        )
    }

    // Checks if POST_NOTIFICATIONS permission is granted
    fun isNotificationPermissionGranted(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Notify merchant about registration progress steps
     */
    fun notifyRegistrationProgress(message: String) {
        // Returns quietly when no registration callback is set. Otherwise it sends a JSON string
        // such as {"requestType":"registration","message":"sim_validation_passed"}; a failure
        // while building or sending it is swallowed.
        val callback = registrationStatusCallback ?: return
        try {
            // Structured JSON with both "requestType" and "message"
            val responseJson = JSONObject()
            responseJson.put("requestType", "registration")
            responseJson.put("message", message)
            callback.onRegistrationProgress(responseJson.toString())
        } catch (e: Exception) {
            e.message
        }
    }

    /**
     * Notify merchant about transaction progress steps
     */
    fun notifyTransactionProgress(message: String) {
        // Mirrors notifyRegistrationProgress for transactions, with requestType "transaction" and
        // the updateTransactionCallback.
        val callback = updateTransactionCallback ?: return
        try {
            // Structured JSON with both "requestType" and "message"
            val responseJson = JSONObject()
            responseJson.put("requestType", "transaction")
            responseJson.put("message", message)
            callback.onTransactionProgress(responseJson.toString())
        } catch (e: Exception) {
            e.message
        }
    }

    /**
     * The activity is cast to AppCompatActivity before the guard, so any other Activity throws
     * ClassCastException here. The flow continues only when the activity is neither destroyed nor
     * finishing and is at least RESUMED; otherwise the callback gets 376. On success it stores the
     * activity, callback and parameters, so the no-argument onPermissionGranted can resume the
     * flow later.
     */
    open fun initiateRegistration(
        activity: Activity,
        jsonObject: JSONObject,
        callback: RegistrationStatusCallBack?

    ) {

        // Guard: ensure activity is active and in resumed state before showing UI
        val act = activity as AppCompatActivity
        if (!act.isDestroyed && !act.isFinishing) {
            if (act.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                this.activity = act
                this.context = this.activity
                // onCreate builds the view models now; onStop closes the sheet and SMS receivers
                act.lifecycle.addObserver(this)
                this.registrationStatusCallback = callback

                this.preferenceHelper = PrefsUtil(activity)
                this.jsonObjectInitiateReg = jsonObject

                applyThemeConfig()

                // Dismiss existing sheet if any (clean start)
                dismissCustomBottomSheet()

                // Cleared before permissions are checked, and cleared again in
                // onPermissionGranted, so each registration attempt starts uninitialized.
                SdkFlags.isInitialized = false

                EventLogUtil.logEvent(
                    context,
                    "Registration",
                    "init_params",
                    configParams.getClientId(),
                    configParams.getUid(),
                    "params: ${jsonObject.toString()}",
                    severity = Severity.Low.name,
                    eventType = EventType.Info.name,
                    eventStatus = Status.Initiated.name
                )

                // The feature flag must be exactly true for the SDK to check permissions itself;
                // false or null hands permission handling to the host app and continues at once.
                if (SdkDefaults.featureConfig.requestPermissionFromSDK == true) {
                    // SDK requests permissions
                    checkAndRequestPermissions(Permissions.requiredPermissions, activity, jsonObject)
                } else {
                    // App handles permissions, proceed directly
                    onPermissionGranted(jsonObject, activity)
                }
                return
            }
        }
        // Reached when either guard fails.
        callback?.onError(376, "Activity is not in RESUMED state. Cannot show UI.")
    }

    /**
     * Continue registration with the parameters stored by initiateRegistration.
     */
    fun onPermissionGranted() {
        
        // Resumes with the parameters saved by initiateRegistration. If they were never saved, it
        // reports 391 instead. The context is cast to Activity, so a stored non-Activity context
        // throws here.
        if (this::jsonObjectInitiateReg.isInitialized && this::context.isInitialized) {
            onPermissionGranted(jsonObjectInitiateReg, context as Activity)
        } else {
            registrationStatusCallback?.onError(
                391,
                "Required permissions not granted. Please allow access in settings and try again."
            )

        }
    }
    
    /**
     * Handle permission granted - called by either developer or bottom sheet
     */
    fun onPermissionGranted(jsonObject: JSONObject, activity: Activity) {

        // Read before any deregistration below, so the event log records whether customers existed
        // when the call started.
        val hasAnyCustomer = CustomerPreferenceManager(activity).hasAnyCustomers()

        // A copy of the parameters, so masking the mobile number does not change the jsonObject
        // passed to initializeRegistration.
        val paramsWithoutCustomerId = JSONObject(jsonObject.toString())

        // Check biometric intactness before deregistration
        if (hasAnyCustomer && !BiometricUtil().isBiometricIntact(context)) {
            // When customers exist but the biometric set has changed, registration still continues
            // after this deregistration call.
            SdkHelper.deregister(context, registrationStatusCallback)
        }


        try {
            // Keeps characters 2 and 3 and the last four digits. For example "919876543210"
            // becomes "98****3210". A missing key makes get throw, and a number shorter than four
            // characters makes substring throw; both are caught and the copy is left unchanged.
            val mobileNumber = paramsWithoutCustomerId.get("mobileNumber")
                .toString()
            if (mobileNumber.isNotEmpty()) {
                val maskedNumber =
                    "${mobileNumber.substring(2, 4)}****${mobileNumber.takeLast(4)}"
                paramsWithoutCustomerId.put("mobileNumber", maskedNumber)
            }
        } catch (e: Exception) {
            e.toString()
        }

        EventLogUtil.logEvent(
            context,
            "HeadlessSDK_Initialization",
            "INVOKE_SDK_INIT",
            configParams.getClientId(),
            configParams.getUid(),
            "params: ${paramsWithoutCustomerId.toString()}, hasCustomer: ${hasAnyCustomer.toString()}",
            severity = Severity.Low.name,
            eventType = EventType.Info.name,
            eventStatus = Status.Initiated.name
        )

        // Any exception from initializeRegistration dismisses the sheet, reports 311 with the
        // exception message and logs two events.
        try {
            SdkFlags.isInitialized = false
            // With launchSDKActivity the SDK's own loader activity runs the rest of the flow
            if (SdkDefaults.featureConfig.launchSDKActivity == true) activity.startActivity(
                Intent(activity, CustomLoaderActivity::class.java).putExtra("config", jsonObject.toString())
            ) else initializeRegistration(activity, jsonObject)
        } catch (e: Exception) {
            dismissCustomBottomSheet()
            
            registrationStatusCallback?.onError(
                311, e.message.toString()
            )
            EventLogUtil.logEvent(
                context,
                "MerchantCallback_Error",
                "failed",
                configParams.getClientId(),
                configParams.getUid(),
                "Registration exception - CODE_311: ${e.message}",
                System.currentTimeMillis().toString(),
                severity = Severity.High.name,
                eventType = EventType.Error.name
            )

            EventLogUtil.logEvent(
                context,
                "Registration",
                "api_failed",
                configParams.getClientId(),
                configParams.getUid(),
                "${e.message}",
                severity = Severity.Low.name,
                eventType = EventType.Info.name,
                eventStatus = Status.Initiated.name
            )
        }
    }

    /**
     * Check and request required permissions
     */
    fun checkAndRequestPermissions(permissions: Array<String>, activity: Activity, jsonObject: JSONObject) {
        // Filters the requested array against the current grants. An empty result continues at
        // once. Otherwise the bottom sheet is shown, except for messageType "02", where nothing is
        // shown and no callback fires.
        val missingPermissions = permissions.filter { !hasPermission(it) }
        
        if (missingPermissions.isEmpty()) {
            // All permissions granted, proceed directly
            onPermissionGranted(jsonObject, activity)
        } else {
            // Show bottom sheet to request permissions only if messageType is not "02"
            val messageType = jsonObject.optString("messageType")
            // For messageType "02" no sheet is shown and no callback is invoked.
            if (messageType != "02") {
                requestPermissionsOrContinue(activity as AppCompatActivity)
            }
        }
    }

    /**
     * Runs a remote check with no auto-deregistration.
     */
    open fun checkRegistrationStatus(
        context: Context,
        jsonObject: JSONObject,
        responseCallback: RegistrationStatusCallBack
    ) {
        checkRegistrationStatus(
            context,
            jsonObject,
            false,
            false,
            responseCallback
        )
    }

    /**
     * Stores the callback in a field so that the catch block and later flows report to it. A local
     * check first merges the request into the headless config and, if the biometric set has
     * changed, either reports 300 or deregisters, based on canAutoDeregister. Every other path
     * goes to the headless checkRegistrationStatus through RegistrationStatusForwarder.
     */
    override fun checkRegistrationStatus(
        context: Context,
        jsonObject: JSONObject,
        isLocalCheck: Boolean,
        canAutoDeregister: Boolean,
        responseCallback: RegistrationStatusCallBack
    ) {
        registrationStatusCallback = responseCallback
        try {
            this.context = context
            preferenceHelper = PrefsUtil(context)
            
            EventLogUtil.logEvent(
                context,
                "IntactCheck",
                "init_params",
                configParams.getClientId(),
                configParams.getUid(),
                "params: ${jsonObject.toString()}",
                severity = Severity.Low.name,
                eventType = EventType.Info.name,
                eventStatus = Status.Initiated.name
            )
            // For a local check the request JSON must contain "customerId". For a remote check
            // configParams must have a non-empty customer id. A failure is logged twice and
            // returns 308.
            if (isCustomerIdMissing(jsonObject, isLocalCheck)) {
                val errorJson = JsonObject().apply {
                    addProperty("code", "308")
                    addProperty("reason", "Customer ID missing in fetchRegistrationStatus")
                }
                EventLogUtil.logEvent(
                    context,
                    "RegistrationStatusCheck",
                    "api_failed",
                    configParams.getClientId(),
                    configParams.getUid(),
                    errorJson.toString(),
                    severity = Severity.High.name,
                    eventType = EventType.Error.name,
                    eventStatus = Status.Failure.name,
                    code = 308
                )
                handleInvalidDetails(
                    "Invalid parameters provided. Please check your input and try again.",
                    responseCallback,
                    reason = "Customer ID missing in fetchRegistrationStatus"
                )
                return
            }
            if (isLocalCheck) {
                // Each key in the request overwrites the same key in the current headless config,
                // and other keys are kept. For example existing {"uid":"A","env":"x"} plus request
                // {"uid":"B"} gives {"uid":"B","env":"x"}. The merged Config is set back on the
                // headless SDK before its customer and biometric checks run.
                val currentConfig =
                    HeadlessTridentitySDK.getInstance().getConfigParams()
                val gson = Gson()
                val existingJson = gson.toJsonTree(currentConfig).asJsonObject
                val paramsJson = gson.fromJson(jsonObject.toString(), JsonObject::class.java)
                paramsJson.entrySet().forEach { entry ->
                    existingJson.add(entry.key, entry.value)
                }
                HeadlessTridentitySDK.getInstance()
                    .setConfigParams(gson.fromJson(existingJson, Config::class.java))
                // Only matters when at least one customer exists. A device with no customers skips
                // this and goes on to the headless check.
                if (HeadlessTridentitySDK.getInstance().hasAnyCustomer()
                    && !BiometricUtil().isBiometricIntact(context)
                ) {
                    val msg = "Fingerprint is disabled because your device\u2019s biometric settings have changed. Set it up again to make payments without OTP."
                    EventLogUtil.logEvent(
                        context,
                        "IntactCheck",
                        "local_failed_errorCode",
                        configParams.getClientId(),
                        configParams.getUid(),
                        msg,
                        severity = Severity.High.name,
                        eventType = EventType.Error.name,
                        eventStatus = Status.Failure.name,
                        code = 300
                    )
                    // When canAutoDeregister is true, the caller receives the deregistration
                    // result instead of error 300.
                    if (!canAutoDeregister) {
                        responseCallback.onError(
                            300, msg
                        )
                    } else {
                        SdkHelper.deregister(
                            context,
                            responseCallback
                        )
                    }
                    return
                }
            }
            // The JSON is converted with ElvevioUtils. The forwarder gets isLocalCheck,
            // the callback, this object and the context, so it can relay or post-process the
            // headless result.
            HeadlessTridentitySDK.getInstance().checkRegistrationStatus(
                context,
                ElvevioUtils.convertToGson(jsonObject),
                isLocalCheck,
                RegistrationStatusForwarder(isLocalCheck, responseCallback, this, context)
            )
        } catch (ex: Exception) {
            
            // Reports through the field, which was set on the first line of this method, so it
            // matches responseCallback.
            registrationStatusCallback?.onError(
                311, ex.message.toString()
            )
            EventLogUtil.logEvent(
                context,
                "MerchantCallback_Reg_Status_Failure",
                "failed",
                configParams.getClientId(),
                configParams.getUid(),
                "Registration status check failed - exception: ${ex.message}",
                System.currentTimeMillis().toString(),
                severity = Severity.High.name,
                eventType = EventType.Error.name
            )
        }
    }

    /**
     * Skips the resume guard and permission steps of initiateRegistration and goes straight to the
     * SIM, timeout and security checks.
     */
    fun registration(activity: Activity, jsonObject: JSONObject, responseCallBack: ResponseCallback) {
        this.responseCallBack = responseCallBack
        initializeRegistration(activity, jsonObject)
    }

    open fun registrationCallBack(trident: RegistrationStatusCallBack?) {
        this.registrationStatusCallback = trident
    }

    /**
     * Stores the activity, callback and preferences, and keeps a Gson copy of the parameters. The
     * direct-process path skips validation and biometrics and goes to the headless SDK. The normal
     * path first moves to the UI thread, then checks timeout, customer id and hash before the
     * biometric step. Any exception on the normal path reports 311.
     */
    override fun processTransaction(
        context: AppCompatActivity,
        jsonObject: JSONObject,
        directProcessAndUpdateTxn: Boolean,
        callback: UpdateTransactionCallback) {
        this.activity = context
        this.context = context
        this.updateTransactionCallback = callback
        preferenceHelper = PrefsUtil(context)
        jsonObjectTxn = toJsonObject(jsonObject)

        // Runs before the main-thread check, so a direct request is handed to the headless SDK on
        // the caller's thread.
        if (directProcessAndUpdateTxn) {

            this.activity = context
            this.context = context
            this.updateTransactionCallback = callback
            preferenceHelper = PrefsUtil(context)

            val originalStatus = jsonObject.optString("status", "")
            processTxnFallbackStatus = originalStatus
            // The status must be non-empty and not "Approved" in any case. For example "approved"
            // is rejected with 308, and "Declined" goes on to the headless SDK.
            if (originalStatus.isEmpty() ||
                originalStatus.equals("Approved", ignoreCase = true)) {
                this.updateTransactionCallback?.onError(
                    308,
                    "Invalid parameters provided. Please check your input and try again."
                )
                return
            }

            processTransactionWithHeadless(context, jsonObjectTxn, true)
            return

        }

        // Calls itself again on the UI thread and returns, so the rest of the method always runs
        // on the main looper. The earlier field assignments have already happened on the calling
        // thread.
        val currentThread = Looper.myLooper()
        val mainThread = Looper.getMainLooper()
        if (currentThread != mainThread) {
            val act = context as Activity
            act.runOnUiThread {
                this.processTransaction(context, jsonObject, directProcessAndUpdateTxn, callback)
            }
            return
        }

        // Log transaction processing start
        val txnId = jsonObject.optString("txnId").takeIf { it.isNotEmpty() }
            ?: preferenceHelper.getDeviceID()
        // The secret hash is left out of the logged parameters
        val loggedParams = JSONObject(jsonObject.toString()).apply { remove(TRIDENTITY_SECRET_HASH) }
        // The logged txnId falls back to the device id when the request has none.
        EventLogUtil.logEvent(
            context,
            "TransactionProcessing",
            "init_params",
            configParams.getClientId(),
            configParams.getUid(),
            "TxnId: $txnId, params: ${loggedParams.toString()}",
            severity = Severity.High.name,
            eventType = EventType.Info.name,
            eventStatus = Status.Initiated.name
        )
        
        try {
            // The device id is added to the caller's JSONObject itself, not to a copy.
            jsonObject.put("deviceId", preferenceHelper.getDeviceID())

            // Validate required timeout parameter
            if (TridentitySDK.getInstance().getConfigParams().getTransactionTimeout() <= 0L) {
                // The timeout comes from the TridentitySDK singleton config, not from this
                // object's configParams; zero or a negative value reports 375 to the transaction
                // callback.
                reportTimeoutMissing(1)
                return
            }

            // Validate customerId - required field
            if (validateCustomerId(callback) == null) return

            // SDK-level hash validation: protect consumer from forgetting hash key
            if (validateHashKey(callback, jsonObject) == null) return

            // Notify merchant: Parameter validation passed
            notifyTransactionProgress("parameter_validation_passed")

            EventLogUtil.logEvent(
                context,
                "TransactionProcessing",
                "api_success",
                configParams.getClientId(),
                configParams.getUid(),
                "TxnId: $txnId",
                severity = Severity.Low.name,
                eventType = EventType.Info.name,
                eventStatus = Status.Success.name
            )
            
            applyThemeConfig()

            EventLogUtil.logEvent(
                context,
                "TransactionProcessing",
                "init_params",
                configParams.getClientId(),
                configParams.getUid(),
                "",
                severity = Severity.High.name,
                eventType = EventType.Info.name,
                eventStatus = Status.Initiated.name
            )

            
            // Reached only after the timeout, customer id and hash checks have passed.
            validateAndProcessTransaction(jsonObject, callback, directProcessAndUpdateTxn, context)
            
        } catch (e: Exception) {
            e.message
            this.updateTransactionCallback?.onError(
                311,
                e.message.toString()
            )
            EventLogUtil.logEvent(
                context,
                "TransactionProcessing",
                "api_failed",
                configParams.getClientId(),
                configParams.getUid(),
                createErrorJson("311", e.message.toString()),
                severity = Severity.High.name,
                eventType = EventType.Error.name,
                eventStatus = Status.Failure.name
            )
        }
    }

    /**
     * Sets the companion flag, so the next transaction handed to the headless SDK sends it as
     * true. checkRegistrationJson is not read here.
     */
    open fun processTransaction(
        context: AppCompatActivity,
        processTxnJson: JSONObject,
        checkRegistrationJson: JSONObject,
        callback: UpdateTransactionCallback
    ) {
        useCheckAndProcessStatusForPendingTxn = true
        processTransaction(
            context,
            processTxnJson,
            false,
            callback
        )
    }

    /**
     * Both get calls throw JSONException when "subscriptionId" or "simIndex" is missing, which
     * stops the call before the headless SDK sees it. The headless call gets a new
     * SimInfoCallback, not the simInfoCallBack argument.
     */
    open fun setSimInfo(context : Context,jsonObject: JSONObject, simInfoCallBack: SimInfoCallBack?) {
        jsonObject.get("subscriptionId").toString()
        jsonObject.get("simIndex").toString()
        HeadlessTridentitySDK.getInstance().setSimInfo(
            context,
            toJsonObject(jsonObject),
            SimInfoCallback()
        )
    }

    /**
     * Passes the JSON to the headless SDK with no validation.
     */
    open fun updateUserAction(context: Context, jsonObject: JSONObject) {

        this.context = context
        preferenceHelper = PrefsUtil(context)

        HeadlessTridentitySDK.getInstance().updateUserAction(context, toJsonObject(jsonObject))

    }

    // Lifecycle event handlers for activity lifecycle management
    override fun onCreate(owner: LifecycleOwner) {
        // Needs activity and context to be set already. Both view models come from the activity's
        // ViewModelProvider, so they are shared with other users of that activity.
        super.onCreate(owner)
        
        mViewModel = ViewModelProvider(activity, ViewModelFactory(context)).get(
            SdkViewModel::class.java
        )
        preferenceHelper = PrefsUtil(context)
        mRegisterViewModel = ViewModelProvider(
            activity, ViewModelFactory(activity)
        ).get(
            RegisterViewModel::class.java
        )
        // Consent fetched into this view model opens the register dialog; an eligibility reply
        // fetches the new consent or opens the history screen
        mViewModel.consentState.observe(activity, Observer(ConsentSuccessHandler(this, CallbackResponse(), activity)))
        mViewModel.transactionState.observe(activity, Observer(ConsentEligibilityHandler(this, activity)))
    }

    /**
     * The context must be an AppCompatActivity or the cast throws. The customer id is checked
     * against configParams, not against any argument. A missing id reports 308 to the given
     * callback and stops before the headless deregistration.
     */
    open fun deRegistration(
        context: Context,
        responseCallback: DeregCallback
    ) {
        this.activity = context as AppCompatActivity
        this.context = context
        preferenceHelper = PrefsUtil(context)

        EventLogUtil.logEvent(
            context,
            "UserDeRegistration",
            "init_params",
            configParams.getClientId(),
            configParams.getUid(),
            "",
            severity = Severity.Low.name,
            eventType = EventType.Info.name,
            eventStatus = Status.Initiated.name
        )
        mViewModel = ViewModelProvider(
            activity, ViewModelFactory(context)
        ).get(SdkViewModel::class.java)
        deregisterCallBack = responseCallback
        
        // Validate customerId - required field
        val isMissing = isCustomerIdMissing(null)
        if (isMissing) {
            EventLogUtil.logEvent(
                context,
                "UserDeRegistration",
                "api_failed" + "Invalid Customer ID",
                configParams.getClientId(),
                configParams.getUid(),
                "",
                severity = Severity.High.name,
                eventType = EventType.Error.name,
                eventStatus = Status.Failure.name
            )
            handleInvalidDetails(
                "Invalid parameters provided. Please check your input and try again.",
                responseCallback,
                reason = "Invalid Customer ID in deregistration"
            )
            return
        }

        // Sends a fixed reason string. DeregistrationViewCallback receives the SDK view model and
        // context to handle the result.
        HeadlessTridentitySDK.getInstance().deRegistration(
            context,
            "User de-registered",
            responseCallback = DeregistrationViewCallback(
                mViewModel,
                context
            )
        )
    }

    /**
     * Passes only the subscription id on; the activity is not used.
     */
    open fun sendSms(activity: AppCompatActivity, subscriptionId:Int) {
        SimBindingHelper.getInstance().initiateSimBinding(subscriptionId)
    }

    /**
     * The start time is recorded before the task is scheduled, so SimBindingTimerTask can measure
     * elapsed time from this call.
     */
    open fun smsBindingStatus(activity: AppCompatActivity, customerId: String) {
        val simBindingHelper = SimBindingHelper.getInstance()
        simBindingHelper.startTime = System.currentTimeMillis()
        // Runs once, 3000 ms later, on the new Timer's own background thread rather than on the UI
        // thread.
        Timer().schedule(SimBindingTimerTask(simBindingHelper), 3000L)
    }

    /**
     * Show the SIM binding bottom sheet, or continue with the one already shown.
     */
    fun customUI(
        regTimeOut: Long = 0L,
        deferSimBindingForBiometric: Boolean = false,
        onBottomSheetReady: (() -> Unit)? = null
    ) {

        // Reuses a retained sheet that is still attached by continuing its registration flow on
        // the UI thread. A retained sheet that has been detached is dropped, and a new dialer-only
        // sheet is built with the given timeout. deferSimBindingForBiometric becomes the sheet's
        // autoRequestPermissions, and onBottomSheetReady runs once the sheet is ready. Exceptions
        // are only logged, so no registration callback fires on failure.
        EventLogUtil.logEvent(
            context,
            "customSimUiPromptInvocation",
            "base_trident_sdk_custom_sim_ui_prompt_invocation",
            configParams.getClientId(),
            configParams.getUid(),
            JsonObject().toString(),
            severity = Severity.Low.name,
            eventType = EventType.Info.name,
            eventStatus = Status.Initiated.name
        )

        try {
            // Reads the field once, so the checks below all act on the same sheet even if the
            // field changes.
            val sheet = customBottomSheet
            // If sheet is already open and retaining state, we just reuse it
            if (sheet != null && sheet.retainAfterPermissionGranted && sheet.isAdded) {
                activity.runOnUiThread {
                    sheet.continueRegistrationFlow(regTimeOut, deferSimBindingForBiometric, onBottomSheetReady)
                }
                return
            }

            // A retained sheet that is no longer added is dropped
            if (sheet != null && sheet.retainAfterPermissionGranted) {
                // A detached retained sheet cannot continue, so the reference is cleared before a
                // new sheet replaces it.
                customBottomSheet = null
            }

            // Only the dialer permission row is shown. regTimeOut is passed as the initial timeout
            // in seconds.
            val newSheet = CustomBottomSheet(
                activity,
                "",
                "",
                simLayout = true,
                success = false,
                permission = false,
                regTimeOut = regTimeOut,
                deferSimBindingForBiometric = deferSimBindingForBiometric
            )
            customBottomSheet = newSheet

            newSheet.onReady = onBottomSheetReady
            // The field was just assigned, so the non-null assertion holds here.
            CustomBottomSheet.show(activity, customBottomSheet!!)
        } catch (e: Exception) {
            e.message
            val eventLogDataString = JsonObject().apply { addProperty("message", e.message.toString()) }
            EventLogUtil.logEvent(
                context,
                "customSimUiPromptException",
                "base_trident_sdk_custom_sim_ui_catch_block",
                configParams.getClientId(),
                configParams.getUid(),
                eventLogDataString.toString(),
                severity = Severity.High.name,
                eventType = EventType.Info.name,
                eventStatus = Status.Failure.name
            )
        }
    }

    // Clean up lifecycle observer
    override fun onStop(owner: LifecycleOwner) {
        // Dismisses the sheet when the activity stops. Any exception from unregistering SMS
        // receivers is swallowed, so onStop always completes.
        super.onStop(owner)
        
        // Dismiss any showing CustomBottomSheet to prevent window leaks
        dismissCustomBottomSheet()

        try {
            HeadlessTridentitySDK.getInstance().unRegisterSMSReceivers(context)

        } catch (e: Exception) {
            e.message
        }
    }


    //Starts fingerprint registration flow.
    fun mRegisterUser() {
        // With biometrics enabled in preferences, an enrolled fingerprint continues to the SMS
        // check. A device with no enrolled fingerprint continues only when
        // biometric-with-SIM-binding is enabled; otherwise the failure is only logged and no
        // callback fires. With biometrics disabled, the SMS check runs directly.
        if (preferenceHelper.biometricEnabled()) {
            if (HeadlessTridentitySDK.getInstance().isFingerprintEnrolled(activity)) {
                EventLogUtil.logEvent(
                    context,
                    "SecurityAndPermissionEvent",
                    "api_success",
                    configParams.getClientId(),
                    configParams.getUid(),
                    "fingerprint_enrolled_true",
                    severity = Severity.High.name,
                    eventType = EventType.Info.name,
                    eventStatus = Status.Success.name
                )

                checkSmsPermission()
            } else {
                // Must be exactly true; null takes the log-only branch.
                if (SdkDefaults.featureConfig.enableBiometricWithSIMBindingFlow == true){
                    checkSmsPermission()
                } else{
                    EventLogUtil.logEvent(
                        context,
                        "registrationScreenRender",
                        "base_trident_sdk_fingerprint_enrolled_check",
                        configParams.getClientId(),
                        configParams.getUid(),
                        "fingerprint_enrolled_false",
                        severity = Severity.High.name,
                        eventType = EventType.Error.name,
                        eventStatus = Status.Failure.name
                    )
                }
            }
        } else {
            checkSmsPermission()
        }
    }

    // Response for fetch api

    override fun onSuccess(event: String) {
        try {
            // Acts only on code "200" when no auth type is stored yet. The Features object is
            // parsed from the stored config jsonObject, not from event, and configStatusCallback
            // is called only when that object's status is "SUCCESS" in any case. Parse errors are
            // swallowed.
            if (JSONObject(event).getString("code") == "200" && preferenceHelper.getAuthType() == "") {

                val features = Gson().fromJson(jsonObject.toString(), Features::class.java)
                if (features.status.equals("SUCCESS", ignoreCase = true)) {
                    mViewModel.applyFeatures(features.subParam.featuresList)

                    configStatusCallback?.onSuccess(
                        responseToClient(JSONObject(
                        event
                    )))
                }
            }
        } catch (e: Exception) {
            e.toString()
        }
    }

    /**
     * Uses jsonObjectTxn, so processTransaction must have set it first.
     */
    fun callBiometricPrompt(timeOut: Long = 0L, directProcessAndUpdateTxn: Boolean) {
        callBiometricPrompt(jsonObjectTxn, timeOut, directProcessAndUpdateTxn)
    }

    /**
     * Reports the same code and message to both the config and registration callbacks and shows a
     * bottom sheet on the stored activity. For example {"code":"402","status":"FAILED"} gives 402
     * and "FAILED". Input that is not JSON throws from the JSONObject constructor before any
     * callback runs.
     */
    override fun onError(error: String) {
        val errorJsonObject = JSONObject(error)
        val errorCode = parseJsonErrorCode(errorJsonObject)
        val errorMessage = parseJsonErrorMessage(errorJsonObject)
        
        configStatusCallback?.onError(errorCode,errorMessage)
        // Shown only when activity is initialized; the sheet is posted to the UI thread.
        if (this::activity.isInitialized) activity.runOnUiThread {
            DialogUtils.showBottomSheet("", errorMessage, activity, false)
        }
        registrationStatusCallback?.onError(errorCode,errorMessage)

    }

    /**
     * Written into the shared SdkDefaults, so it affects every later flow that reads the feature
     * flags.
     */
    fun setFeatureConfig(featureCust: FeatureConfig) {
        SdkDefaults.featureConfig = featureCust
    }

    /**
     * Dismiss the CustomBottomSheet if it's currently showing.
     */
    fun dismissCustomBottomSheet() {
        // Nulls the field after dismissing, so customUI and handleBiometricResult build a fresh
        // sheet next time.
        customBottomSheet?.dismiss()
        customBottomSheet = null
    }
    
    /**
     * Proceed with configuration setup
     */
    private fun proceedWithConfigSetup(activity: Activity) {
        // With no "themeConfig" key, the backup theme resets to a default ThemeConfig, so a theme
        // from an earlier configuration does not carry over.
        if (jsonObject.has("themeConfig")) {
            SdkDefaults.backupTheme = Gson().fromJson(jsonObject["themeConfig"].toString(), ThemeConfig::class.java)
        } else {
            SdkDefaults.backupTheme = ThemeConfig()
        }

        EventLogUtil.logEvent(
            activity,
            "proceedWithConfigSdkSetup",
            "BASE_CONFIGURE_SDK",
            configParams.getClientId(),
            configParams.getUid(),
            "config: ${jsonObject.toString()}, env: ${configParams.getEnv().toString()}, hasThemeConfig: ${
                jsonObject.has("themeConfig").toString()
            }",
            System.currentTimeMillis().toString(),
            severity = Severity.Low.name,
            eventType = EventType.Info.name,
            eventStatus = Status.Initiated.name
        )

        val messageType = jsonObject.optString("messageType")

        // Only messageType "02" without READ_PHONE_STATE asks for consent. When consent is
        // granted, onConsentPermissionGranted runs configCheck; when it is denied,
        // configStatusCallback gets 391.
        if (!hasPermission(Manifest.permission.READ_PHONE_STATE) && messageType == "02") {
            requestConsentFor(activity, "PHONE_STATE")
        } else {
            // Call configCheck
            configCheck()
        }
    }

    /**
     * Checks against the stored context, so context must be set before any call.
     */
    fun hasPermission(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Handle biometric authentication result of the registration flow
     */
    private fun handleBiometricResult(result: Boolean, attemptCount: Long, errorCode: String, errorMessage: String) {
        // On success it resumes SIM binding in the attached sheet, or shows the sheet again
        // through customUI when it is no longer attached. On failure it reports the error code as
        // an int and logs it.
        if (result) {
            if (customBottomSheet?.isAdded == true) {
                // Still added, resume SIM binding
                customBottomSheet?.startSimBindingAfterBiometric(attemptCount)
            } else {
                customUI(attemptCount)
            }
        } else {
            // Global timeout: dismiss the sheet
            if (errorCode == "309") {
                // Only the string "309" closes and clears the sheet; other failure codes leave it
                // open.
                customBottomSheet?.dismiss()
                customBottomSheet = null
            }
            if (registrationStatusCallback != null) {
                // A code that is not numeric falls back to 376. For example "309" becomes 309 and
                // "E1" becomes 376.
                val codeInt = errorCode.toIntOrNull() ?: 376
                registrationStatusCallback?.onError(
                    codeInt,
                    errorMessage
                )
            }
            EventLogUtil.logEvent(
                context,
                "MerchantCallback_Biometric_Failure",
                "failed",
                configParams.getClientId(),
                configParams.getUid(),
                "Biometric failure - error: $errorCode - $errorMessage",
                System.currentTimeMillis().toString(),
                severity = Severity.High.name,
                eventType = EventType.Error.name
            )

        }
    }

    /**
     * Report biometric failure to merchant
     */
    private fun reportBiometricFailure(message: String) {
        // Dismisses the sheet but leaves the field set, then reports 376 with the given message.
        customBottomSheet?.dismiss()
        
        registrationStatusCallback?.onError(376, message)
        EventLogUtil.logEvent(
            context,
            "MerchantCallback_Biometric_Failure",
            "failed",
            configParams.getClientId(),
            configParams.getUid(),
            "Biometric failure - $message",
            System.currentTimeMillis().toString(),
            severity = Severity.High.name,
            eventType = EventType.Error.name
        )
    }
    
    /**
     * Start biometric authentication for the registration flow
     */
    internal fun startBiometricSetup() {
        
        // Requires the stored activity to be alive and RESUMED, else reports a biometric failure.
        // The last argument tells startBiometricFlow whether a sheet is already attached.
        // BiometricCallBack routes the result to handleBiometricResult, and any exception thrown
        // while starting is reported as a failure.
        val act = activity
        if (!act.isDestroyed && !act.isFinishing) {
            if (act.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                try {
                    SimBindingHelper.getInstance().startBiometricFlow(
                        activity,
                        0L,
                        object : BiometricCallBack { override fun postBiometric(success: Boolean, attempts: Long, errorCode: String, errorMsg: String) {
                            handleBiometricResult(success, attempts, errorCode, errorMsg)
                        } },
                        customBottomSheet != null && customBottomSheet!!.isAdded
                    )
                } catch (e: Exception) {
                    reportBiometricFailure("setup exception: ${e.message}")
                }
                return
            }
        }
        reportBiometricFailure("Activity not in RESUMED state")
    }

    /**
     * Apply theme configuration: API theme first, else the backup theme
     */
    private fun applyThemeConfig(){
        // A stored API theme always wins. Otherwise the backup theme is used when themeConfig is
        // null or non-empty; when it is the empty string, defaultTheme keeps its current value.
        val apiTheme = preferenceHelper.getApiTheme()
        if (apiTheme.isNotEmpty()) {
            preferenceHelper.getApiTheme()
            SdkDefaults.defaultTheme = Gson().fromJson(preferenceHelper.getApiTheme(), ThemeConfig::class.java)
        } else {
            if (configParams.getThemeConfig() != null) {
                if (configParams.getThemeConfig() != "") {
                        configParams.getThemeConfig()
                    SdkDefaults.defaultTheme =  SdkDefaults.backupTheme
                }
            } else {
                SdkDefaults.defaultTheme =  SdkDefaults.backupTheme
            }
        }
    }

    /**
     * Continue if SMS and phone permissions are granted, else show the permission bottom sheet.
     */
    private fun requestPermissionsOrContinue(activity: AppCompatActivity) {
        // Checks only SEND_SMS and READ_PHONE_STATE, not the whole array passed to
        // checkAndRequestPermissions. When both are held it continues with the stored parameters;
        // otherwise it shows the sheet on the UI thread.
        val hasSms = hasPermission(Manifest.permission.SEND_SMS)
        val hasPhone = hasPermission(Manifest.permission.READ_PHONE_STATE)
        
        if (hasSms && hasPhone) {
            // All mandatory permissions granted, continue to SIM check
            onPermissionGranted()
            return
        }
        activity.runOnUiThread {
            showRegistrationBottomSheet(this, activity)
        }
    }

    /**
     * Initialize registration components and verify SIM availability, timeout and device security.
     */
    private fun initializeRegistration(context: Context, jsonObject: JSONObject){
        // The context must be an AppCompatActivity. The checks run in order: SIM presence (390),
        // registration timeout when a uid is set (375), then device security (332). Each failure
        // dismisses the sheet and returns. Progress messages are sent only after each check
        // passes, so the merchant sees them in that order.
        this.activity = context as AppCompatActivity
        this.context = context
        preferenceHelper = PrefsUtil(this.context)


        EventLogUtil.logEvent(
            this.context,
            "Key base sdk",
            "Initialize_Values",
            configParams.getClientId(),
            configParams.getUid(),
            "params: ${jsonObject.toString()}",
            severity = Severity.Low.name,
            eventType = EventType.Info.name,
            eventStatus = Status.Initiated.name
        )

        // View models come from the activity's ViewModelProvider, so a later call with the same
        // activity gets the same instances.
        mRegisterViewModel = ViewModelProvider(
            activity, ViewModelFactory(activity)
        ).get(
            RegisterViewModel::class.java
        )
        mViewModel = ViewModelProvider(
            activity, ViewModelFactory(this.context)
        ).get(
            SdkViewModel::class.java
        )
        fm = (activity as FragmentActivity).supportFragmentManager

        fm.toString()

        // Zero active SIMs stops registration before any permission or biometric step.
        val simCount = SdkHelper.getActiveSimCount(this.context)
        
        if (simCount == 0) {
            errorCode = 390
            errorMessage = "Please Insert SIM and try again"

            registrationStatusCallback?.onError(
                errorCode,
                errorMessage
            )

            EventLogUtil.logEvent(
                this.context,
                "MerchantCallback_Error",
                "failed",
                configParams.getClientId(),
                configParams.getUid(),
                "Error callback - CODE_390: No SIM card found",
                System.currentTimeMillis().toString(),
                severity = Severity.High.name,
                eventType = EventType.Error.name
            )

            //Dismiss BottomSheet on error
            dismissCustomBottomSheet()

            val errorJson = JsonObject()
            errorJson.addProperty("code", 390)
            errorJson.addProperty("message", "Please Insert SIM and try again")
            val data = errorJson.toString()

            EventLogUtil.logEvent(
                this.context,
                "Registration",
                "api_failed",
                configParams.getClientId(),
                configParams.getUid(),
                data,
                severity = Severity.Low.name,
                eventType = EventType.Info.name,
                eventStatus = Status.Initiated.name
            )
            return
        }
        
        // Notify merchant: SIM validation passed
        notifyRegistrationProgress("sim_validation_passed")

        // The timeout is checked only when the TridentitySDK config has a uid; an empty uid skips
        // it. toInt() truncates, so any value that converts to 0 or less fails.
        val uid = TridentitySDK.getInstance().getConfigParams().getUid()
        if (!uid.isNullOrEmpty() && TridentitySDK.getInstance().getConfigParams().getRegistrationTimeout().toInt() <= 0) {
            reportTimeoutMissing(0)
            dismissCustomBottomSheet()
            return
        }
        
        // Notify merchant: Parameter validation passed
        notifyRegistrationProgress("parameter_validation_passed")
        
        // A secured device continues to mRegisterUser; otherwise the flow ends with 332.
        if (preferenceHelper.isSecured()) {
            // Notify merchant: Security validation passed
            notifyRegistrationProgress("security_validation_passed")
            
            //Starts fingerprint registration flow.
            mRegisterUser()
        } else {
            // Security check failed
            registrationStatusCallback?.onError(
                332,
                "Device security check failed. Please try from a more secure device"
            )
            
            dismissCustomBottomSheet()
            
            val errorJson = JsonObject()
            errorJson.addProperty("code", "332")
            errorJson.addProperty("message", "Device security check failed. Please try from a more secure device")
            val data = errorJson.toString()
            
            EventLogUtil.logEvent(
                this.context,
                "Registration",
                "api_failed",
                configParams.getClientId(),
                configParams.getUid(),
                data,
                severity = Severity.High.name,
                eventType = EventType.Error.name,
                eventStatus = Status.Failure.name,
                code = 332
            )
        }
    }

    /**
     * Report invalid parameters to the callback and log the failure with its reason.
     */
    private fun handleInvalidDetails(
        message: String,
        callback: BaseCallback,
        reason: String = "Unknown"
    ) {
        // Reports code 308 and the message to any BaseCallback, so registration, status, config,
        // deregistration and transaction flows share it. The log event name joins "api_failed",
        // the message and the reason into one string.
        callback.onError(308, message)


        val errorJson = JsonObject().apply {
            addProperty("code", "308")
            addProperty("message", message)
            addProperty("reason", reason)
        }

        EventLogUtil.logEvent(
            context,
            "Registration",
            "api_failed" + message + " | Reason: " + reason,
            configParams.getClientId(),
            configParams.getUid(),
            errorJson.toString(),
            severity = Severity.High.name,
            eventType = EventType.Error.name,
            eventStatus = Status.Failure.name,
            code = 308,
        )

    }

    /**
     * Report timeout parameter missing error via callbacks and event logging.
     * @param timeoutType 0 for registration timeout, 1 for transaction timeout
     */
    private fun reportTimeoutMissing(timeoutType: Int = 0) {
        // 0 selects the registration callback and log tag; any other value selects the transaction
        // ones. Both send code 375.
        val isRegistrationTimeout = timeoutType == 0
        val errorMessage = if (isRegistrationTimeout) {
            "Registration timeout parameter is missing or invalid."
        } else {
            "Transaction timeout parameter is missing or invalid."
        }
        
        if (isRegistrationTimeout) {
            registrationStatusCallback?.onError(375, errorMessage)
        } else {
            updateTransactionCallback?.onError(375, errorMessage)
        }
        
        val errorJson = JsonObject().apply {
            addProperty("code", "375")
            addProperty("message", errorMessage)
        }
        
        EventLogUtil.logEvent(
            context,
            if (isRegistrationTimeout) "Registration" else "TransactionProcessing",
            "BaseTridentSDK Timeout missing",
            configParams.getClientId(),
            configParams.getUid(),
            errorJson.toString(),
            severity = Severity.High.name,
            eventType = EventType.Error.name,
            eventStatus = Status.Failure.name,
            code = 375
        )
    }

    /**
     * Validate customerId - required field
     * @param callback The callback to notify on error
     * @return Unit if valid, null if invalid
     */
    private fun validateCustomerId(callback: UpdateTransactionCallback): Unit? {
        // Returns Unit when the customer id is present and null after reporting 308. Callers stop
        // on null with "== null) return".
        if (isCustomerIdMissing(null)) {
            Log.w(TAG, "validateCustomerId: Customer ID is missing")
            
            EventLogUtil.logEvent(
                context,
                "Registration",
                "api_failed",
                configParams.getClientId(),
                configParams.getUid(),
                "{\"code\":\"308\",\"reason\":\"Customer ID missing in transaction validation\"}",
                severity = Severity.High.name,
                eventType = EventType.Error.name,
                eventStatus = Status.Failure.name,
                code = 308
            )

            handleInvalidDetails(
                "Invalid parameters provided. Please check your input and try again.",
                callback,
                reason = "Customer ID missing in transaction validation"
            )
            return null
        }
        return Unit
    }

    /**
     * Validate hash key - SDK-level check to protect consumer from forgetting hash key
     * @param callback The callback to notify on error
     * @param jsonObject The transaction JSON object
     * @return Unit if valid, null if hash is missing
     */
    private fun validateHashKey(callback: UpdateTransactionCallback, jsonObject: JSONObject): Unit? {
        // optString yields "" for a missing key, so both an absent and an empty hash return null
        // after reporting 308.
        val hash = jsonObject.optString(TRIDENTITY_SECRET_HASH)
        if (hash.isNullOrEmpty()) {
            Log.w(TAG, "validateHashKey: Hash key is missing")

            EventLogUtil.logEvent(
                context,
                "TransactionProcessing",
                "api_failed",
                configParams.getClientId(),
                configParams.getUid(),
                "{\"code\":\"308\",\"reason\":\"Hash key missing in transaction validation\"}",
                severity = Severity.High.name,
                eventType = EventType.Error.name,
                eventStatus = Status.Failure.name,
                code = 308
            )

            handleInvalidDetails(
                "Invalid parameters provided. Please check your input and try again.",
                callback,
                reason = "Hash key missing in transaction validation"
            )
            return null
        }
        return Unit
    }

    /**
     * Check whether the customer ID is missing, either in the given JSON (local check)
     * or in the configured parameters.
     */
    private fun isCustomerIdMissing(json: JSONObject? = null, isLocalCheck: Boolean = false): Boolean {
        // For a local check, a null json counts as present and only a JSON without a "customerId"
        // key counts as missing; an empty value still passes. Otherwise the answer depends only on
        // configParams, and json is ignored.
        return if (isLocalCheck) {
            json != null && !json.has("customerId")
        } else {
            configParams.getCustomerId().isNullOrEmpty()
        }
    }

    /**
     * Validate and process transaction parameters.
     * Validates required transaction fields and initiates biometric verification.
     */
    private fun validateAndProcessTransaction(jsonObject: JSONObject, callback: UpdateTransactionCallback, autoTimeDirectProcessAndUpdateTxn: Boolean, context: Context) {
        // Validate JSON object before accessing properties
        if (toJsonObject(jsonObject).asJsonObject.isJsonNull) {
            val reason = "JSON object is null after conversion"
            callback.onError(
                308,
                "Invalid parameters provided. Please check your input and try again."
            )
            logValidationFailure(context, "308", "Invalid parameters provided. Please check your input and try again.", reason)
            return
        }

        // The acsTxnId written into the caller's JSON comes from the TridentitySDK singleton
        // config, replacing any acsTxnId value the caller passed.
        jsonObject.put("acsTxnId", TridentitySDK.getInstance().getConfigParams().getAcsTxnId())

        // Check for ACS_TXN_ID and UID
        val acsTxnId = jsonObject.optString("acsTxnId")
        val hasUid = configParams.getUid()?.isNotEmpty() ?: false
        // Both checks must pass. For example acsTxnId "A1" with uid "U1" continues, while any
        // acsTxnId with an empty or null uid reports 308.
        if (acsTxnId.isNotEmpty() && hasUid) {
            jsonObject.put("uid", configParams.getUid().toString())
            this.updateTransactionCallback = callback

            jsonObjectTxn = toJsonObject(jsonObject)

            // On the direct path the status rule of processTransaction applies again, and
            // processTxnFallbackStatus is updated before the check.
            if (autoTimeDirectProcessAndUpdateTxn) {
                val txnStatus = jsonObject.optString("status", "")
                processTxnFallbackStatus = txnStatus
                if (txnStatus.isEmpty() || txnStatus.equals("Approved", true)) {
                    updateTransactionCallback?.onError(
                        308,
                        "Invalid parameters provided. Please check your input and try again."
                    )
                } else {
                    processTransactionWithHeadless(this.context, jsonObjectTxn, true)
                }
            } else {
                val activity = this.activity
                val jsonObjectTxn = this.jsonObjectTxn
                this.activity = activity
                this.context = activity
                updateTransactionCallback = callback
                preferenceHelper = PrefsUtil(activity)
                // When biometrics are not satisfied, the loader is dismissed and 303 is reported,
                // so the transaction ends before any prompt.
                if (BiometricUtil.isFingerprintAvailable(activity)) {
                    // A null flag counts as disabled.
                    val enableDynamicCode = SdkDefaults.featureConfig
                        .enableDynamicCode == true
                    if (enableDynamicCode) {
                        // With dynamic codes enabled, the prompt starts only when the system
                        // automatic date/time setting is 1; any other value sends the user to the
                        // settings sheet first.
                        if (Settings.Global.getInt(
                                activity.getContentResolver(),
                                Settings.Global.AUTO_TIME
                            ) == 1
                        ) {
                            // Auto time is already enabled, proceed
                            callBiometricPrompt(jsonObjectTxn, directProcessAndUpdateTxn = autoTimeDirectProcessAndUpdateTxn)
                        } else {
                            // Dismiss loader before showing sheet to avoid overlapping BSDs
                            txnBiometricProgress?.dismiss()
                            txnBiometricProgress = null
                            // Request auto time permission
                            this.autoTimeDirectProcessAndUpdateTxn = autoTimeDirectProcessAndUpdateTxn
                            // The direct-process flag was saved in the field just above, because
                            // handleAutoTimeResult reads it from there once the user returns from
                            // settings.
                            requestConsentFor(this.activity, "AUTO_TIME")
                        }
                    } else {
                        callBiometricPrompt(jsonObjectTxn, directProcessAndUpdateTxn = autoTimeDirectProcessAndUpdateTxn)
                    }
                } else {
                    // Dismiss loader before reporting the error
                    txnBiometricProgress?.dismiss()
                    txnBiometricProgress = null
                    updateTransactionCallback?.onError(
                        303,
                        "Biometric is disabled. Please enable the same to register for biometric authentication"
                    )
                    EventLogUtil.logEvent(
                        this.context,
                        "Transaction",
                        "failed",
                        configParams.getClientId(),
                        configParams.getUid(),
                        "Biometric is disabled. Please enable the same to register for biometric authentication",
                        severity = Severity.High.name,
                        eventType = EventType.Error.name,
                        eventStatus = Status.Failure.name,
                        code = 303
                    )
                }
            }
        } else {
            // Invalid ACS_TXN_ID or UID missing
            val reason = "Transaction validation failed - invalid TXN_ID or UID"
            // Reached when acsTxnId is empty or the config uid is missing.
            callback.onError(
                308,
                "Invalid parameters provided. Please check your input and try again."
            )

            logValidationFailure(context, "308", "Invalid parameters provided. Please check your input and try again.", reason)
        }
    }

    /**
     * Convert a JSONObject to Gson JsonObject.
     */
    private fun toJsonObject(json: JSONObject): JsonObject {
        // Serializes and reparses, so the result is an independent Gson tree and later changes to
        // the JSONObject do not reach it.
        return Gson().fromJson(json.toString(), JsonObject::class.java)
    }

    /**
     * Parse error code from JSONObject - handles both string and integer values.
     */
    internal fun parseJsonErrorCode(errorJsonObject: JSONObject): Int {
        // A missing "code" gives 311. Values are read in this order: Int as is, numeric strings
        // parsed, other Numbers truncated, anything else through toString. For example "402" gives
        // 402, 402.7 gives 402 and "abc" gives 311.
        if (!errorJsonObject.has("code")) {
            return 311
        }
        
        return try {
            val codeValue = errorJsonObject.get("code")
            // Int is tested before Number so that integer codes skip the toInt conversion.
            when (codeValue) {
                is Int -> codeValue
                is String -> codeValue.toIntOrNull() ?: 311
                is Number -> codeValue.toInt()
                else -> codeValue.toString().toIntOrNull() ?: 311
            }
        } catch (e: Exception) {
            311
        }
    }
    
    /**
     * Parse error message from JSONObject - tries "message", "error" and "status" in turn.
     */
    internal fun parseJsonErrorMessage(errorJsonObject: JSONObject): String {
        // Takes the first non-blank value after trimming. For example {"message":"
        // ","error":"Timeout"} gives "Timeout". When all three are blank or absent, the fixed
        // fallback text is returned.
        return errorJsonObject.optString("message", "").trim().takeIf { it.isNotEmpty() }
            ?: errorJsonObject.optString("error", "").trim().takeIf { it.isNotEmpty() }
            ?: errorJsonObject.optString("status", "").trim().takeIf { it.isNotEmpty() }
            ?: "Something went wrong"
    }

    /**
     * Extract the "message" of a deregistration API response, or the fallback.
     */
    internal fun parseDeregApiMessage(apiResponse: String, fallback: String): String {
        // Input that is not JSON, and a response without "message", both return the fallback.
        return try {
            JSONObject(apiResponse).optString("message", fallback)
        } catch (e: Exception) {
            fallback
        }
    }

    /**
     * Continue the configuration once the automatic deregistration has finished.
     */
    internal fun continueConfigSdkAfterAutoDereg(context: Activity, deregOutcome: String) {
        // Clears the in-flight flag before resuming, then continues with the normal phone-state
        // check and configCheck. deregOutcome is not read.
        autoDeregForMissingConfigUidInFlight = false
        proceedWithConfigSetup(context)
    }

    /**
     * Polls the registration status again with the given number of retries left.
     */
    internal fun startRetryPolling(retries: Int) {
        SimBindingHelper.getInstance().apply { retryCount = retries }.scheduleRetry()
    }

    internal fun sdkConfig() {
        // Passes the stored context, so context must be set.
        HeadlessTridentitySDK.getInstance().sdkConfig(context, SdkConfigCallback(this))
    }

    /**
     * Decrypt the stored biometric payload with the authenticated cipher.
     */
    internal fun decryptBiometricPayload(iv: ByteArray, ciphertext: ByteArray, authenticatedCipher: Cipher): String {
        // A mismatch between the stored IV and the cipher's IV is only logged; decryption uses the
        // authenticated cipher's own state and ignores the iv argument.
        val cipherIv = authenticatedCipher.iv
        if (cipherIv != null && !cipherIv.contentEquals(iv)) {
            Log.w(
                "BiometricTxnCrypto",
                "decryptBiometricPayload: prefs IV does not match cipher IV (len ${iv.size} vs ${cipherIv.size}); using authenticated cipher state"
            )
        }
        // Throws when authentication fails, for example with AEADBadTagException; the caller can
        // pass that to shouldClearBiometricTxnEncryptedBlobs.
        val plaintext = authenticatedCipher.doFinal(ciphertext)
        return String(plaintext, Charset.forName("UTF-8"))
    }

    /**
     * Whether the error means the encrypted biometric data can no longer be used.
     */
    internal fun shouldClearBiometricTxnEncryptedBlobs(e: Throwable): Boolean {
        // Tag and block-size failures count directly. Otherwise it walks the cause chain and
        // matches the keystore exception by class name string, so a wrapped keystore error
        // anywhere in the chain also returns true. Any other error returns false.
        if (e is AEADBadTagException || e is IllegalBlockSizeException) {
            return true
        }
        var cause: Throwable? = e
        // The loop ends when a cause is null, at the root of the chain.
        while (cause != null) {
            if (cause.javaClass.name == "android.security.keystore.KeyStoreException") {
                return true
            }
            cause = cause.cause
        }
        return false
    }

    internal fun clearBiometricEncryptedPrefs(context: Context) {
        Log.w(
            "BiometricTxnCrypto",
            "clearBiometricEncryptedPrefs: removing encrypted_data_iv and encrypted_data from TDYPREFS"
        )
        // Uses the application context and commit(), so the two keys are removed synchronously
        // before this method returns.
        context.applicationContext.getSharedPreferences("TDYPREFS", Context.MODE_PRIVATE).edit()
            .remove("encrypted_data_iv")
            .remove("encrypted_data")
            .commit()
    }

    internal fun dismissTxnBiometricLoader() {
        // Nulls the field so a later dismiss does not act on the old loader.
        txnBiometricProgress?.dismiss()
        txnBiometricProgress = null
    }

    internal fun onConsentPermissionGranted(permission: String) {
        // "SMS" resumes the SIM-binding UI, "Permissions" resumes registration with the stored
        // parameters, and "PHONE_STATE" and every other tag run configCheck. "AUTO_TIME" never
        // reaches this method because requestConsentPermission sends it to the settings sheet.
        when (permission) {
            "SMS" -> onSmsPermissionGranted()
            "Permissions" -> onPermissionGranted()
            "PHONE_STATE" -> configCheck()
            else -> configCheck()
        }
    }

    internal fun onConsentPermissionDenied(permission: String) {
        // Registration tags report 391 to the registration callback and "PHONE_STATE" reports it
        // to the config callback. Any other tag is ignored silently.
        when (permission) {
            "SMS", "Permissions" -> registrationStatusCallback?.onError(
                391,
                "Required permissions not granted. Please allow access in settings and try again."
            )
            "PHONE_STATE" -> configStatusCallback?.onError(
                391,
                "Required permissions not granted. Please allow access in settings and try again."
            )
        }
    }

    /**
     * Show registration bottom sheet using CustomBottomSheet
     */
    private fun showRegistrationBottomSheet(sdk: BaseTridentSDK, activity: AppCompatActivity) {
        // Stores the sheet in the SDK field so dismissCustomBottomSheet and onStop can close it.
        // The sheet shows only the phone permission row, uses the registration timeout, keeps its
        // state when a permission is denied, and sends results to handlePermissionResult.
        val bottomSheet = CustomBottomSheet(
            activity,
            "",
            "",
            simLayout = false,
            success = false,
            permission = true,
            regTimeOut = sdk.configParams.getRegistrationTimeout(),
            retainAfterPermissionGranted = true,
            onAction = { success, showRationale, attempts ->
                handlePermissionResult(sdk, activity, success, showRationale, attempts)
            }
        )
        sdk.customBottomSheet = bottomSheet
        
        CustomBottomSheet.show(activity, bottomSheet)
    }

    /**
     * Show custom bottom sheet for SMS consent
     */
    private fun showCustomBottomSheet(sdk: BaseTridentSDK) {
        // Replaces the SDK field with a phone-permission sheet whose results go to
        // handleSmsPermissionResult. The non-null assertion relies on the assignment just above.
        sdk.customBottomSheet = CustomBottomSheet(
            sdk.activity,
            "",
            "",
            simLayout = false,
            success = false,
            permission = true,
            onAction = { allGranted, showRationale, attemptCount ->
                handleSmsPermissionResult(sdk, allGranted, showRationale, attemptCount)
            }
        )

        CustomBottomSheet.show(sdk.activity, sdk.customBottomSheet!!)
    }

    /**
     * Handle permission result of the registration bottom sheet
     */
    private fun handlePermissionResult(
        sdk: BaseTridentSDK,
        activity: AppCompatActivity,
        allGranted: Boolean,
        showRationale: Boolean,
        attemptCount: Long
    ) {
        // A grant with no rationale is checked again against SEND_SMS and READ_PHONE_STATE. If
        // both are held, registration resumes; otherwise consent is requested under "Permissions".
        // A denial, or any rationale, dismisses the sheet and reports 391.
        if (allGranted && !showRationale) {
            val hasSms = sdk.hasPermission(Manifest.permission.SEND_SMS)
            val hasPhone = sdk.hasPermission(Manifest.permission.READ_PHONE_STATE)

            // Check if both mandatory permissions are granted
            if (hasSms && hasPhone) {
                sdk.onPermissionGranted()
            } else {
                // A granted "Permissions" consent leads to onConsentPermissionGranted and then the
                // no-argument onPermissionGranted.
                sdk.requestConsentFor(activity, "Permissions")
            }
        } else {
            // Permission denied
            sdk.customBottomSheet?.dismiss()
            
            sdk.registrationStatusCallback?.onError(
                391,
                "Required permissions not granted. Please allow access in settings and try again."
            )

            EventLogUtil.logEvent(
                sdk.context,
                "MerchantCallback_Permission_Denied",
                "failed",
                sdk.configParams.getClientId(),
                sdk.configParams.getUid(),
                "Permission denied - mandatory permissions denied by user",
                System.currentTimeMillis().toString(),
                severity = Severity.High.name,
                eventType = EventType.Error.name
            )
        }
    }

    /**
     * Handle SMS permission result for CustomBottomSheet
     */
    private fun handleSmsPermissionResult(
        sdk: BaseTridentSDK,
        allGranted: Boolean,
        showRationale: Boolean,
        attemptCount: Long
    ) {

        // Only allGranted matters here; a grant requests "SMS" consent, which leads to
        // onSmsPermissionGranted when accepted.
        if (allGranted) {
            sdk.requestConsentFor(sdk.activity, "SMS")
        } else {
            // SMS permission denied
            sdk.registrationStatusCallback?.onError(
                391,
                "Required permissions not granted. Please allow access in settings and try again."
            )

            EventLogUtil.logEvent(
                sdk.context,
                "MerchantCallback_Permission_Denied",
                "failed",
                sdk.configParams.getClientId(),
                sdk.configParams.getUid(),
                "Permission denied - SMS permission denied by user",
                System.currentTimeMillis().toString(),
                severity = Severity.High.name,
                eventType = EventType.Error.name
            )
        }
    }

    /**
     * Handle auto time settings result for transaction operations
     */
    private fun handleAutoTimeResult(
        activity: AppCompatActivity,
        sdk: BaseTridentSDK,
        allGranted: Boolean, 
        showRationale: Boolean,
        attemptCount: Long          
    ) {

        // Proceeds only when the sheet reports a grant with no rationale and the system setting
        // now reads 1. Any other result without a rationale reports 362. A result with a rationale
        // does nothing, so the sheet's retained state can try again.
        if (allGranted && !showRationale && Settings.Global.getInt(
                activity.getContentResolver(),
                Settings.Global.AUTO_TIME
            ) == 1
        ) {
            // Auto time is enabled, proceed with transaction processing
            if (sdk::jsonObjectTxn.isInitialized) {
                // Uses the transaction timeout from configParams and the direct-process flag saved
                // by validateAndProcessTransaction. If jsonObjectTxn was never set, nothing
                // happens.
                sdk.callBiometricPrompt(sdk.jsonObjectTxn, sdk.configParams.getTransactionTimeout(), sdk.autoTimeDirectProcessAndUpdateTxn)
            }
        } else if (!showRationale) {
            // Auto time is still disabled
            sdk.updateTransactionCallback?.onError(
                362,
                "Biometric authentication has timed out. Redirecting to OTP authentication"
            )
            EventLogUtil.logEvent(
                sdk.context,
                "MerchantCallback_Transaction",
                "failed",
                sdk.configParams.getClientId(),
                sdk.configParams.getUid(),
                "Transaction callback error - CODE_362: User denied auto date/time",
                System.currentTimeMillis().toString(),
                severity = Severity.High.name,
                eventType = EventType.Error.name
            )
        }
    }

    /**
     * Request a consent or permission on the UI thread.
     */
    fun requestConsentFor(activity: Activity, permission: String){
        // A non-AppCompatActivity cannot hold the consent fragment, so NavigateToSettingsActivity
        // asks instead, with the tag as its extra. Otherwise the request is posted to the UI
        // thread so sheets and fragments are added there.
        val act = activity as? AppCompatActivity ?: return activity.startActivity(
            Intent(activity, NavigateToSettingsActivity::class.java).putExtra(permission, true))
        act.runOnUiThread {
            requestConsentPermission(permission, this, act)
        }
    }

    /**
     * Show the bottom sheet that opens the auto date/time settings.
     */
    fun showOpenSettingsSheet(activity: AppCompatActivity){
               
        // The sheet opens with its action button in the loading state and keeps its state when
        // permission is denied. Its result goes to handleAutoTimeResult with this instance as the
        // SDK.
        OpenSettingsBottomSheet.show(
            activity,
            OpenSettingsBottomSheet(
                activity = activity,
                autoTimeEnabled = true,
                retainAfterPermissionGranted = true,
                onAction = { allGranted, showRationale, attemptCount ->
                    handleAutoTimeResult(activity, this, allGranted, showRationale, attemptCount)
                }
            )
        )
    }

    /**
     * Start biometric authentication for a transaction, or process it directly.
     * @param jsonObject Transaction parameters
     * @param timeOut Timeout for the biometric prompt
     */
    private fun callBiometricPrompt(
        jsonObject: JsonObject,
        timeOut: Long = configParams.getTransactionTimeout(),
        directProcessAndUpdateTxn: Boolean
    ) {
        // The direct path hands the transaction to the headless SDK with no prompt. Otherwise
        // BiometricUtil runs the prompt with the given timeout, and four handler objects each
        // receive the transaction JSON, this SDK and the direct flag, so they can carry on the
        // flow.
        if (directProcessAndUpdateTxn) {
            processTransactionWithHeadless(context, jsonObject, true)
            return
        }
        // Gson's toString keeps the JSON quotes, so a txnId of T1 becomes "\"T1\"". Without a
        // txnId, the device id is used.
        val transactionId = if (jsonObject.has("txnId")) {
            jsonObject.get("txnId").toString()
        } else {
            preferenceHelper.getDeviceID()
        }
        EventLogUtil.logEvent(
            context,
            "Biometric_Authentication",
            "check_biometric_satisfactory",
            configParams.getClientId(),
            configParams.getUid(),
            JsonObject().toString(),
            severity = Severity.Low.name,
            eventType = EventType.Info.name,
            eventStatus = Status.Initiated.name
        )

        // The two number arguments are passed through unchanged to startBiometricAuth.
        BiometricUtil().startBiometricAuth(
            activity,
            timeOut,
            3,
            1,
            BiometricDecryptCallback(jsonObject, this, directProcessAndUpdateTxn),
            BiometricErrorHandler(jsonObject, this, directProcessAndUpdateTxn),
            BiometricExpiryHandler(jsonObject, this, directProcessAndUpdateTxn),
            DismissLoaderAction(this)
        )
    }

    /**
     * Process the transaction through the headless SDK.
     */
    fun processTransactionWithHeadless(context: Context, jsonObject: JsonObject, directProcessAndUpdateTxn: Boolean) {

      // The UID is synchronized only when a non-empty UID is already stored. The config uid is
      // used first, then the transaction JSON's "uid". If neither is set, 308 is reported and
      // processing stops. With no stored UID, this block is skipped and processing continues.
      if (!TextUtils.isEmpty(preferenceHelper.getUID())){
          if (configParams.getUid()?.isNotEmpty() == true) {
              preferenceHelper.setUID(configParams.getUid().toString())
          } else {
              if (jsonObject.has("uid") && !TextUtils.isEmpty(jsonObject.get("uid").asString)) {
                  preferenceHelper.setUID(jsonObject.get("uid").asString)
              } else {
                  updateTransactionCallback?.onError(
                      308,
                      "Invalid parameters provided. Please check your input and try again."
                  )
                  logValidationFailure(
                      context,
                      "308",
                      "Invalid parameters provided. Please check your input and try again.",
                      "Missing UID in transaction update"
                  )
                  return
              }
          }
      }
            // Computed the same way as in callBiometricPrompt, but not passed to the log call
            // below.
            val txnId = if (jsonObject.has("txnId")) {
                jsonObject.get("txnId").toString()
            } else {
                preferenceHelper.getDeviceID()
            }
            EventLogUtil.logEvent(
                context,
                "TransactionProcessing",
                "PROCESS_TRANSACTION",
                configParams.getClientId(),
                configParams.getUid(),
                null,
                severity = Severity.High.name,
                eventType = EventType.Info.name,
                eventStatus = Status.Initiated.name
            )
            // Set immediately before processTransaction, so it applies to this call. The call
            // sends the shared pending-transaction flag and the direct flag, and
            // TransactionCallback receives this SDK and the context.
            val pendingTxnFlag = useCheckAndProcessStatusForPendingTxn
            useCheckAndProcessStatusForPendingTxn = false
            HeadlessTridentitySDK.getInstance().setSkipNextTransactionParameterProgress(true)
            HeadlessTridentitySDK.getInstance().processTransaction(
                context, jsonObject,
                pendingTxnFlag,
                directProcessAndUpdateTxn,
                TransactionCallback(this, context)
            )
        }

    private fun dispatchProcessTransactionToHeadless(
        context: Context,
        jsonObject: JsonObject,
        useCheckAndProcessStatusForPendingTxn: Boolean = false,
        directProcessAndUpdateTxn: Boolean = false
    ) {
        // Makes the same headless call as processTransactionWithHeadless, but without the UID
        // synchronization or the skip-progress flag. Both flags default to false.
        HeadlessTridentitySDK.getInstance().processTransaction(
            context, jsonObject,
            useCheckAndProcessStatusForPendingTxn,
            directProcessAndUpdateTxn,
            TransactionCallback(this, context)
        )
    }

    private fun checkSmsPermission() {
        // SdkHelper's check on the activity decides between continuing and reporting 391. The
        // class's own hasPermission check then chooses between the SIM-binding UI and the SMS
        // consent sheet.
        if (SdkHelper.hasPermission(activity, Manifest.permission.SEND_SMS)){
            if (hasPermission(Manifest.permission.SEND_SMS))
                onSmsPermissionGranted()
            else
                handleSmsDenied()
        }
        else{
            registrationStatusCallback?.onError(
                391,
                "Required permissions not granted. Please allow access in settings and try again."
            )

            EventLogUtil.logEvent(
                context,
                "Permission_Check",
                "failed",
                configParams.getClientId(),
                configParams.getUid(),
                "SMS missing",
                severity = Severity.High.name,
                eventType = EventType.Error.name,
                eventStatus = Status.Failure.name
            )
        }
    }

    /**
     * Handle SMS permission denial by showing the SMS consent bottom sheet.
     */
    private fun handleSmsDenied() {

        EventLogUtil.logEvent(
            context,
            "Permission_Check",
            "failed",
            configParams.getClientId(),
            configParams.getUid(),
            "SMS denied",
            severity = Severity.High.name,
            eventType = EventType.Error.name,
            eventStatus = Status.Failure.name
        )

        // The sheet is built and shown on the UI thread because this can be reached from a
        // background callback.
        activity.runOnUiThread{
            showCustomBottomSheet(this)}
    }

    /**
     * Handle successful SMS permission grant by showing the SIM binding UI.
     */
    private fun onSmsPermissionGranted() {
        // Logs the grant, then picks the SIM-binding path. With biometric-with-SIM-binding
        // enabled, the sheet opens with no timeout and deferred binding, and startBiometricSetup
        // runs once the sheet is ready. Otherwise the sheet opens with the TridentitySDK
        // registration timeout.
        EventLogUtil.logEvent(
            context,
            "Permission_Check",
            "success",
            configParams.getClientId(),
            configParams.getUid(),
            "SMS Permission Granted",
            severity = Severity.High.name,
            eventType = EventType.Info.name,
            eventStatus = Status.Success.name
        )

        if (SdkDefaults.featureConfig.enableBiometricWithSIMBindingFlow == true) {
            EventLogUtil.logEvent(
                context,
                "BIOMETRIC_PROMPT",
                "base_trident_sdk_biometric_prompt_invocation",
                configParams.getClientId(),
                configParams.getUid(),
                JsonObject().toString(),
                severity = Severity.Low.name,
                eventType = EventType.Info.name,
                eventStatus = Status.Initiated.name
            )
            // Biometric prompt starts once the sheet is ready
            customUI(0L, true, StartBiometricSetupAction(this))
        }else{
        customUI(TridentitySDK.getInstance().getConfigParams().getRegistrationTimeout())
        }
    }

    private fun handleTransactionError(
        callback: UpdateTransactionCallback,
        context: Context,
        message: String,
        reason: String = "Invalid transaction data"
    ) {
        // Always reports 308 with the generic message, and logs the given reason.
        callback.onError(308, "Invalid parameters provided. Please check your input and try again.")
        logValidationFailure(context, "308", "Invalid parameters provided. Please check your input and try again.", reason)
    }

    /**
     * Log validation failure event
     * @param context Application context
     * @param errorCode Error code to log
     * @param errorMsg Error message to log
     * @param reason Reason for the failure
     */
    private fun logValidationFailure(context: Context, errorCode: String, errorMsg: String, reason: String? = "Unknown") {
        // Logs the error JSON under a fixed event name with severity High.
        val message = createErrorJson(errorCode, errorMsg, reason)
        EventLogUtil.logEvent(
            context,
            "handleTranactionFailure",
            "api_failed",
            configParams.getClientId(),
            configParams.getUid(),
            message,
            severity = Severity.High.name,
            eventType = EventType.Info.name,
            eventStatus = Status.Initiated.name,
        )
    }

    private fun createErrorJson(code: String, message: String, reason: String? = null): String {
        // The "reason" key is added only when a reason is given. For example ("311", "x", null)
        // gives {"code":"311","message":"x"}.
        return JsonObject().apply {
            addProperty("code", code)
            addProperty("message", message)
            if (reason != null) {
                addProperty("reason", reason)
            }
        }.toString()
    }

    private fun requestConsentPermission(
        permission: String,
        context: BaseTridentSDK,
        appCompatActivity: AppCompatActivity
    ) {
        // "AUTO_TIME" opens the settings sheet. Every other tag goes through
        // ConsentPermissionHostFragment, whose grant and deny actions call back into the SDK with
        // the same tag.
        if ("AUTO_TIME" == permission){
            context.showOpenSettingsSheet(appCompatActivity)
        } else {
        ConsentPermissionHostFragment.request(
            appCompatActivity,
            permission,
            ConsentGrantedAction(context, permission),
            ConsentDeniedAction(context, permission)
        )
        }
    }
}
