/*
 * Exposes the headless SDK's entry points to a host app as one shared instance: configuring from a
 * JSON config, checking registration and binding state, sending the SIM-binding SMS, updating
 * consent, deregistering and processing transactions. Each public call stores its context and
 * callback in fields and rebuilds the preference helper. It then runs guards in a fixed order
 * (parameter validation, bank binding and SIM checks, the device checks in checkSecurity, then
 * client-token validation), and only after that hands work to HeadlessRepository or
 * UpdateTransactionRepo. Failures become CallbackResponse JSON with a numeric code, sent to the
 * callback of the running operation, often after stored banks are deregistered through
 * CustomerPreferenceManager and deRegister. configParams, preferenceHelper,
 * customerPreferenceManager, the stored callbacks and the localCheck flag are shared across calls,
 * so configSdk has to run first to fill in the config, preferences and context that later calls
 * read.
 */
package com.elvevio.tridentity_headless

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.telephony.SmsManager
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.webkit.URLUtil
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.scottyab.rootbeer.RootBeer
import com.elvevio.tridentity_headless.di.BaseCallback
import com.elvevio.tridentity_headless.di.BindingTokenCallBack
import com.elvevio.tridentity_headless.di.CheckConsentEligibilityCallBack
import com.elvevio.tridentity_headless.di.ConfigStatusCallback
import com.elvevio.tridentity_headless.di.ConsentCallBack
import com.elvevio.tridentity_headless.di.DeregCallback
import com.elvevio.tridentity_headless.di.FCMRegistrationCallback
import com.elvevio.tridentity_headless.di.FetchFeaturesCallBack
import com.elvevio.tridentity_headless.di.HeadlessITridentity
import com.elvevio.tridentity_headless.di.OfflineTransactionCallback
import com.elvevio.tridentity_headless.di.RegistrationStatusCallBack
import com.elvevio.tridentity_headless.di.SDkConfigCallBack
import com.elvevio.tridentity_headless.di.SMSCallBack
import com.elvevio.tridentity_headless.di.SimInfoCallBack
import com.elvevio.tridentity_headless.di.SimSelectorCallBack
import com.elvevio.tridentity_headless.di.TransactionHistoryCallback
import com.elvevio.tridentity_headless.di.UpdateDevice
import com.elvevio.tridentity_headless.di.UpdateRegStatusResponse
import com.elvevio.tridentity_headless.di.UpdateTransactionCallback
import com.elvevio.tridentity_headless.encryption.TokenStore
import com.elvevio.tridentity_headless.functional_repo.ConsentEligibilityFetcher
import com.elvevio.tridentity_headless.functional_repo.ConsentExceptionHandler
import com.elvevio.tridentity_headless.functional_repo.ConsentTimerTask
import com.elvevio.tridentity_headless.functional_repo.CoroutineErrorHandler
import com.elvevio.tridentity_headless.functional_repo.CrashHandler
import com.elvevio.tridentity_headless.functional_repo.FetchFeaturesTask
import com.elvevio.tridentity_headless.functional_repo.HeadlessRepository
import com.elvevio.tridentity_headless.functional_repo.RegistrationRepo
import com.elvevio.tridentity_headless.functional_repo.SdkConfigFetchCoroutine
import com.elvevio.tridentity_headless.functional_repo.TransactionHandler
import com.elvevio.tridentity_headless.functional_repo.UpdateExceptionHandlerAlias
import com.elvevio.tridentity_headless.functional_repo.UpdateTransactionCoroutine
import com.elvevio.tridentity_headless.functional_repo.UpdateTransactionRepo
import com.elvevio.tridentity_headless.functional_repo.UpdateUserActionCall
import com.elvevio.tridentity_headless.model.CallBackData
import com.elvevio.tridentity_headless.model.CallbackResponse
import com.elvevio.tridentity_headless.model.Config
import com.elvevio.tridentity_headless.model.CustomerData
import com.elvevio.tridentity_headless.model.FeatureConfig
import com.elvevio.tridentity_headless.model.ResponseObjectDevice
import com.elvevio.tridentity_headless.model.RootedPackageInfo
import com.elvevio.tridentity_headless.util.CODE_300
import com.elvevio.tridentity_headless.util.CODE_302
import com.elvevio.tridentity_headless.util.CODE_303
import com.elvevio.tridentity_headless.util.CODE_308
import com.elvevio.tridentity_headless.util.CODE_310
import com.elvevio.tridentity_headless.util.CODE_311
import com.elvevio.tridentity_headless.util.CODE_331
import com.elvevio.tridentity_headless.util.CODE_332
import com.elvevio.tridentity_headless.util.CODE_333
import com.elvevio.tridentity_headless.util.CODE_367
import com.elvevio.tridentity_headless.util.CODE_392
import com.elvevio.tridentity_headless.util.CODE_401
import com.elvevio.tridentity_headless.util.CustomerPreferenceManager
import com.elvevio.tridentity_headless.util.EventType
import com.elvevio.tridentity_headless.util.GsonHolder
import com.elvevio.tridentity_headless.util.IPreferenceHelper
import com.elvevio.tridentity_headless.util.JsonResponseValidator
import com.elvevio.tridentity_headless.util.PrefsUtil
import com.elvevio.tridentity_headless.util.Severity
import com.elvevio.tridentity_headless.util.Status
import com.elvevio.tridentity_headless.util.TRIDENTITY_SECRET_HASH
import com.elvevio.tridentity_headless.util.TRIDENTITY_STATUS
import com.elvevio.tridentity_headless.util.TotpUtils
import com.elvevio.tridentity_headless.util.availableSIMCheck
import com.elvevio.tridentity_headless.util.deRegister
import com.elvevio.tridentity_headless.util.event_time
import com.elvevio.tridentity_headless.util.isBiometricNotSupported
import com.elvevio.tridentity_headless.util.isSimDeactivated
import com.elvevio.tridentity_headless.util.logEvents
import com.elvevio.tridentity_headless.util.scheduleOnce
import com.elvevio.tridentity_headless.util.simSwapCheck
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * One object serves every public call, so state written by one call (context, callbacks, config,
 * localCheck) is what later calls and the asynchronous repository callbacks see. A new call of the
 * same kind replaces the earlier call's callback instead of queueing it.
 */
class HeadlessTridentitySDK : HeadlessITridentity {

    /**
     * The companion is built from SingletonHolder with the no-argument constructor reference, so
     * the shared instance starts with default field values until configSdk fills them in.
     * launchTransactionWork reaches that instance through getInstance().
     */
    companion object : SingletonHolder<HeadlessTridentitySDK>(::HeadlessTridentitySDK) {
        /**
         * One Gson instance serializes every CallbackResponse sent to merchant callbacks and
         * parses the Config and ResponseObjectDevice inputs.
         */
        private val gson = Gson()

        /**
         * Marked volatile so a write from one thread is seen by reads on other threads. The custom
         * setter stamps the time only on a true assignment; setting it back to false leaves the
         * last timestamp in place.
         */
        @Volatile
        var isRegistrationInitiationLogged: Boolean = false
            set(value) {
                field = value
                if (value) {
                    // Epoch milliseconds of the moment the flag turned true. For example, setting
                    // the flag at 1_700_000_000_000 stores that value, and a later false write
                    // keeps it.
                    registrationInitiationTimestamp = System.currentTimeMillis()
                }
            }

        /**
         * Stays 0 until isRegistrationInitiationLogged is first set to true. It is private to the
         * companion, so only that setter writes it.
         */
        private var registrationInitiationTimestamp: Long = 0L

        internal val instance: HeadlessTridentitySDK
            get() = getInstance()
    }

    /**
     * Read through getContext() by nearly every helper; it is a lateinit property, so any read
     * before the first setContext call throws UninitializedPropertyAccessException.
     */
    internal lateinit var context: Context
    /**
     * Only configSdk assigns this, and it assigns the same Context that it stores as context.
     */
    private lateinit var activity: Context
    /**
     * The callback fields below hold the listener of the most recent call of each kind. Error and
     * success helpers pick among them by operation type (0 config, 1 binding status, 2
     * transaction, else history), so a field left null makes that path report nothing.
     */
    internal var transactionHistoryCallback: TransactionHistoryCallback? = null
    internal var updateTransactionCallback: UpdateTransactionCallback? = null
    private var offlineTransactionCallback: OfflineTransactionCallback? = null
    private var registrationStatusCallback: RegistrationStatusCallBack? = null
    internal var smsCallBack: SMSCallBack? = null
    internal var consentCallBack: ConsentCallBack? = null
    private var bindingTokenCallBack: BindingTokenCallBack? = null
    internal var deregisterCallBack: DeregCallback? = null
    /**
     * checkRegistrationStatus stores its listener here rather than in registrationStatusCallback.
     * notifyRegistrationError falls back to this field when no callback is passed.
     */
    internal var bindingStatusCallBack: RegistrationStatusCallBack? = null
    private var simInfoCallBack: SimInfoCallBack? = null
    internal var fetchFeaturesCallBack: FetchFeaturesCallBack? = null
    internal var fcmRegistrationCallback: FCMRegistrationCallback? = null
    private var updateStatusResponse: UpdateRegStatusResponse? = null
    internal var checkConsentEligibilityCallBack : CheckConsentEligibilityCallBack?=null
    internal var simSelectorCallBack : SimSelectorCallBack?=null
    internal var configStatusCallback: ConfigStatusCallback? = null
    internal var updateDevice : UpdateDevice? =null
    /**
     * A lateinit property set only through setEnv; getEnv throws until then. The config's env
     * value goes to preferences in setInitPrefsAsync, not into this field.
     */
    private lateinit var env : String

    //local variables
    internal var configParams: Config = Config()
    /**
     * True only when the raw config JSON contains the key sdk_platform, even with a null value. It
     * decides whether sdkPlatformHeaderOrNull returns a header at all.
     */
    private var sdkPlatformPresent: Boolean = false
    /**
     * Mirrors the isLocalCheck argument of checkRegistrationStatus while that call runs, and a
     * finally block resets it. While it is true, security failures report through
     * notifyRegistrationError and several deregistration branches skip the server call.
     */
    private var localCheck: Boolean = false
    // Lock flags used to avoid double-firing parameter/biometric progress events for flows
    // that internally invoke processTransaction. When the outer flow logs these steps itself
    // it sets the corresponding flag to true, and the nested processTransaction call will
    // skip firing the duplicate event once.
    private var skipNextTransactionParameterProgress: Boolean = false
    private var skipNextTransactionBiometricProgress: Boolean = false

    /**
     * Created in setInitPrefsAsync, in checkRegistrationStatus, or lazily by helpers that test
     * isInitialized. validateBankBinding and the biometric step of checkSecurity read it without
     * that test, so one of those initializing paths must have run first.
     */
    private lateinit var customerPreferenceManager: CustomerPreferenceManager

    /**
     * Defaults to an empty FeatureConfig; only the setter replaces it.
     */
    internal var featureConfig: FeatureConfig = FeatureConfig()
    /**
     * Reassigned with a fresh PrefsUtil at the start of most entry points and inside
     * checkSecurity. Reading it before the first assignment throws, because it is lateinit.
     */
    internal lateinit var preferenceHelper: IPreferenceHelper
    /**
     * Raw config passed to configSdk; setInitPrefsAsync parses it and checks it for the
     * sdk_platform key.
     */
    private lateinit var jsonObject: JsonObject

    /**
     * Epoch milliseconds, kept as a string, of the last passed security check; "0" stands for
     * never. checkSecurity reloads it from preferences on each call and parses it with toLong.
     */
    private var lastUserActivityTime : String ="0"
    /**
     * Set from processTransaction's checkAndProcess argument on the normal path and read by the
     * transaction branch of performPostSecurityAction as the zero-touch flag.
     * launchTransactionWork clears it.
     */
    private var pendingCheckAndProcess : Boolean = false
    /**
     * The SupervisorJob keeps one failing child, such as a cancelled config deferred, from
     * cancelling the scope for later configSdk calls. Work launched here runs on the main thread
     * unless a dispatcher is given, as the IO preference load does.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // Track active config operation
    private var configJob: Job? = null
    /**
     * Completes when setInitPrefsAsync finishes; both configJob variants await it before checking
     * security, so the config values are in place first.
     */
    internal var configDeferred: Deferred<Unit>? = null

    // Mutex to prevent race conditions during preference initialization
    private val initMutex = Mutex()

    /**
     * Receivers for the sent and delivered SMS broadcasts, set in initiateSIMBindingProcess and
     * removed by unRegisterSMSReceivers. Being lateinit, their getters throw until the first SMS
     * binding attempt.
     */
    private lateinit var smsSentReceiver: BroadcastReceiver
    private lateinit var smsDeliveredReceiver: BroadcastReceiver

    /**
     * Logs one IntactCheck event. Success logs command local_pass, Low severity and Info type,
     * with no message or error code. Failure logs local_failed_errorCode, High severity and Error
     * type, with the given code. The fallback map always carries reason = message.toString(), so a
     * success call logs the text "null" there. Example: logIntactCheckEvent("AIRPLANE_MODE", 367)
     * logs a failure with errorCode 367 and reason AIRPLANE_MODE.
     */
    private fun logIntactCheckEvent(
        message: String? = null,
        errorCode: Int? = null,
        isSuccess: Boolean = false
    ) {
        logEvents(
            getContext(),
            "IntactCheck",
            if (isSuccess) "local_pass" else "local_failed_errorCode",
            preferenceHelper.getApiKey(),
            preferenceHelper.getUID(),
            if (isSuccess) null else message,
            System.currentTimeMillis().toString(),
            if (isSuccess) Severity.Low.name else Severity.High.name,
            eventType = if (isSuccess) EventType.Info.name else EventType.Error.name,
            status = if (isSuccess) Status.Success.name else Status.Failure.name,
            fallback = mapOf("reason" to message.toString()),
            errorCode = if (isSuccess) null else errorCode
        )
    }

    /**
     * Runs on the IO dispatcher from configSdk and must finish before any security check reads
     * configParams. Order matters: the device id is fixed first, then the JSON is parsed, then the
     * parsed values are copied into preferences, and last the customer manager and transaction id
     * are set.
     */
    internal suspend fun setInitPrefsAsync() {
        initMutex.withLock {
            // A blank stored id or the literal text "null" counts as missing and gets a new random
            // UUID; any other stored id is kept. So a stored "null" becomes something like
            // "3f2a…-…", and an existing "abc-123" is kept as it is.
            val deviceId = preferenceHelper.getDeviceID().takeIf { !it.isBlank() && it != "null" }
                ?: UUID.randomUUID().toString()
            preferenceHelper.setDeviceID(deviceId)
            // Checked on the raw JSON before parsing, so a key present with a null value still
            // turns the platform header on.
            sdkPlatformPresent = getJsonObject().has("sdk_platform")
            // Replaces the whole configParams object, so no value from an earlier configSdk call
            // carries into this one.
            configParams = gson.fromJson(getJsonObject(), Config::class.java)
            preferenceHelper.setApiKey(configParams.clientId ?: "")
            preferenceHelper.setClientId(configParams.clientId ?: "")
            preferenceHelper.setBankid(configParams.bankId ?: "")
            preferenceHelper.setMobileNum(configParams.mobileNumber ?: "")
            preferenceHelper.setMerchantName(configParams.merchantName ?: "")
            preferenceHelper.setTxnAmount(configParams.txnAmount ?: "")
            preferenceHelper.setAppClosure(configParams.appToggling)
            preferenceHelper.setblockSSandSM(configParams.blockSSandSM)
            preferenceHelper.setMalwareStatus(configParams.malware)
            preferenceHelper.setUSBStatus(configParams.usbDebugging)
            preferenceHelper.setEnv(configParams.env)
            // Only an exact empty string skips this block; a null authType still enters it and
            // stores empty bin id and auth type. BIOMETRIC or PUSH, in any letter case, also
            // switches on the matching flag. Example: "biometric" sets biometric enabled, while
            // "OTP" is stored without setting either flag.
            if (configParams.authType != "") {
                preferenceHelper.setBinId(configParams.binId ?: "")
                preferenceHelper.setAuthType(configParams.authType ?: "")
                if (configParams.authType.equals("BIOMETRIC", ignoreCase = true)) {
                    preferenceHelper.setBiometricEnabled(true)
                } else if (configParams.authType.equals("PUSH", ignoreCase = true)) {
                    preferenceHelper.setPushEnabled(true)
                }
            }
            // Built from the current context here, so later helpers find it initialized after
            // configSdk. The transaction id is then stored only when non-empty.
            customerPreferenceManager = CustomerPreferenceManager(getContext())
            setTransactionId(getContext(), configParams.txnId ?: "")
        }
    }

    /**
     * Turns the callback-based validateClientToken into a suspending Boolean. Passing true for
     * directProcessAndUpdateTxn makes a good token call the success lambda instead of
     * performPostSecurityAction, so configSdk can still run checkSecurity itself afterwards. The
     * coroutine waits until one lambda resumes it; cancelling configJob cancels the wait.
     */
    internal suspend fun awaitTokenValidation(action: Int, jsonObject: JsonObject): Boolean =
        suspendCancellableCoroutine { continuation ->
            validateClientToken(
                action,
                jsonObject,
                true,
                { continuation.resume(true) },
                { continuation.resume(false) }
            )
        }

    /**
     * Stores the UpdateDevice listener before calling registerDevice(0), so it can be read back
     * through getUpdateDevice. tokenCheck action 3 calls this once a client token exists.
     */
    internal fun mRegister(context: Context, responseCallback: UpdateDevice) {
        setContext(context)
        updateDevice = responseCallback
        HeadlessRepository(context, Dispatchers.Main).registerDevice(0)
    }

    /**
     * Reads the deRegReason field from a JSON reply. Non-JSON text or a missing field yields the
     * fallback. Example: {"deRegReason":"Card removed"} gives "Card removed", while "timeout"
     * gives the fallback.
     */
    internal fun deregApiMessage(apiResponse: String, fallback: String): String {
        return try {
            JSONObject(apiResponse).optString("deRegReason", fallback)
        } catch (e: Exception) {
            fallback
        }
    }

    /**
     * Used when validateBankBinding finds no usable stored binding. If any customer is stored,
     * everything is wiped through deregisterForDifferentDevice. Otherwise the repository's
     * deRegisterImp runs with the fixed message. Both outcomes, success or error, end in
     * notifyMerchantAfterAutoDereg, so the merchant always gets onError, with code 305 when the
     * response has none.
     */
    internal fun handleMissingCustomerDeregistration(
        callback: BaseCallback,
        callbackResponse: CallbackResponse
    ) {
        val errorMessage = "Fingerprint is disabled due to app reinstallation or device change. Set it up again to make payments without OTP."
        if (hasAnyCustomer()) {
            deregisterForDifferentDevice(getContext(), object : DeregCallback {
                override fun onSuccess(successResponse: String) {
                    // Even a successful deregistration is sent to the merchant as onError, because
                    // the operation the merchant asked for cannot go on with biometrics disabled.
                    notifyMerchantAfterAutoDereg(callback, callbackResponse.code ?: "305", errorMessage, successResponse)
                }

                override fun onError(errorResponse: String) {
                    notifyMerchantAfterAutoDereg(callback, callbackResponse.code ?: "305", errorMessage, errorResponse)
                }
            })
        } else {
            HeadlessRepository(getContext(), Dispatchers.Main).deRegisterImp(
                object : DeregCallback {
                    override fun onSuccess(successResponse: String) {
                        notifyMerchantAfterAutoDereg(callback, callbackResponse.code ?: "305", errorMessage, successResponse)
                    }

                    override fun onError(errorResponse: String) {
                        notifyMerchantAfterAutoDereg(callback, callbackResponse.code ?: "305", errorMessage, errorResponse)
                    }
                },
                errorMessage
            )
        }
    }

    /**
     * Starts the server-side binding status check on a fresh repository; callers first make sure a
     * client token exists.
     */
    internal fun mCheckBindingStatus() {
        HeadlessRepository(getContext(), Dispatchers.Main).checkRegistrationStatus()
    }

    /**
     * Always calls onError on the merchant callback. The message is the deRegReason from the API
     * reply when it parses, otherwise messageFallback. Example: code "392" with the reply "network
     * error" sends {code:392, message:<fallback>}.
     */
    internal fun notifyMerchantAfterAutoDereg(
        merchant: BaseCallback,
        merchantCode: String,
        messageFallback: String,
        apiResponse: String
    ) {
        val response = CallbackResponse()
        response.code = merchantCode
        response.message = deregApiMessage(apiResponse, messageFallback)
        merchant.onError(gson.toJson(response).toString())
    }

    /**
     * Turns known numeric codes into fixed reason labels for local-check errors. Unknown codes
     * fall back to the message, or to an empty string when the message is null. Example: ("x",
     * "333") gives ROOT_DETECTED; ("Timed out", "500") gives "Timed out".
     */
    private fun mapErrorCodeToReason(message: String?, code: String?): String {
        return when (code) {
            "302" -> "BIOMETRIC_UNSUPPORTED"
            "303" -> "BIOMETRIC_NOT_ENROLLED"
            "305" -> "BIOMETRIC_DISABLED"
            "308" -> "code308InvalidParameters"
            "331" -> "USB_DEBUGGING"
            "333" -> "ROOT_DETECTED"
            "367" -> "AIRPLANE_MODE"
            "391" -> "PERMISSION_FAILED"
            "392" -> "SIM_MOVEMENT"
            else -> message ?: ""
        }
    }

    /**
     * Throws UninitializedPropertyAccessException before the first setContext, so every entry
     * point sets the context before doing anything that logs.
     */
    fun getContext(): Context {
        return context
    }

    fun setContext(context: Context) {
        this.context = context
    }

    /**
     * Only configSdk sets this, to the same Context as getContext(); calling it before configSdk
     * throws.
     */
    fun getActivity(): Context {
        return activity
    }

    fun setActivity(activity: Context) {
        this.activity = activity
    }

    /**
     * Plain getters and setters for the per-operation callbacks. Other components reach the
     * listener of the running operation through them; for example, launchTransactionWork passes
     * getUpdateTransactionCallback() to its coroutine error handler. Clearing one with null makes
     * later notifications for that operation type go nowhere.
     */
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

    fun getOfflineTransactionCallback(): OfflineTransactionCallback? {
        return offlineTransactionCallback
    }

    fun setOfflineTransactionCallback(offlineTransactionCallback: OfflineTransactionCallback?) {
        this.offlineTransactionCallback = offlineTransactionCallback
    }

    fun getRegistrationStatusCallback(): RegistrationStatusCallBack? {
        return registrationStatusCallback
    }

    fun setRegistrationStatusCallback(registrationStatusCallback: RegistrationStatusCallBack?) {
        this.registrationStatusCallback = registrationStatusCallback
    }

    fun getSmsCallBack(): SMSCallBack? {
        return smsCallBack
    }

    fun setSmsCallBack(smsCallBack: SMSCallBack?) {
        this.smsCallBack = smsCallBack
    }

    fun getConsentCallBack(): ConsentCallBack? {
        return consentCallBack
    }

    fun setConsentCallBack(consentCallBack: ConsentCallBack?) {
        this.consentCallBack = consentCallBack
    }

    fun getBindingTokenCallBack(): BindingTokenCallBack? {
        return bindingTokenCallBack
    }

    fun setBindingTokenCallBack(bindingTokenCallBack: BindingTokenCallBack?) {
        this.bindingTokenCallBack = bindingTokenCallBack
    }

    fun getDeregisterCallBack(): DeregCallback? {
        return deregisterCallBack
    }

    fun setDeregisterCallBack(deregisterCallBack: DeregCallback?) {
        this.deregisterCallBack = deregisterCallBack
    }

    fun getBindingStatusCallBack(): RegistrationStatusCallBack? {
        return bindingStatusCallBack;
    }

    fun setBindingStatusCallBack(bindingStatusCallBack: RegistrationStatusCallBack?) {
        this.bindingStatusCallBack = bindingStatusCallBack
    }
    fun getSimInfoCallBack(): SimInfoCallBack? {
        return simInfoCallBack;
    }

    fun setSimInfoCallBack(simInfoCallBack: SimInfoCallBack?) {
        this.simInfoCallBack = simInfoCallBack
    }

    fun getFetchFeaturesCallBack(): FetchFeaturesCallBack? {
        return fetchFeaturesCallBack;
    }

    fun setFetchFeaturesCallBack(fetchFeaturesCallBack: FetchFeaturesCallBack?) {
        this.fetchFeaturesCallBack = fetchFeaturesCallBack
    }

    fun getFcmRegistrationCallback(): FCMRegistrationCallback? {
        return fcmRegistrationCallback
    }

    fun setFcmRegistrationCallback(fcmRegistrationCallback: FCMRegistrationCallback?) {
        this.fcmRegistrationCallback = fcmRegistrationCallback
    }

    fun getUpdateStatus(): UpdateRegStatusResponse? {
        return updateStatusResponse
    }

    fun setUpdateStatus(updateStatusResponse: UpdateRegStatusResponse?) {
        this.updateStatusResponse = updateStatusResponse;
    }

    internal val updateStatus: UpdateRegStatusResponse?
        get() = updateStatusResponse

    fun getCheckConsentEligibilityCallBack(): CheckConsentEligibilityCallBack? {
        return checkConsentEligibilityCallBack
    }

    fun setCheckConsentEligibilityCallBack(checkConsentEligibilityCallBack: CheckConsentEligibilityCallBack?) {
        this.checkConsentEligibilityCallBack = checkConsentEligibilityCallBack
    }

    fun getSimSelectorCallBack(): SimSelectorCallBack? {
        return simSelectorCallBack
    }

    fun setSimSelectorCallBack(simSelectorCallBack: SimSelectorCallBack?) {
        this.simSelectorCallBack = simSelectorCallBack
    }

    fun getConfigStatusCallback(): ConfigStatusCallback? {
        return configStatusCallback
    }

    fun setConfigStatusCallback(configStatusCallback: ConfigStatusCallback?) {
        this.configStatusCallback = configStatusCallback
    }

    fun getUpdateDevice(): UpdateDevice? {
        return updateDevice
    }

    fun setUpdateDevice(updateDevice: UpdateDevice?) {
        this.updateDevice = updateDevice
    }

    /**
     * Throws until setEnv has been called, because env is lateinit.
     */
    fun getEnv(): String {
        return env;
    }

    fun setEnv(env : String) {
        this.env = env
    }

    /**
     * setConfigParams swaps the whole Config but does not recompute sdkPlatformPresent, which only
     * setInitPrefsAsync sets.
     */
    fun getConfigParams() : Config{
        return this.configParams;
    }

    fun setConfigParams(configParams: Config) {
        this.configParams = configParams
    }

    /**
     * When an outer flow sets one of these flags to true, the next processTransactionInternal or
     * checkPostSecurity skips the matching progress event once and sets the flag back to false.
     */
    fun getSkipNextTransactionParameterProgress(): Boolean {
        return skipNextTransactionParameterProgress
    }

    fun setSkipNextTransactionParameterProgress(skipNextTransactionParameterProgress: Boolean) {
        this.skipNextTransactionParameterProgress = skipNextTransactionParameterProgress
    }

    fun getSkipNextTransactionBiometricProgress(): Boolean {
        return skipNextTransactionBiometricProgress
    }

    fun setSkipNextTransactionBiometricProgress(skipNextTransactionBiometricProgress: Boolean) {
        this.skipNextTransactionBiometricProgress = skipNextTransactionBiometricProgress
    }

    /**
     * Performs a best-effort check to determine whether the current deregistration
     * event originated from an app clear/re-installation or a device change.
     *
     * - If there is no cached info for the customer-bank, assume app reinstallation or a fresh device (true)
     * - If there is cached info but all card IDs are blank, treat as UID mismatch or cleared data (true)
     * - Otherwise false
     */
    internal fun resolveDifferentDeviceForAutoDereg(context: Context): Boolean {
        // Local intact-check path should not trigger an extra callback here
        if (localCheck) {
            return false
        }

        val customerId = configParams.customerId
        val bankId = configParams.bankId

        if (customerId.isNullOrBlank() || bankId.isNullOrBlank()) {
            // Cannot resolve cached mapping without both identifiers
            return true
        }

        if (!::customerPreferenceManager.isInitialized) {
            customerPreferenceManager = CustomerPreferenceManager(context)
        }

        val storedBank = customerPreferenceManager.getBankById(customerId, bankId)
        if (storedBank == null) {
            // No cached info for this customer/bank => likely app reinstalled or device changed
            return true
        }

        // If cached bank exists but has no valid card IDs, typical of UID mismatch/cleared data
        val cards = storedBank.cards
        if (cards.isEmpty()) {
            return true
        }

        // Example: card ids "" and " " give no valid id, so the result is true. A single card with
        // id "c1" makes it false, which means the auto-deregistration is not treated as a device
        // change.
        val hasValidCardId = cards.any { !it.cardid.isBlank() }
        return !hasValidCardId
    }

    fun getFeatureConfig(): FeatureConfig {
        return featureConfig
    }

    fun setFeatureConfig(featureConfig: FeatureConfig) {
        this.featureConfig = featureConfig
    }

    /**
     * Throws until setPreferenceHelper has run; most entry points set it on entry.
     */
    fun getPreferenceHelper(): IPreferenceHelper {
        return preferenceHelper
    }

    fun setPreferenceHelper(preferenceHelper: IPreferenceHelper) {
        this.preferenceHelper = preferenceHelper
    }

    /**
     * Holds the config JSON given to configSdk; reading it earlier throws.
     */
    fun getJsonObject(): JsonObject {
        return jsonObject
    }

    fun setJsonObject(jsonObject: JsonObject) {
        this.jsonObject = jsonObject

    }

    /**
     * The value written here holds only until the next checkSecurity call, which reloads it from
     * preferences.
     */
    fun getLastUserActivityTime(): String {
        return lastUserActivityTime
    }

    fun setLastUserActivityTime(lastUserActivityTime: String) {
        this.lastUserActivityTime = lastUserActivityTime
    }
    
    /**
     * Deregister user for different device - automatically clears ALL customers, banks, cards and sets transaction count to 0
     */
    fun deregisterForDifferentDevice(
        context: Context,
        deregCallback: DeregCallback
    ) {
        // Every stored customer, with its banks and cards, is cleared before the server call
        CustomerPreferenceManager(context).saveCustomerData(CustomerData(emptyList()))
        deRegister(
            context,
            reason = "",
            deregTimestamp = System.currentTimeMillis(),
            isCustIdReq = false,
            deregCallback = deregCallback,
            differentDeviceOverride = true
        )
    }
    
    /**
     * Retrieves customer data from CustomerPreferenceManager.
     *
     * @return CustomerData object containing all stored customer, bank, and card information,
     *         or null if no data is found
     */
    fun getCustomerData(): CustomerData? {
        // Builds its own CustomerPreferenceManager from the current context instead of the shared
        // field, so it works before the field is initialized, as long as a context has been set.
        val manager = CustomerPreferenceManager(getContext())
        return manager.getCustomerData()
    }

    /**
     * Returns the configured binding type when the configured customer and bank are stored.
     *
     * @return The binding type if found, null otherwise
     */
    fun getBindingType(): String? {
        // Returns the bindingType from the current config, not a stored value, and only when both
        // the customer and that customer's bank are stored. Null ids are turned into the text
        // "null" by toString, so a config without a customer id looks up a customer literally
        // named "null".
        val manager = CustomerPreferenceManager(getContext())
        if (manager.isCustomerExists(configParams.customerId.toString())) {
            return if (manager.isBankExistsForCustomer(configParams.customerId.toString(), configParams.bankId.toString())) {
                configParams.bindingType
            } else {
                null
            }
        }
        return null
    }

    internal val bindingType: String?
        get() = getBindingType()

    override fun configSdk(
        context: Context,
        jsonObject: JsonObject,
        configStatusCallback: ConfigStatusCallback
    ) {
        // Context, activity and callback are stored first so that the catch block and later
        // helpers can report. deregisterCallBack is cleared so a deregistration listener from an
        // earlier session is not reused.
        try {
            // Initialize contexts immediately for callbacks
            setContext(context)
            setActivity(context)
            this.configStatusCallback = configStatusCallback
            deregisterCallBack = null
            setJsonObject(jsonObject)

            // Cancel any existing config operations
            configJob?.cancel()
            configDeferred?.cancel()

            // Must be set before the async block, because setInitPrefsAsync reads and writes
            // through preferenceHelper.
            setPreferenceHelper(PrefsUtil(context))

            // Initialize preferences asynchronously
            configDeferred = coroutineScope.async(Dispatchers.IO) {
                setInitPrefsAsync()
            }

            val configErrorHandler = CoroutineExceptionHandler { _, e ->
                notifyCallbackException(configStatusCallback, e as? Exception ?: Exception(e))
            }

            // Check network connectivity before proceeding
            if (isNetworkAvailable(context)) {
                configJob = coroutineScope.launch(configErrorHandler) {
                    configDeferred?.await()
                    if (awaitTokenValidation(0, jsonObject) && checkSecurity(0)) {
                        performPostSecurityAction(0, jsonObject)
                    }
                }
            } else {
                // Offline: token validation is skipped, and success needs only the security checks
                // against the parsed config.
                configJob = coroutineScope.launch(configErrorHandler) {
                    configDeferred?.await()
                    setContext(context)
                    if (checkSecurity(0)) {
                        notifyCallbackSuccess("Configuration Successful", configStatusCallback)
                    }
                }
            }
        } catch (e: Exception) {
            notifyCallbackException(configStatusCallback, e)

            // The failure may happen before preferenceHelper exists, so empty ids are logged in
            // that case instead of throwing again.
            val clientId = if (::preferenceHelper.isInitialized) getPreferenceHelper().getApiKey() else ""
            val uid = if (::preferenceHelper.isInitialized) getPreferenceHelper().getUID() else ""
            logEvents(
                context,
                "Config",
                "api_failed",
                clientId,
                uid,
                e.message,
                (System.currentTimeMillis()).toString(),
                Severity.High.name,
                eventType = EventType.Error.name,
                status = Status.Failure.name,
                errorCode = CODE_311.toInt()
            )
        }
    }

    /**
     * Returns tdyUrl from the config last parsed by configSdk.
     */
    fun getUrl(): String {
        return configParams.tdyUrl
    }

    internal val url: String
        get() = getUrl()

    /**
     * Validates if a URL string is syntactically correct (scheme, host present).
     */
    fun isValidURL(url: String?): Boolean {
        // Null or blank input is rejected before URLUtil.isValidUrl, which then checks the prefix
        // form of the URL.
        if (url.isNullOrBlank()) return false
        return URLUtil.isValidUrl(url)
    }

    /**
     * Builds the Base64 encoded sdk platform header from the configured sdk_platform entries,
     * with this SDK's own entry appended. Returns null when sdk_platform was not configured.
     */
    fun sdkPlatformHeaderOrNull(): String? {
        if (!sdkPlatformPresent) {
            return null
        }
        // Accepts three shapes: a JSON array (only its object elements are kept), a single object,
        // or a string holding JSON that is itself an array or object. Any other shape adds
        // nothing, and the SDK's own entry is still appended.
        val raw = configParams.sdkPlatform
        val collected = JsonArray()
        if (raw != null && raw !is JsonNull) {
            if (raw.isJsonArray) {
                for (element in raw.asJsonArray) {
                    if (element.isJsonObject) {
                        // deepCopy keeps the header array from sharing JSON nodes with
                        // configParams.
                        collected.add(element.asJsonObject.deepCopy())
                    }
                }
            } else if (raw.isJsonObject) {
                collected.add(raw.asJsonObject.deepCopy())
            } else if (raw.isJsonPrimitive && raw.asJsonPrimitive.isString) {
                val text = raw.asString.trim()
                if (text.isNotEmpty()) {
                    try {
                        val parsed = GsonHolder.gson.fromJson(text, JsonElement::class.java)
                        if (parsed != null) {
                            if (parsed.isJsonArray) {
                                for (element in parsed.asJsonArray) {
                                    if (element.isJsonObject) {
                                        collected.add(element.asJsonObject.deepCopy())
                                    }
                                }
                            } else if (parsed.isJsonObject) {
                                collected.add(parsed.asJsonObject.deepCopy())
                            }
                        }
                    } catch (e: Exception) {
                        // Unparseable sdk_platform text is ignored
                    }
                }
            }
        }
        // The collected entries go first and this SDK's entry is always last. Example:
        // sdk_platform = [{"platform":"ios"}, 5] gives [{"platform":"ios"}, {sdk entry}]. A
        // present but null sdk_platform gives only [{sdk entry}]. The JSON text is UTF-8 encoded
        // and then Base64 encoded with NO_WRAP, so the header has no line breaks.
        val merged = JsonArray()
        for (index in 0 until collected.size()) {
            merged.add(collected.get(index))
        }
        val sdkEntry = JsonObject()
        sdkEntry.addProperty("platform", "android")
        sdkEntry.addProperty("name", "Tridentity SDK")
        sdkEntry.addProperty("version", "2.0.5")
        merged.add(sdkEntry)
        return Base64.encodeToString(merged.toString().toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
    }

    fun sdkConfig(context: Context, callback: SDkConfigCallBack?) {
        // The fetch runs on the IO dispatcher with a handler built from the repository and
        // callback, so a failure there goes to that handler. The Job is stored as
        // repository.job so it can be cancelled.
        val repository = HeadlessRepository(context, Dispatchers.Main)
        repository.job = CoroutineScope(
            Dispatchers.IO + UpdateExceptionHandlerAlias(CoroutineExceptionHandler.Key, repository, callback)
        ).launch {
            SdkConfigFetchCoroutine(repository, callback).run()
        }
    }

    override fun setSimInfo(
        context: Context,
        jsonObject: JsonObject,
        simInfoCallBack: SimInfoCallBack?
    ) {

        // The callback and context are stored and the preferences refreshed before logging,
        // because logEvents needs both the context and the preference values. The whole input JSON
        // is logged.
        this.simInfoCallBack = simInfoCallBack
        setContext(context);
        setPreferenceHelper(PrefsUtil(context))
        logEvents(
            context,
            "SET_SIM_INFO ",
            "Set SIM Info",
            preferenceHelper.getApiKey(),
            preferenceHelper.getUID(),
            jsonObject.toString(),
            (System.currentTimeMillis()).toString(),
            Severity.Low.name,
            eventType = EventType.Info.name,
            status = Status.Initiated.name,
            errorCode = null
        )

        // Validate required SIM parameters
        if (jsonObject.has("subscriptionId") && !jsonObject.get("subscriptionId").asString.isNullOrEmpty() &&
            jsonObject.has("simIndex") && !jsonObject.get("simIndex").asString.isNullOrEmpty()) {
            // Update local SIM data in PreferenceManager
            jsonObject.get("subscriptionId")?.asInt?.also { mSubscriptionId ->
                getPreferenceHelper().setSubscriptionId(mSubscriptionId)
            }
            jsonObject.get("simIndex")?.asInt?.also { mSimIndex ->
                getPreferenceHelper().setSIMIndex(mSimIndex)
            }

            notifyCallbackSuccess("Details updated Successfully", simInfoCallBack)
        } else {
            val errMsg = "Missing SUBSCRIPTION_ID or SIM_INDEX in setSimInfo"
            // A missing key returns code 308 with the generic message; the specific reason is only
            // logged.
            notifyValidationError(simInfoCallBack, "308", "Invalid parameters provided. Please check your input and try again.", errMsg)
        }
    }

    /**
     * A non-empty bindingType in the config marks an add-on registration. That changes how
     * checkSecurity treats deregistered or missing banks.
     */
    fun isAddOnRegistrationFlow(): Boolean {
        return !configParams.bindingType.isNullOrEmpty()
    }

    internal val isAddOnRegistrationFlow: Boolean
        get() = isAddOnRegistrationFlow()

    /**
     * Checks if there are any stored customers in CustomerPreferenceManager
     */
    fun hasAnyCustomer(): Boolean {
        // Created lazily from the current context so this can be called before configSdk has built
        // the manager.
        if (!::customerPreferenceManager.isInitialized) {
            customerPreferenceManager = CustomerPreferenceManager(getContext())
        }
        return customerPreferenceManager.hasAnyCustomers()
    }

    /**
     * Reports a security issue to the callback matching the action type
     * (0 = config, 1 = binding status, 2 = transaction, otherwise transaction history).
     */
    fun throwErrorOnSecurityIssue(
        callbackTridentType : Any?,
        callbackResponse: CallbackResponse
    ) {
        // The failure is logged as a progress event before the callback is chosen, so it is
        // recorded even when no callback is set.
        sendTransactionProgressEvent("api_failed", callbackResponse.toString(), Severity.High.name, EventType.Error.name, Status.Failure.name, callbackResponse.code?.toIntOrNull())
        // For localCheck, only return error callback
        if (localCheck) {
            notifyRegistrationError(callbackResponse.code.toString(), mapErrorCodeToReason(callbackResponse.message, callbackResponse.code), null)
            return
        }

        // The same mapping as createDeregCallback; any non-Int type goes to the history callback.
        // Example: 2 picks updateTransactionCallback. If the chosen field is null,
        // notifyCallbackResponse matches no branch and only logs.
        val callback: Any? = if (callbackTridentType is Int) {
            when (callbackTridentType) {
                0 -> configStatusCallback
                1 -> bindingStatusCallBack
                2 -> updateTransactionCallback
                else -> transactionHistoryCallback
            }
        } else {
            transactionHistoryCallback
        }

        notifyCallbackResponse(callback, callbackResponse)
    }

    /**
     * Check if the token will expire within the specified time window.
     *
     * @param expiryTimestamp The token expiry timestamp in milliseconds
     * @param bufferSeconds Number of seconds before expiry to consider as "about to expire"
     * @return true if token is invalid or will expire within bufferSeconds, false otherwise
     */
    fun shouldRefreshToken(expiryTimestamp: Long?, bufferSeconds: Int = 5): Boolean {
        val currentTimeMillis = System.currentTimeMillis()
        // Example with the default 5 s buffer: expiry = now + 3000 ms gives 3000 <= 5000, so true;
        // expiry = now + 10000 ms falls to the else branch and gives false.
        val bufferMillis = bufferSeconds * 1000L

        return when {
            // Token is missing or has never been set
            expiryTimestamp == null -> true

            // Token has no valid expiry timestamp
            expiryTimestamp <= 0 -> {
                Log.w("SecureConfigHeadless", "TOKEN Invalid expiry timestamp: $expiryTimestamp")
                true
            }

            // Token has already expired
            expiryTimestamp <= currentTimeMillis -> true

            // Token will expire within the buffer window
            (expiryTimestamp - currentTimeMillis) <= bufferMillis -> {
                val secondsUntilExpiry = (expiryTimestamp - currentTimeMillis) / 1000
                true
            }

            // Token is still valid
            else -> {
                false
            }
        }
    }

    fun isNetworkAvailable(context: Context): Boolean {
        // Reports whether an active network carries a Wi-Fi, cellular or Ethernet transport; it
        // does not test that the internet is reachable. A network with only other transports
        // counts as unavailable.
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // From API 23 the active network's capabilities are checked; older devices use the
        // deprecated NetworkInfo type of the active network.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = connectivityManager.activeNetwork ?: return false
            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
            return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        } else {
            @Suppress("DEPRECATION")
            val networkInfo = connectivityManager.activeNetworkInfo ?: return false
            @Suppress("DEPRECATION")
            return networkInfo.type == ConnectivityManager.TYPE_MOBILE ||
                    networkInfo.type == ConnectivityManager.TYPE_WIFI ||
                    networkInfo.type == ConnectivityManager.TYPE_ETHERNET
        }
    }

    /**
     * Runs the requested action once a client token is available; fetches a token first otherwise.
     *
     * @param action 0 = Fetch Features, 3 = Update Consent
     * @param mContext Optional Context used to prime the SDK context before the action runs
     */
    fun tokenCheck(action: Int = -1, jsonObject: JsonObject = JsonObject(), mContext: Context? = null) {
        mContext?.let { setContext(it) }

        // With a client token the action runs now. Without one a token is fetched first, and on
        // success tokenCheck is called again with only the action, which now takes the token
        // branch. A failed fetch ends the call silently. Actions other than 0 and 3 do nothing.
        if (!TokenStore.clientToken.isNullOrEmpty()) {
            when (action) {
                // Fetch features
                0 -> {
                    logEvents(
                        getContext(),
                        "GetFeatures",
                        "GET_FEATURES",
                        preferenceHelper.getApiKey(),
                        preferenceHelper.getUID(),
                        null,
                        (System.currentTimeMillis()).toString(),
                        Severity.Low.name,
                        eventType = EventType.Info.name,
                        status = Status.Initiated.name,
                        errorCode = null
                    )

                    val repository = HeadlessRepository(getContext(), Dispatchers.Main)
                    repository.job?.cancel()
                    // The feature fetch runs as a TimerTask on the Timer's own background thread,
                    // 2000 ms after scheduling; the Timer is cancelled once the task has run.
                    scheduleOnce(FetchFeaturesTask(repository), 2000L)
                }

                // Update consent
                3 -> {
                    // Needs updateDevice to be set; updateConsent stores it before calling
                    // tokenCheck(3), otherwise the !! throws.
                    mRegister(getContext(), updateDevice!!)
                }
            }
        } else {
            HeadlessRepository(getContext(), Dispatchers.Main).getClientToken { isSuccess ->
                if (isSuccess) {
                    tokenCheck(action)
                }
            }
        }
    }

    /**
     * Initializes SDK after successful client token validation
     */
    fun isClientValid(
        responseCallback: FetchFeaturesCallBack,
        context: Context
    ) {
        // The feature callback is stored before tokenCheck(0), so the fetch scheduled there has a
        // listener to report to.
        setContext(context)
        fetchFeaturesCallBack = responseCallback
        tokenCheck(0)
    }

    override fun getFeatures(context: Context, trident: FetchFeaturesCallBack?) {
        setContext(context)
        setPreferenceHelper(PrefsUtil(context))
        fetchFeaturesCallBack = trident
        tokenCheck(0)
    }

    /**
     * Stores the FCM token as the device cloud token and registers the device with it;
     * registerDevice(2) reports to fcmRegistrationCallback.
     */
    override fun registerFCM(context: Context, fcmToken: String, fcmRegistrationCallback: FCMRegistrationCallback?) {
        setContext(context)
        setPreferenceHelper(PrefsUtil(context))
        this.fcmRegistrationCallback = fcmRegistrationCallback
        preferenceHelper.setDC(fcmToken)
        withClientToken { HeadlessRepository(context, Dispatchers.Main).registerDevice(2) }
    }

    override fun consentEligibility(responseCallback: CheckConsentEligibilityCallBack) {
        checkConsentEligibilityCallBack = responseCallback
        val repository = RegistrationRepo(getContext(), Dispatchers.Main)
        val resultState = Ref.ObjectRef<String>()
        resultState.element = "pass"
        withClientToken {
            repository.job = CoroutineScope(Dispatchers.IO + ConsentExceptionHandler(repository, responseCallback)).launch {
                ConsentEligibilityFetcher(repository, resultState).fetch()
            }
        }
    }

    override fun getConsent(context: Context, responseCallback: ConsentCallBack) {
        setContext(context)
        consentCallBack = responseCallback
        withClientToken { ConsentTimerTask(RegistrationRepo(context, Dispatchers.Main)).run() }
    }

    override fun getTransactionHistory(context: Context, jsonObject: JsonObject, transactionHistoryCallback: TransactionHistoryCallback) {
        setContext(context)
        this.transactionHistoryCallback = transactionHistoryCallback
        HeadlessRepository(context, Dispatchers.Main).getClientToken(TransactionHistoryTokenCallback(context, jsonObject, this))
    }

    /**
     * The OTP is the TOTP of the FKey stored at registration.
     */
    override fun getOfflineOTP(context: Context, jsonObject: JsonObject, trident: OfflineTransactionCallback?) {
        setContext(context)
        offlineTransactionCallback = trident
        val response = CallbackResponse()
        response.code = "200"
        response.message = "Offline OTP generated"
        response.offlineOTP = TotpUtils.getTotp(context)
        trident?.onSuccess(gson.toJson(response).toString())
    }

    /**
     * Runs the action now when a client token is held, otherwise after a token is fetched.
     */
    private fun withClientToken(action: () -> Unit) {
        if (!TokenStore.clientToken.isNullOrEmpty()) {
            action()
        } else {
            HeadlessRepository(getContext(), Dispatchers.Main).getClientToken { isSuccess ->
                if (isSuccess) {
                    action()
                }
            }
        }
    }

    override fun deRegistration(
        context: Context,
        reason: String,
        differentDevice: Boolean?,
        responseCallback: DeregCallback
    ) {
        val prevDevice = differentDevice ?: false // Default to false if null
        setContext(context);
        setDeregisterCallBack(responseCallback)
        SessionTimer.startTime = System.currentTimeMillis()
        setPreferenceHelper(PrefsUtil(context));

        logEvents(
            context,
            "UserDeRegistration",
            "DEREGISTER_USER",
            preferenceHelper.getApiKey(),
            preferenceHelper.getUID(),
            null,
            (System.currentTimeMillis()).toString(),
            Severity.Medium.name,
            eventType = EventType.Info.name,
            status = Status.Initiated.name,
            errorCode = null
        )

        // Routes by exact message text, including the typographic apostrophe. Only "User
        // de-registered" goes to the server's user deregistration. The SIM-change text goes to
        // deregisterCustomerBanks with code 392 and SIM movement on. Any other text uses code 300
        // without SIM movement. prevDevice becomes useMoreCallbackCheckForDereg, which lets the
        // deregistration run even when the bank is not stored.
        if (reason != "User de-registered") {
            if (reason != "Fingerprint is disabled due to a SIM change on your device. Set it up again to make payments without OTP.") {
                val ERROR_300 = "300"
                // Only the biometric-settings text logs the extra auto-deregistration event; any
                // logging failure is swallowed so the deregistration below still runs.
                if (reason == "Fingerprint is disabled because your device\u2019s biometric settings have changed. Set it up again to make payments without OTP." &&
                    ERROR_300 == "300") {
                    // Event: biometric auto deregistration TDY (for Biometric and not for pin)
                    try {
                        val customerId = configParams.customerId.toString()
                        val bankId = configParams.bankId.toString()
                        val message = "Code: $ERROR_300, Reason: $reason, Customer: $customerId, Bank: $bankId"
                        val eventMetadata = mapOf(
                            "biometric_type" to "fingerprint",
                            "trigger_type" to "biometric",
                            "disable_reason" to reason,
                            "errorCode" to ERROR_300
                        )
                        logEvents(
                            getContext(),
                            "Transaction",
                            "biometric_auto_deregistration_tdy",
                            preferenceHelper.getApiKey(),
                            preferenceHelper.getUID(),
                            message,
                            (System.currentTimeMillis()).toString(),
                            Severity.Medium.name,
                            eventType = EventType.Info.name,
                            status = Status.Initiated.name,
                            fallback = eventMetadata,
                            errorCode = CODE_300.toInt()
                        )
                    } catch (e: Exception) {
                        e.message
                    }
                }
                deregisterCustomerBanks("300", reason, false, responseCallback, prevDevice)
            } else {
                deregisterCustomerBanks("392", reason, true, responseCallback, prevDevice)
            }
            return
        }

        // The server call needs a client token; without one a token is fetched first, and a failed
        // fetch ends the flow without a callback.
        if (!TokenStore.clientToken.isNullOrEmpty()) {
            HeadlessRepository(context, Dispatchers.Main).deregisterDevice(reason, clearLocal = prevDevice)
        } else {
            HeadlessRepository(context, Dispatchers.Main).getClientToken { isSuccess ->
                if (isSuccess) {
                    HeadlessRepository(context, Dispatchers.Main).deregisterDevice(reason, clearLocal = prevDevice)
                }
            }
        }
    }

    override fun initiateSIMBindingProcess(
        context: Context,
        subsId: Int,
        mBindingResponse: JSONObject,
        jsonObject: JsonObject,
        responseCallback: SMSCallBack
    ) {
        smsCallBack = responseCallback
        setContext(context)
        // Parsed before the try block, so a malformed binding response throws to the caller
        // instead of being swallowed below.
        val mResponseObjectDevice = gson.fromJson(mBindingResponse.toString(), ResponseObjectDevice::class.java)
        try {
            val baseResponse = CallbackResponse()
            val phone = mResponseObjectDevice.vendorNumber
            logEvents(
                getContext(),
                "Send_SMS",
                "init_params",
                preferenceHelper.getApiKey(),
                preferenceHelper.getUID(),
                mResponseObjectDevice.toString(),
                (System.currentTimeMillis()).toString(),
                Severity.Medium.name,
                eventType = EventType.Info.name,
                status = Status.Initiated.name,
                errorCode = null
            )

            // Action names for the two broadcasts. setPackage limits them to this app, and the
            // receivers below listen for exactly these actions.
            val SENT: String = "SMS_SENT"
            val DELIVERED: String = "SMS_DELIVERED"
            val sentIntent: PendingIntent
            val deliveredIntent: PendingIntent

            // Android 12 and later require a mutability flag on PendingIntents, so FLAG_IMMUTABLE
            // is used there. Older versions use FLAG_UPDATE_CURRENT. Both intents use request code
            // 0 but differ in action, so they stay distinct.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // For Android 12 and above, use FLAG_IMMUTABLE
                sentIntent = PendingIntent.getBroadcast(
                    getContext(),
                    0,
                    Intent(SENT).setPackage(getContext().packageName),
                    PendingIntent.FLAG_IMMUTABLE
                )
                deliveredIntent = PendingIntent.getBroadcast(
                    getContext(),
                    0,
                    Intent(DELIVERED).setPackage(getContext().packageName),
                    PendingIntent.FLAG_IMMUTABLE
                )
            } else {
                sentIntent =
                    PendingIntent.getBroadcast(
                        getContext(),
                        0,
                        Intent(SENT).setPackage(getContext().packageName),
                        PendingIntent.FLAG_UPDATE_CURRENT
                    )
                deliveredIntent = PendingIntent.getBroadcast(
                    getContext(),
                    0,
                    Intent(DELIVERED).setPackage(getContext().packageName),
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            }

            // The body joins the response keyword, a fixed marker, the key token, then the stored
            // customer id and API key, separated by #. The customer id and API key come from
            // preferences, so earlier configuration must have stored them.
            val sms =
                mResponseObjectDevice.smsKeyWord + " ELVEVIO_AUTH " + mResponseObjectDevice.keyTokenToken + "#" + preferenceHelper.getCustId() + "#" + preferenceHelper.getApiKey()

            // Without SEND_SMS permission nothing is sent from here; sendSmsFallback either opens
            // the SMS app or reports an error.
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.SEND_SMS) !=
                PackageManager.PERMISSION_GRANTED) {
                sendSmsFallback(phone, sms, mResponseObjectDevice)
            } else {
                    // The receivers are registered before sending so that the sent and delivered
                    // results cannot arrive before there is a listener. A non-OK result code is
                    // passed on as the error code, such as "1" for a generic send failure.
                    unRegisterSMSReceivers(getContext())
                    setReceiver(object : BroadcastReceiver() {
                        override fun onReceive(context: Context?, intent: Intent?) {
                            if (resultCode == Activity.RESULT_OK) {
                                // The success message has no "delivered" text, so
                                // notifyCallbackSuccess routes it to fetchSMSSent.
                                notifyCallbackSuccess("SMS sent successfully", smsCallBack)
                            } else {
                                baseResponse.code = resultCode.toString()
                                baseResponse.message = "SMS sending failed"
                                notifyCallbackResponse(smsCallBack, baseResponse)
                            }
                        }
                    })
                    getContext().registerReceiver(getReceiver(), IntentFilter(SENT), Context.RECEIVER_NOT_EXPORTED)
                    setMyReceiver(object : BroadcastReceiver() {
                        override fun onReceive(context: Context?, intent: Intent?) {
                            if (resultCode == Activity.RESULT_OK) {
                                // The subscription id is saved only once delivery is confirmed, so
                                // a failed send leaves the earlier stored id in place.
                                getPreferenceHelper().setSubscriptionId(subsId)
                                notifyCallbackSuccess("SMS delivered successfully", smsCallBack)
                            } else {
                                baseResponse.code = resultCode.toString()
                                baseResponse.message = "SMS delivery failed"
                                notifyCallbackResponse(smsCallBack, baseResponse)
                            }
                        }
                    })
                    getContext().registerReceiver(getMyReceiver(), IntentFilter(DELIVERED), Context.RECEIVER_NOT_EXPORTED)

                    // Send SMS - use subscription ID if available (API 22+)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // Android 12 and later get the SmsManager service and bind it to the
                        // chosen subscription. API 22 to 30 use getSmsManagerForSubscriptionId.
                        // Older versions send through the default SIM and ignore subsId.
                        val smsManager = getContext().getSystemService(SmsManager::class.java) as SmsManager
                        smsManager.createForSubscriptionId(subsId).sendTextMessage(phone, null, sms, sentIntent, deliveredIntent)
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        SmsManager.getSmsManagerForSubscriptionId(subsId).sendTextMessage(phone, null, sms, sentIntent, deliveredIntent)
                    } else {
                        @Suppress("DEPRECATION")
                        SmsManager.getDefault().sendTextMessage(phone, null, sms, sentIntent, deliveredIntent)
                    }
                }

        } catch (e: Exception) {
            notifyCallbackException(smsCallBack, e)
        }
    }

    override fun checkRegistrationStatus(context: Context, responseCallback: RegistrationStatusCallBack, jsonObject: JsonObject) {
        // The short form always runs the full network check, never the local-only one.
        checkRegistrationStatus(context, jsonObject, false, responseCallback)
    }

    // Full implementation that allows passing localCheck flag explicitly
    override fun checkRegistrationStatus(context: Context, jsonObject: JsonObject, isLocalCheck: Boolean, responseCallback: RegistrationStatusCallBack) {
        // Starts as 1 (binding status) and becomes 2 (transaction) when the input has no retry
        // key. That choice decides which stored callback checkSecurity reports security failures
        // to.
        var callbackTridentType = 1
        setContext(context)
        setPreferenceHelper(PrefsUtil(context))
        bindingStatusCallBack = responseCallback
        val baseResponse = CallbackResponse()
        // The finally block resets the flag once this method returns synchronously. Token and
        // repository callbacks started here that run later therefore see localCheck as false.
        localCheck = isLocalCheck
        try {

            if (!::customerPreferenceManager.isInitialized) {
                customerPreferenceManager = CustomerPreferenceManager(context)
            }

            logEvents(
                context,
                "IntactCheck",
                "init_params",
                preferenceHelper.getApiKey(),
                preferenceHelper.getUID(),
                null,
                (System.currentTimeMillis()).toString(),
                Severity.Medium.name,
                eventType = EventType.Info.name,
                status = Status.Initiated.name,
                errorCode = null
            )

            // UID and client id are copied into preferences only when the config has a UID and the
            // input has a non-empty clientId; otherwise the stored values stay as they are.
            if (!(configParams.uid.isNullOrEmpty()) && jsonObject.has("clientId") && !TextUtils.isEmpty(jsonObject.get("clientId").asString)) {
                preferenceHelper.setUID(configParams.uid.toString())
                preferenceHelper.setApiKey(jsonObject.get("clientId").asString)
            }

            // The network flow needs a stable device id, with blank or "null" replaced by a new
            // UUID; the local check makes no network call and leaves it alone.
            if (!isLocalCheck) {
                // Ensure a stable Device ID is stored before network calls within this flow
                val currentDeviceId = preferenceHelper.getDeviceID().takeIf { !it.isBlank() && it != "null" }
                val resolvedDeviceId = currentDeviceId ?: (UUID.randomUUID().toString())
                preferenceHelper.setDeviceID(resolvedDeviceId)
            }

            // A retry key in a network call skips every local check. The value "true" goes
            // straight to the binding status check, with a token fetched when needed; any other
            // value returns without a callback. A local call with a retry key keeps going with
            // type 1.
            if (jsonObject.has("retry")) {
                if (!isLocalCheck) {
                    if (jsonObject.get("retry").asString == "true") {
                        if (!TokenStore.clientToken.isNullOrEmpty()) {
                            mCheckBindingStatus()
                            return
                        }
                        HeadlessRepository(getContext(), Dispatchers.Main).getClientToken { isSuccess ->
                            if (isSuccess) {
                                mCheckBindingStatus()
                            }
                        }
                    }
                    return
                }
            } else {
                // Without retry the customer id is stored and the subscription id is synced from
                // stored customer data before the SIM checks use it.
                callbackTridentType = 2
                if (configParams.customerId != null) {
                    preferenceHelper.setCustId(configParams.customerId.toString())
                    resolveSubscriptionId()
                }
            }
            logEvents(
                context,
                "RegistrationStatusCheck",
                "CHECK_REGISTRATION_STATUS",
                preferenceHelper.getApiKey(),
                preferenceHelper.getUID(),
                null,
                (System.currentTimeMillis()).toString(),
                Severity.Medium.name,
                eventType = EventType.Info.name,
                status = Status.Initiated.name,
                errorCode = null
            )

            // If localCheck is true, only use in-memory data available via customerPreferenceManager
            if (isLocalCheck) {
                // The local check trusts only stored data: the config's customer, bank and UID
                // must match a stored card, otherwise code 305 with reason BCTID_MISMATCH is
                // returned straight away.
                val customerId = configParams.customerId
                val bankId = configParams.bankId
                val cardId = configParams.uid

                // Check if card exists in local memory only
                val cardExists = customerPreferenceManager.isCardExistsForBank(
                    customerId.toString(), bankId.toString(), cardId.toString()
                )

                if (!cardExists) {
                    logIntactCheckEvent("BCTID_MISMATCH", 305)
                    notifyRegistrationError("305", "BCTID_MISMATCH", responseCallback)
                    return
                }
            }

            // The checks run in order and stop at the first failure: bank binding, then SIM state,
            // then device security. Each failing check has already sent its own callback, so
            // nothing more is reported here.
            if (validateBankBinding(responseCallback) && checkSimState(context, responseCallback) && checkSecurity(callbackTridentType)) {
                // All checks passed
                logIntactCheckEvent(isSuccess = true)

                // The local check answers at once with code 200 and status SUCCESS. The network
                // check instead starts the server binding status check, which reports through
                // bindingStatusCallBack.
                if (isLocalCheck) {
                    val response = CallbackResponse()
                    response.code = "200"
                    response.status = "SUCCESS"
                    response.message = "Local intact success"
                    responseCallback.onSuccess(gson.toJson(response).toString())
                } else {
                    if (!TokenStore.clientToken.isNullOrEmpty()) {
                        mCheckBindingStatus()
                        return
                    }
                    HeadlessRepository(getContext(), Dispatchers.Main).getClientToken { isSuccess ->
                        if (isSuccess) {
                            mCheckBindingStatus()
                        }
                    }
                }
            }
        } finally {
            localCheck = false // reset for subsequent calls
        }
    }

    override fun updateConsent(
        context: Context,
        jsonObject: JsonObject,
        responseCallback: UpdateDevice
    ) {
        setContext(context);
        setPreferenceHelper(PrefsUtil(context))

        logEvents(
            context,
            "UpdateConsent",
            "UPDATE_CONSENT",
            preferenceHelper.getApiKey(),
            preferenceHelper.getUID(),
            null,
            (System.currentTimeMillis()).toString(),
            Severity.Medium.name,
            eventType = EventType.Info.name,
            status = Status.Initiated.name,
            errorCode = null
        )

        updateDevice = responseCallback
        val baseResponse = CallbackResponse()

        // A UID in the config is enough to go on: it is stored and tokenCheck(3) registers the
        // device through mRegister. The jsonObject passed along is not used by action 3.
        if (!(configParams.uid.isNullOrEmpty())) {
            preferenceHelper.setUID(configParams.uid.toString())
            tokenCheck(3, jsonObject);
            return
        }

        // Without a UID the error is logged with the reason and returned to updateDevice as code
        // 308 with the generic message.
        val missingUidMessage = JsonObject().apply {
            addProperty("code", "308")
            addProperty("message", "Invalid parameters provided. Please check your input and try again.")
            addProperty("reason", "Missing UID")
        }

        logEvents(
            context,
            "UpdateConsent",
            "api_failed",
            configParams.clientId,
            preferenceHelper.getUID(),
            missingUidMessage.toString(),
            severity = Severity.High.name,
            eventType = EventType.Error.name,
            status = Status.Failure.name,
            errorCode = CODE_308.toInt()
        )

        baseResponse.code = "308"
        baseResponse.message = "Invalid parameters provided. Please check your input and try again."
        updateDevice?.onError(gson.toJson(baseResponse).toString())
    }

    override fun getSMSToken(context: Context, responseCallback: BindingTokenCallBack) {
        // Only stores the callback, refreshes preferences and logs the request; this method starts
        // no token request itself.
        setContext(context)
        bindingTokenCallBack = responseCallback
        setPreferenceHelper(PrefsUtil(context))

        // Log Get SMS Token initiation
        logEvents(
                context,
                "GetSMSToken",
                "Get SMS Token",
                preferenceHelper.getApiKey(),
                preferenceHelper.getUID(),
                (System.currentTimeMillis()).toString(),
                severity = Severity.Low.name,
                eventType = EventType.Info.name,
                status = Status.Initiated.name,
                errorCode = null
        )
    }

    /**
     * Called from App when merchant is ready and wants to process the transaction
     *
     * @param context: Context of the activity
     * @param jsonObject: Transaction details
     * @param checkAndProcess : stored and used when the transaction work is launched after the security checks
     * @param directProcessAndUpdateTxn : bypasses the security flow and updates the transaction directly
     * @param trident: Callback to be used to return the result of above calls.
     */
    override fun processTransaction(
        context: Context,
        jsonObject: JsonObject,
        checkAndProcess: Boolean,
        directProcessAndUpdateTxn: Boolean,
        trident: UpdateTransactionCallback
    ) {

        // Preferences are refreshed before logging because the log reads the API key and UID. The
        // logged copy has the secret hash removed; deepCopy leaves the caller's object unchanged.
        setPreferenceHelper(PrefsUtil(context))

        // Log init_params for processTransaction entry (the secret hash is kept out of the log)
        logEvents(
            context,
            "Transaction",
            "init_params",
            preferenceHelper.getApiKey(),
            preferenceHelper.getUID(),
            jsonObject.deepCopy().apply { remove(TRIDENTITY_SECRET_HASH) }.toString(),
            (System.currentTimeMillis()).toString(),
            Severity.Medium.name,
            eventType = EventType.Info.name,
            status = Status.Initiated.name,
            errorCode = null
        )

        // The direct path skips the security checks and does not touch pendingCheckAndProcess.
        if (directProcessAndUpdateTxn) {
            // Bypass security flows; do minimal parameter validation and update the transaction
            processTransactionInternal(context, jsonObject, trident, true)
            return
        }
        // Run security checks then validate parameters and update the transaction
        pendingCheckAndProcess = checkAndProcess

        processTransactionInternal(context, jsonObject, trident, false)
    }

    override fun updateUserAction(context: Context, jsonObject: JsonObject) {
        setContext(context)
        setPreferenceHelper(PrefsUtil(context))
        // The four ids are added to the caller's object before the network check, so the object is
        // changed even when no request is sent.
        jsonObject.addProperty("customerId", preferenceHelper.getCustId())
        jsonObject.addProperty("clientId", preferenceHelper.getClientId())
        jsonObject.addProperty("deviceId", preferenceHelper.getDeviceID())
        jsonObject.addProperty("bankId", preferenceHelper.getBankId())
        if (!isNetworkAvailable(context)) {
            Log.w("SecureConfigHeadless", "updateUserAction: skipped \u2014 no network")
            return
        }
        val transactionRepo = UpdateTransactionRepo(context, Dispatchers.Main)
        // CrashHandler is attached as the coroutine exception handler, so a failure inside
        // updateUserAction goes to it rather than to this caller.
        transactionRepo.scope.launch(CrashHandler(CoroutineExceptionHandler.Key, transactionRepo)) {
            UpdateUserActionCall(TransactionHandler(context, Dispatchers.Main), jsonObject).run()
        }
    }

    fun isAirplaneModeOn(context: Context): Boolean {
        // Reads the airplane_mode_on system setting; a missing setting counts as 0, meaning off.
        return Settings.System.getInt(context.contentResolver, "airplane_mode_on", 0) != 0
    }

    /**
     * Both receiver getters throw until initiateSIMBindingProcess has set the receivers.
     */
    fun getReceiver(): BroadcastReceiver {
        return smsSentReceiver
    }

    fun setReceiver(receiver: BroadcastReceiver) {
        this.smsSentReceiver = receiver
    }

    fun getMyReceiver(): BroadcastReceiver {
        return smsDeliveredReceiver
    }

    fun setMyReceiver(myReceiver: BroadcastReceiver) {
        this.smsDeliveredReceiver = myReceiver
    }

    fun updateStatus(
        status: String,
        reason: String,
        responseCallback: UpdateRegStatusResponse
    ) {
        updateStatusResponse = responseCallback
        setPreferenceHelper(PrefsUtil(getContext()))
        logEvents(
            getContext(),
            "UpdateRegistrationStatus",
            "Update Status: $status",
            preferenceHelper.getApiKey(),
            preferenceHelper.getUID(),
            "reason: $reason",
            (System.currentTimeMillis()).toString(),
            Severity.Medium.name,
            eventType = EventType.Info.name,
            status = Status.Initiated.name,
            errorCode = null
        )
        HeadlessRepository(getContext(), Dispatchers.Main).reportBindingStatus(status, reason)
    }

    override fun setUpSimSelector(
        context: Context,
        responseCallback: SimSelectorCallBack
    ) {
        setContext(context);
        simSelectorCallBack = responseCallback
        setPreferenceHelper(PrefsUtil(context))
        HeadlessRepository(context, Dispatchers.Main).fetchSimCards()
    }

    fun unRegisterSMSReceivers(context: Context) {
        // Any exception, including one from an unset receiver or from unregistering a receiver
        // that is no longer registered, is swallowed. So the call has no visible effect before the
        // first SMS binding or when repeated.
        try {
            if (getReceiver() != null) {
                context.unregisterReceiver(getReceiver())
            }
            if (getMyReceiver() != null) {
                context.unregisterReceiver(getMyReceiver())
            }
        } catch (e: Exception) {
            e.message
        }
    }

    fun isFingerprintEnrolled(context: Context): Boolean {
        var enrolled = false
        // Below API 23 the result is always false. A missing service, missing hardware or no
        // enrolled fingerprint also gives false, and a SecurityException counts as not enrolled.
        // The result is logged, which needs preferenceHelper to be set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val fingerprintManager =
                context.getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager?
            if (fingerprintManager != null) {
                try {
                    if (fingerprintManager.isHardwareDetected && fingerprintManager.hasEnrolledFingerprints()) enrolled =
                        true
                } catch (e: SecurityException) {
                    // Treated as not enrolled
                }
            }
        }

        logEvents(
            context,
            "BiometricCheck",
            if (enrolled) "Fingerprints enrolled" else "No fingerprints enrolled",
            preferenceHelper.getApiKey(),
            preferenceHelper.getUID(),
            "Enrolled: $enrolled",
            errorCode = null
        )

        return enrolled
    }

    fun getSimMomentDetectedMsg(): String {
        // deRegistration compares reasons against this exact text to choose the SIM-movement path,
        // and checkSimState passes it to deRegistration, so both must stay identical.
        return "Fingerprint is disabled due to a SIM change on your device. Set it up again to make payments without OTP."
    }

    internal val simMomentDetectedMsg: String
        get() = getSimMomentDetectedMsg()

    /**
     * Unified method to notify merchant callbacks with an error response
     *
     * @param callback The callback to notify
     * @param baseResponse The error response to send
     */
    private fun notifyCallbackResponse(callback: Any?, baseResponse: CallbackResponse) {
        // Every error notification is logged with Info type and the code parsed as an Int; a
        // non-numeric code is logged as null.
        logEvents(
            getContext(),
            "CT_MerchantCallback",
            "api_failed",
            preferenceHelper.getApiKey(),
            preferenceHelper.getUID(),
            null,
            (System.currentTimeMillis()).toString(),
            Severity.Low.name,
            eventType = EventType.Info.name,
            status =  "api_failed",
            errorCode = baseResponse.code?.toIntOrNull()
        )
        val json = gson.toJson(baseResponse).toString()
        // The first matching type wins, so an object that implements several listener interfaces
        // gets only the first matching call. SMS listeners get sendSMSError, and BaseCallback
        // catches the remaining listeners. A null callback or any other type is only logged.
        when (callback) {
            is ConfigStatusCallback -> {
                callback.onError(json)
            }
            is RegistrationStatusCallBack -> {
                callback.onError(json)
            }
            is UpdateTransactionCallback -> {
                callback.onError(json)
            }
            is TransactionHistoryCallback -> {
                callback.onError(json)
            }
            is OfflineTransactionCallback -> {
                callback.onError(json)
            }
            is FCMRegistrationCallback -> {
                callback.onError(json)
            }
            is SimInfoCallBack -> {
                callback.onError(json)
            }
            is UpdateDevice -> {
                callback.onError(json)
            }
            is SMSCallBack -> {
                callback.sendSMSError(json)
            }
            is BaseCallback -> {
                callback.onError(json)
            }
        }
    }

    private fun notifyValidationError(callback: Any?, code: String, message: String, reason: String) {
        // The detailed reason is logged, but the callback receives only code and message;
        // notifyCallbackResponse then logs the failure a second time.
        val validationDetails = JsonObject().apply {
            addProperty("code", code)
            addProperty("message", message)
            addProperty("reason", reason)
        }
        logEvents(
            getContext(),
            "CT_MerchantCallback",
            "api_failed",
            configParams.clientId,
            preferenceHelper.getUID(),
            validationDetails.toString(),
            severity = Severity.High.name,
            eventType = EventType.Error.name,
            status = Status.Failure.name,
            errorCode = code.toIntOrNull()
        )
        val response = CallbackResponse()
        response.code = code
        response.message = message
        notifyCallbackResponse(callback, response)
    }

    /**
     * Reports the outcome of the SIM binding SMS to analytics.
     */
    internal fun logSimBindingEvent(status: String) {
        CleverTapLoggingUtils.logAnalytics(getContext(), LoggingConstants.SIM_BINDING, status)
    }

    internal fun createErrorResponse(code: String, message: String): CallbackResponse {
        val response = CallbackResponse()
        response.code = code
        response.message = message
        return response
    }

    /**
     * Helper to notify callbacks with 311 + exception message
     */
    internal fun notifyCallbackException(callback: Any?, e: Exception) {
        // Code 311 carries the exception message, or a generic text when the exception has none.
        val response = CallbackResponse()
        response.code = "311"
        response.message = e.message ?: "Unknown error occurred"

        notifyCallbackResponse(callback, response)
    }

    /**
     * Runs the device security checks. Returns true when all checks pass; on failure the
     * matching callback is notified and false is returned.
     *
     * @param callbackTridentType 0 = config, 1 = binding status, 2 = transaction
     */
    internal fun checkSecurity(callbackTridentType: Int): Boolean {
        // Steps: cached pass, stored bank deregistration state, optional malware, airplane, root
        // and USB checks, biometric enrolment, then SIM state. Each failure reports and returns
        // false at once, and only reaching the end records a new pass time.
        val currentTime = System.currentTimeMillis()
        setPreferenceHelper(PrefsUtil(getContext()))

        // Get last security check time; when not set it is treated as never checked
        lastUserActivityTime = preferenceHelper.getLastSecurityCheck()
        if (TextUtils.isEmpty(lastUserActivityTime)) {
            lastUserActivityTime = "0"
        }

        // Calculate time since last check
        val timeSinceLastCheck = currentTime - lastUserActivityTime.toLong()
        val baseResponse = CallbackResponse()
        baseResponse.code = "200"
        baseResponse.message = "Security still Valid"

        if (timeSinceLastCheck < configParams.securityConfigInterval && preferenceHelper.isSecured()) {
            sendTransactionProgressEvent(
                "Security check still valid (cached)",
                "IdleTime: ${timeSinceLastCheck}ms < Interval: ${configParams.securityConfigInterval}ms",
                Severity.Low.name,
                EventType.Info.name,
                Status.Success.name,
                null
            )
            sendTransactionProgressEvent("api_success", baseResponse.toString(), Severity.Low.name, EventType.Info.name, Status.Success.name, null)
            return true
        }

        // Cleared before the checks run, so any failure below leaves the device marked unsecured
        // until a full pass sets it again.
        preferenceHelper.setSecurity(false)

        // Bank validation with customer preference manager
        val customerId = configParams.customerId.toString()
        val bankId = configParams.bankId.toString()
        val cardId = configParams.uid.toString()

        val manager = CustomerPreferenceManager(getContext())

        // Bank state is only checked when the manager accepts the config UID as a stored card id;
        // otherwise this step is skipped and the device checks still run.
        if (manager.validateCardId(cardId)) {
            sendTransactionProgressEvent("Bank Validation", "Customer: $customerId, Bank: $bankId", Severity.Medium.name, EventType.Info.name, Status.Initiated.name, null)

            // Check if bank is deregistered
            val status = manager.getBankDeregistrationStatus(customerId, bankId)

            // A deregistered bank: a local check gets only an error callback. A normal flow
            // deregisters with a callback and fails. An add-on flow also fails for any code except
            // 392 and 300. For those two it deregisters without a callback and goes on, so the new
            // registration can proceed.
            if (status != null) {
                if (status.isDeregistered) {
                    sendTransactionProgressEvent(
                        "Bank is deregistered",
                        "Code: ${status.deregCode}, Reason: ${status.deregReason}, Timestamp: ${status.deregTimestamp}, AddOnFlow: ${isAddOnRegistrationFlow()}",
                        Severity.High.name,
                        EventType.Error.name,
                        Status.Failure.name,
                        status.deregCode.toString().toIntOrNull() ?: 305
                    )
                    logIntactCheckEvent("APP_DATA_CLEARED", status.deregCode.toString().toIntOrNull())

                    // For localCheck, only send callback and return false
                    if (localCheck) {
                        notifyRegistrationError(status.deregCode.toString(), mapErrorCodeToReason(status.deregReason.toString(), status.deregCode), null)
                        return false
                    }

                    if (!isAddOnRegistrationFlow()) {
                        // Non add-on flow - perform deregistration and return
                        deRegister(
                            getContext(),
                            status.deregReason.toString(),
                            status.deregTimestamp,
                            status.deregCode == "392",
                            createDeregCallback(callbackTridentType, status.deregCode.toString(), status.deregReason.toString())
                        )
                        return false
                    }
                    if (status.deregCode != "392" && status.deregCode != "300") {
                        deRegister(
                            getContext(),
                            status.deregReason.toString(),
                            status.deregTimestamp,
                            deregCallback = createDeregCallback(callbackTridentType, status.deregCode.toString(), status.deregReason.toString())
                        )
                        return false
                    }
                    // For 392/300 cases, deregister without callback and continue with the security checks
                    deRegister(getContext(), status.deregReason.toString(), status.deregTimestamp, status.deregCode == "392")
                } else {
                    logEvents(
                        getContext(),
                        "Security_Event",
                        "Bank Validation",
                        preferenceHelper.getApiKey(),
                        preferenceHelper.getUID(),
                        "Bank active",
                        (System.currentTimeMillis()).toString(),
                        Severity.Low.name,
                        eventType = EventType.Info.name,
                        status = Status.Success.name,
                        errorCode = null
                    )
                }
            } else {
                logEvents(
                    getContext(),
                    "Security_Event",
                    "Bank Validation",
                    preferenceHelper.getApiKey(),
                    preferenceHelper.getUID(),
                    "not found in customer preferences",
                    (System.currentTimeMillis()).toString(),
                    Severity.Medium.name,
                    eventType = EventType.Info.name,
                    status = Status.Initiated.name,
                    errorCode = null
                )

                // Add-on registration attempt with a bank that is not stored
                if (isAddOnRegistrationFlow()) {
                    if (localCheck) {
                        deregisterCustomerBanks(
                            "305",
                            "Fingerprint is disabled due to app reinstallation or device change. Set it up again to make payments without OTP."
                        )
                    } else {
                        deRegister(
                            getContext(),
                            "Fingerprint is disabled due to app reinstallation or device change. Set it up again to make payments without OTP.",
                            System.currentTimeMillis()
                        )
                    }
                }
            }
        }

        // The malware, airplane, root and USB checks run only when enableAddSecurity is on, and
        // each one also needs its own config switch.
        if (configParams.enableAddSecurity) {
            // adb_enabled is read once from Settings.Secure for the USB debugging step; the
            // malware block reads the same key from Settings.System separately.
            val adbEnabled = Settings.Secure.getInt(getContext().contentResolver, "adb_enabled", 0)

            // 1. Check Malware Scan
            if (configParams.malware) {
                val context = getContext()
                val malwarePackages = configParams.rootedPackageInf
                val malwareCallbackType = callbackTridentType
                setContext(context)
                setPreferenceHelper(PrefsUtil(context))
                val cb = CallbackResponse()
                sendTransactionProgressEvent("Malware scan initiated", "Packages to check: ${malwarePackages.size}", Severity.High.name, EventType.Info.name, Status.Initiated.name, null)
                val detectedPackages = ArrayList<RootedPackageInfo>()
                val packageManager = getContext().packageManager
                for (packageName in malwarePackages) {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0L))
                        } else {
                            @Suppress("DEPRECATION")
                            packageManager.getPackageInfo(packageName, 0)
                        }
                        detectedPackages.add(RootedPackageInfo(packageName, packageManager.getApplicationIcon(packageName)))
                    } catch (e: PackageManager.NameNotFoundException) {
                        e.message
                    }
                }
                preferenceHelper.setMalwareStatus(true)
                if (detectedPackages.isNotEmpty()) {
                    sendTransactionProgressEvent(
                        "Malware detected on device",
                        "Detected packages: " + detectedPackages.map { it.name }.joinToString(", "),
                        Severity.High.name,
                        EventType.Error.name,
                        Status.Failure.name,
                        CODE_401.toInt()
                    )
                    deregisterCustomerBanks("4", "Device deregistered due to Malware Detection")
                    cb.code = "401"
                    cb.message = "Malware Detected. Please try again"
                    throwErrorOnSecurityIssue(malwareCallbackType, cb)
                    return false
                }

                if (Settings.System.getInt(context.contentResolver, "adb_enabled", 0) == 1) {
                    sendTransactionProgressEvent("USB debugging enabled on device", configParams.deviceRooting.toString(), Severity.High.name, EventType.Error.name, Status.Failure.name, CODE_331.toInt())
                    cb.code = "401"
                    cb.message = "We have detected that Developer Options are enabled in your Device. This may exceed to a potential security risk to your Authentications. Please switch off the Developer Options and USB Debugging before authentication"
                    throwErrorOnSecurityIssue(malwareCallbackType, cb)
                    return false
                }
                sendTransactionProgressEvent("Malware scan initiated", "Device is clean", Severity.Low.name, EventType.Info.name, Status.Success.name, null)
                preferenceHelper.setMalwareStatus(false)
            }

            // 2. Check Airplane/Flight Mode
            if (configParams.flightModeCheck && isAirplaneModeOn(getContext())) {
                baseResponse.code = "367"
                baseResponse.message = "Device is in airplane mode. Please turn off airplane mode and try again"
                logIntactCheckEvent("AIRPLANE_MODE", CODE_367.toInt())
                throwErrorOnSecurityIssue(callbackTridentType, baseResponse)
                sendTransactionProgressEvent("Flight mode check", configParams.flightModeCheck.toString(), Severity.High.name, EventType.Error.name, Status.Failure.name, CODE_367.toInt())
                return false
            }

            // 3. Check Device Rooting
            if (configParams.deviceRooting && RootBeer(getContext()).isRooted) {
                baseResponse.code = "333"
                baseResponse.message = "Fingerprint is disabled because your device\u2019s security settings have changed. Set it up again to make payments without OTP."
                val useMoreCallbackCheckForDereg = deregisterCustomerBanks(
                    "333",
                    "Device deregistered due to Device Rooting(JailBreak) detection",
                    deregCallback = createDeregCallback(callbackTridentType, "333", baseResponse.message ?: "")
                )
                logIntactCheckEvent("ROOT_DETECTED", CODE_333.toInt())
                // For localCheck or when useMoreCallback is false, send additional callback
                if (localCheck || !useMoreCallbackCheckForDereg) {
                    throwErrorOnSecurityIssue(callbackTridentType, baseResponse)
                }
                sendTransactionProgressEvent("Device is rooted", configParams.deviceRooting.toString(), Severity.High.name, EventType.Error.name, Status.Failure.name, CODE_333.toInt())
                return false
            }

            // 4. Check USB debugging
            if (configParams.usbDebugging && adbEnabled == 1) {
                baseResponse.code = "331"
                baseResponse.message = "Device Debugging detected."
                logIntactCheckEvent("USB_DEBUGGING", CODE_331.toInt())
                throwErrorOnSecurityIssue(callbackTridentType, baseResponse)
                sendTransactionProgressEvent("USB debugging enabled on device", configParams.usbDebugging.toString(), Severity.High.name, EventType.Error.name, Status.Failure.name, CODE_331.toInt())
                return false
            }
        }

        // 5. Check Biometric Status
        if (configParams.authType.equals("BIOMETRIC", ignoreCase = true)) {
            if (isBiometricNotSupported(getContext())) {
                baseResponse.code = "302"
                baseResponse.message = "Device is not compatible for biometric authentication. Please try registration from another device."
                logIntactCheckEvent("BIOMETRIC_UNSUPPORTED", CODE_302.toInt())
                throwErrorOnSecurityIssue(callbackTridentType, baseResponse)
                return false
            }

            // Check if card exists for this customer and bank in customer preferences
            val cardExists = customerPreferenceManager.isCardExistsForBank(
                configParams.customerId.toString(),
                configParams.bankId.toString(),
                configParams.uid.toString()
            )

            // Show error when fingerprint is not enrolled:
            // 1. For non-config flows (callbackTridentType != 0), OR
            // 2. For config flows only if card exists for this customer/bank
            if (!isFingerprintEnrolled(getContext()) && (callbackTridentType != 0 || cardExists)) {
                logEvents(
                    getContext(),
                    "Permission_Check",
                    "failed",
                    preferenceHelper.getApiKey(),
                    preferenceHelper.getUID(),
                    "BIOMETRIC not enrolled",
                    (System.currentTimeMillis()).toString(),
                    Severity.High.name,
                    eventType = EventType.Error.name,
                    status = Status.Failure.name,
                    errorCode = null
                )

                // A transaction reports 305 as a disabled biometric; registration and config
                // report 303 as not enrolled. The deregistration reason text is the same for both.
                if (callbackTridentType == 2) {
                    baseResponse.code = "305"
                    baseResponse.message = "Fingerprint is disabled due to app reinstallation or device change. Set it up again to make payments without OTP."
                    logIntactCheckEvent("BIOMETRIC_DISABLED", 305)
                } else {
                    baseResponse.code = "303"
                    baseResponse.message = "Biometric is disabled. Please enable the same to register for biometric authentication"
                    logIntactCheckEvent("BIOMETRIC_NOT_ENROLLED", CODE_303.toInt())
                }

                // The fourth argument makes the merchant callback of the current operation receive
                // the outcome. The true/false result decides whether throwErrorOnSecurityIssue
                // must send an extra error.
                val useMoreCallbackCheckForDereg = deregisterCustomerBanks(
                    baseResponse.code.toString(),
                    "Fingerprint is disabled because your device\u2019s biometric settings have changed. Set it up again to make payments without OTP.",
                    false,
                    createDeregCallback(callbackTridentType, baseResponse.code.toString(), baseResponse.message ?: "")
                )

                // For localCheck or when useMoreCallback is false, send additional callback
                if (localCheck || !useMoreCallbackCheckForDereg) {
                    throwErrorOnSecurityIssue(callbackTridentType, baseResponse)
                }
                return false
            }
        }

        // 6. Check SIM Status and State
        if (localCheck) {
            if (availableSIMCheck(getContext()) == 0 ||
                isSimDeactivated(getContext(), resolveSubscriptionId()) ||
                simSwapCheck(getContext())) {
                preferenceHelper.setBindingStatus(false)
                preferenceHelper.setRegistered(false)
                deregisterCustomerBanks("392", getSimMomentDetectedMsg(), true)
                logIntactCheckEvent("SIM_MOVEMENT", CODE_392.toInt())
                notifyRegistrationError("392", "SIM_MOVEMENT", null)
                return false
            }
        } else if (hasAnyCustomer()) {
            // A missing SIM deregisters without SIM-movement mode, so all banks are deregistered
            // globally. A swap below uses SIM-movement mode and only touches this customer's
            // banks.
            if (availableSIMCheck(getContext()) == 0) {
                baseResponse.code = "392"
                baseResponse.message = getSimMomentDetectedMsg()
                val useMoreCallbackCheckForDereg = deregisterCustomerBanks(
                    "392",
                    "Fingerprint is disabled due to a SIM change on your device. Set it up again to make payments without OTP.",
                    deregCallback = createDeregCallback(callbackTridentType, "392", getSimMomentDetectedMsg())
                )
                if (localCheck || !useMoreCallbackCheckForDereg) {
                    throwErrorOnSecurityIssue(callbackTridentType, baseResponse)
                }
                return false
            }

            // Check SIM swap and perform deregistration if needed
            val context = getContext()
            val simSwapped = simSwapCheck(context)
            if (simSwapped) {
                logEvents(
                    context,
                    "Security_Event",
                    "SIM Swap Detected",
                    preferenceHelper.getApiKey(),
                    preferenceHelper.getUID(),
                    null,
                    (System.currentTimeMillis()).toString(),
                    Severity.High.name,
                    eventType = EventType.Error.name,
                    status = Status.Failure.name,
                    errorCode = CODE_392.toInt()
                )
            }
            if (simSwapped) {
                baseResponse.code = "392"
                baseResponse.message = getSimMomentDetectedMsg()
                val useMoreCallbackCheckForDereg = deregisterCustomerBanks(
                    "392",
                    "Fingerprint is disabled due to a SIM change on your device. Set it up again to make payments without OTP.",
                    true,
                    createDeregCallback(callbackTridentType, "392", getSimMomentDetectedMsg())
                )
                if (localCheck || !useMoreCallbackCheckForDereg) {
                    throwErrorOnSecurityIssue(callbackTridentType, baseResponse)
                }
                return false
            }
        }

        // All security checks passed
        baseResponse.code = "200"
        baseResponse.message = "Security check passed"

        preferenceHelper.setSecurity(true)
        lastUserActivityTime = System.currentTimeMillis().toString()
        preferenceHelper.setLastSecurityCheck(lastUserActivityTime)

        logEvents(
            getContext(),
            "Security_Event",
            "success",
            preferenceHelper.getApiKey(),
            preferenceHelper.getUID(),
            "All security checks passed",
            (System.currentTimeMillis()).toString(),
            Severity.Low.name,
            eventType = EventType.Info.name,
            status = Status.Success.name,
            errorCode = null
        )
        logEvents(
            getContext(),
            "IntactCheck",
            "success",
            preferenceHelper.getApiKey(),
            preferenceHelper.getUID(),
            "",
            (System.currentTimeMillis()).toString(),
            Severity.Low.name,
            eventType = EventType.Info.name,
            status = Status.Success.name,
            errorCode = null
        )
        sendTransactionProgressEvent("api_success", baseResponse.toString(), Severity.Low.name, EventType.Info.name, Status.Success.name, null)

        return true
    }

    /**
     * All progress events are logged under the same event name, SecurityAndPermissionEvent; the
     * command carries the step.
     */
    private fun sendTransactionProgressEvent(command: String, message: String?, severity: String, eventType: String, status: String, reasonCode: Int?) {
        logEvents(
            getContext(),
            "SecurityAndPermissionEvent",
            command,
            preferenceHelper.getApiKey(),
            preferenceHelper.getUID(),
            message,
            (System.currentTimeMillis()).toString(),
            severity,
            eventType = eventType,
            status = status,
            errorCode = reasonCode
        )
    }

    private fun validateClientToken(
        callbackTridentType: Int,
        jsonObject: JsonObject,
        directProcessAndUpdateTxn: Boolean,
        onSuccess: (() -> Unit)?,
        onFailure: (() -> Unit)?
    ) {
        // A token counts as usable only when it is present and more than 5 s from expiry, using
        // shouldRefreshToken's default buffer.
        val tokenPresent = !TokenStore.clientToken.isNullOrEmpty()
        val isAboutToExpire = shouldRefreshToken(TokenStore.tokenExpiry)

        logEvents(
            getContext(),
            "Validate_Client_Token",
            "init_params",
            preferenceHelper.getApiKey(),
            preferenceHelper.getUID(),
            null,
            (System.currentTimeMillis()).toString(),
            Severity.Low.name,
            eventType = EventType.Info.name,
            status = Status.Initiated.name,
            errorCode = null
        )

        // With a usable token, direct mode calls onSuccess, and otherwise
        // performPostSecurityAction runs the follow-up for the operation type; onFailure is never
        // called on this path.
        if (tokenPresent && !isAboutToExpire) {
            // Token is valid and not expiring soon: perform success post-security action directly
            logEvents(
                getContext(),
                "Validate_Client_Token",
                "success",
                preferenceHelper.getApiKey(),
                preferenceHelper.getUID(),
                null,
                (System.currentTimeMillis()).toString(),
                Severity.Low.name,
                eventType = EventType.Info.name,
                status = Status.Success.name,
                errorCode = null
            )

            if (directProcessAndUpdateTxn) {
                onSuccess?.invoke()
            } else {
                performPostSecurityAction(callbackTridentType, jsonObject)
            }
        } else {
            try {
                // Token either missing or about to expire: log summary and request a new token
                SessionTimer.startTime = System.currentTimeMillis()
                // The label "token already expired" also covers a token that is still valid but
                // inside the 5 s buffer.
                val failureReason = if (!tokenPresent) "no token" else "token already expired"
                logEvents(
                    getContext(),
                    "Validate_Client_Token",
                    "failed",
                    preferenceHelper.getApiKey(),
                    preferenceHelper.getUID(),
                    failureReason,
                    (System.currentTimeMillis()).toString(),
                    Severity.Medium.name,
                    eventType = EventType.Info.name,
                    status = Status.Failure.name,
                    errorCode = CODE_310.toInt()
                )
                // After a fresh token is fetched, the same branch as the valid-token path runs; a
                // failed fetch calls only onFailure, with no merchant callback from here.
                HeadlessRepository(getContext(), Dispatchers.Main).getClientToken { isSuccess ->
                    if (isSuccess) {
                        if (directProcessAndUpdateTxn) {
                            onSuccess?.invoke()
                        } else {
                            performPostSecurityAction(callbackTridentType, jsonObject)
                        }
                    } else {
                        onFailure?.invoke()
                    }
                }
            } catch (e: Exception) {
                // A synchronous exception calls onFailure and also reports code 311 to the
                // callback chosen by the operation type.
                onFailure?.invoke()
                val baseResponse = CallbackResponse()
                baseResponse.code = "311"
                baseResponse.message = e.message
                logEvents(
                    getContext(),
                    "Validate_Client_Token",
                    "failed",
                    preferenceHelper.getApiKey(),
                    preferenceHelper.getUID(),
                    e.message ?: "exception during token validation",
                    (System.currentTimeMillis()).toString(),
                    Severity.High.name,
                    eventType = EventType.Error.name,
                    status = Status.Failure.name,
                    errorCode = CODE_311.toInt()
                )
                throwErrorOnSecurityIssue(callbackTridentType, baseResponse)
                e.message
            }
        }
    }

    /**
     * Performs the appropriate action after successful security checks based on callback type
     */
    internal fun performPostSecurityAction(
        callbackTridentType: Int,
        jsonObject: JsonObject
    ) {
        sendTransactionProgressEvent(
            "Performing action after security check",
            "Action: $callbackTridentType",
            Severity.Low.name,
            EventType.Info.name,
            Status.Initiated.name,
            null
        )

        try {
            // 0 reports config success. 1 registers the device, but only when a binding status
            // callback exists. 2 launches the transaction using the stored pendingCheckAndProcess
            // as the zero-touch flag. Any other type does nothing.
            when (callbackTridentType) {
                0 -> { // Configuration
                    logEvents(
                        getContext(),
                        "Config",
                        "success",
                        preferenceHelper.getApiKey(),
                        preferenceHelper.getUID(),
                        "Action ConfigSecurity Pass",
                        severity = Severity.Low.name,
                        eventType = EventType.Info.name,
                        status = Status.Success.name,
                        errorCode = null
                    )
                    notifyCallbackSuccess("Configuration Successful", configStatusCallback)
                }
                1 -> { // Registration Status
                    logEvents(
                        getContext(),
                        "Registration_Post_Security_Action",
                        "Registration action after security check",
                        preferenceHelper.getApiKey(),
                        preferenceHelper.getUID(),
                        "ConsentUpdated: False",
                        (System.currentTimeMillis()).toString(),
                        Severity.Low.name,
                        eventType = EventType.Info.name,
                        status = Status.Initiated.name,
                        errorCode = null
                    )

                    bindingStatusCallBack?.let { callback ->
                        val currentContext = getContext()
                        setContext(currentContext)
                        bindingStatusCallBack = callback
                        HeadlessRepository(currentContext, Dispatchers.Main).registerDevice(1)
                    }
                }
                2 -> { // Transaction
                    logEvents(
                        getContext(),
                        "Transaction_Post_Security_Action",
                        "Transaction processing after security check",
                        preferenceHelper.getApiKey(),
                        preferenceHelper.getUID(),
                        jsonObject.deepCopy().apply { remove(TRIDENTITY_SECRET_HASH) }.toString(),
                        (System.currentTimeMillis()).toString(),
                        Severity.Medium.name,
                        eventType = EventType.Info.name,
                        status = Status.Initiated.name,
                        errorCode = null
                    )

                    launchTransactionWork(getContext(), jsonObject, pendingCheckAndProcess)
                }
                else -> return
            }
        } catch (e: Exception) {
            sendTransactionProgressEvent(
                "Error in post-security action",
                "Action: $callbackTridentType, Error: ${e.message}",
                Severity.High.name,
                EventType.Error.name,
                Status.Failure.name,
                CODE_311.toInt()
            )

            e.message
            // Errors here are always sent to the config callback, whatever the operation type.
            notifyCallbackException(configStatusCallback, e)
        }
    }

    /**
     * Retrieves the subscription ID for the current customer.
     * Prefers the value stored for the customer and keeps the preference in sync with it.
     *
     * @return The subscription ID from customer data, or the stored preference value
     */
    private fun resolveSubscriptionId(): Int {
        // Example: customer "c1" stored with subscription 3 while preferences hold 1; preferences
        // are updated to 3 and 3 is returned. With no customer id, or no stored subscription, the
        // preference value is returned unchanged.
        val customerId = configParams.customerId

        if (!customerId.isNullOrEmpty()) {
            if (!::customerPreferenceManager.isInitialized) {
                customerPreferenceManager = CustomerPreferenceManager(getContext())
            }

            // Try to get subscription ID from customer data (Customer object)
            val subscriptionId = customerPreferenceManager.getCustomerById(customerId)?.subscriptionId

            // If found from customer data, update stored value and return
            if (subscriptionId != null) {
                if (preferenceHelper.getSubscriptionId() != subscriptionId) {
                    preferenceHelper.setSubscriptionId(subscriptionId)
                }
                return subscriptionId
            }
        }

        return preferenceHelper.getSubscriptionId()
    }

    private fun checkSimState(context: Context, callback: BaseCallback): Boolean {
        // Passes only with at least one SIM, an active subscription for the resolved id, and no
        // swap; the && order stops at the first failure.
        if (availableSIMCheck(context) != 0 &&
            !isSimDeactivated(context, resolveSubscriptionId()) &&
            !simSwapCheck(context)) {
            return true
        }

        // SIM issue detected
        preferenceHelper.setBindingStatus(false)
        preferenceHelper.setRegistered(false)
        logIntactCheckEvent("SIM_MOVEMENT", CODE_392.toInt())

        if (localCheck) {
            deregisterCustomerBanks("392", getSimMomentDetectedMsg(), true)
            notifyRegistrationError("392", "SIM_MOVEMENT", bindingStatusCallBack)
        } else {
            // The SIM message sends deRegistration down its 392 path. Both outcomes then reach the
            // merchant as onError with code 392.
            deRegistration(
                context,
                getSimMomentDetectedMsg(),
                responseCallback = object : DeregCallback {
                    override fun onSuccess(successResponse: String) {
                        notifyMerchantAfterAutoDereg(callback, "392", getSimMomentDetectedMsg(), successResponse)
                    }

                    override fun onError(errorMessage: String) {
                        notifyMerchantAfterAutoDereg(callback, "392", getSimMomentDetectedMsg(), errorMessage)
                    }
                }
            )
        }
        return false
    }

    /**
     * Checks bank binding validity for the configured customer and bank.
     * On failure the reason is logged and the missing-customer deregistration is started.
     */
    private fun validateBankBinding(callback: BaseCallback): Boolean {
        val customerId = configParams.customerId

        // With a customer id: a stored bank with an algorithm passes. A stored bank without one
        // triggers a global 305 deregistration and fails. No stored bank fails. Without a customer
        // id, the network flow passes unchecked, while a local check fails.
        if (!customerId.isNullOrEmpty()) {
            val bankId = configParams.bankId.toString()

            val isCustomerPresent = customerPreferenceManager.isBankExistsForCustomer(customerId, bankId)
            val isAlgoPresent = customerPreferenceManager.isAlgoForCustomer(customerId, bankId)
            logEvents(
                getContext(),
                "isCustomerPresent",
                "isCutomerPresent $isCustomerPresent" + "isAlgoPresent" + isAlgoPresent,
                preferenceHelper.getApiKey(),
                preferenceHelper.getUID(),
                "isCutomerPresent && !isAlgoPresent " + (isCustomerPresent && !isAlgoPresent),
                (System.currentTimeMillis()).toString(),
                Severity.High.name,
                eventType = EventType.Error.name,
                status = Status.Failure.name,
                errorCode = null
            )
            if (isCustomerPresent && !isAlgoPresent) {
                customerPreferenceManager.deregisterAllBanksGlobally(
                    "305",
                    "Fingerprint is disabled due to app reinstallation or device change. Set it up again to make payments without OTP."
                )
            } else if (isCustomerPresent) {
                return true
            }
        } else if (!localCheck) {
            return true
        }

        val baseResponse = CallbackResponse()
        // Example: customer "c1", bank "b1" not stored gives BCTID_MISMATCH. Bank id empty or the
        // text "null" gives BANK_ID_UNAVAILABLE. No customer id gives APP_DATA_CLEARED. The reason
        // is only logged or used in the local error, and the code is always 305.
        val presentCustomerId = configParams.customerId?.takeIf { it.length > 0 }
        val reasonCode = if (!presentCustomerId.isNullOrEmpty()) {
            val presentBankId = configParams.bankId?.takeIf { it.length > 0 && it != "null" }
            if (!presentBankId.isNullOrEmpty()) {
                val bankExists = customerPreferenceManager.isBankExistsForCustomer(presentCustomerId, presentBankId)
                val algoPresent = customerPreferenceManager.isAlgoForCustomer(presentCustomerId, presentBankId)
                if (!bankExists || (bankExists && !algoPresent)) "BCTID_MISMATCH" else "APP_DATA_CLEARED"
            } else {
                "BANK_ID_UNAVAILABLE"
            }
        } else {
            "APP_DATA_CLEARED"
        }

        logIntactCheckEvent(reasonCode, 305)
        if (localCheck) {
            notifyRegistrationError("305", reasonCode, null)
            return false
        }

        val tokenPresent = !TokenStore.clientToken.isNullOrEmpty()
        val isAboutToExpire = shouldRefreshToken(TokenStore.tokenExpiry)
        // With a usable token the cleanup is posted to the main looper, so it runs after this
        // method has already returned false. Otherwise a token is fetched first, and a failed
        // fetch skips the cleanup.
        if (tokenPresent && !isAboutToExpire) {
            Handler(Looper.getMainLooper()).post {
                handleMissingCustomerDeregistration(callback, baseResponse)
            }
        } else {
            HeadlessRepository(getContext(), Dispatchers.Main).getClientToken { isSuccess ->
                if (isSuccess) {
                    handleMissingCustomerDeregistration(callback, baseResponse)
                }
            }
        }
        return false
    }

    private fun notifyRegistrationError(statusCode: String, statusMessage: String, callback: RegistrationStatusCallBack?) {
        // The explicit callback is preferred, then bindingStatusCallBack. With neither set, the
        // error is dropped silently.
        val finalCallback = callback ?: bindingStatusCallBack ?: return
        val localcallbackResponse = CallbackResponse()
        localcallbackResponse.code = statusCode
        localcallbackResponse.message = statusMessage
        finalCallback.onError(gson.toJson(localcallbackResponse).toString())
    }

    private fun sendTransactionProgress(message: String) {
        // Sends {"requestType":"transaction","message":...} to onTransactionProgress; without a
        // transaction callback it does nothing, and errors from the listener are swallowed.
        val callback = updateTransactionCallback ?: return
        try {
            val jsonObj = JSONObject()
            jsonObj.put("requestType", "transaction")
            jsonObj.put("message", message)
            callback.onTransactionProgress(jsonObj.toString())
        } catch (e: Exception) {
            e.message
        }
    }

    /**
     * Validates the transaction parameters, then either updates the transaction directly
     * (directProcessAndUpdateTxn) or continues with the security checks.
     */
    private fun processTransactionInternal(context: Context, jsonObject: JsonObject, trident: UpdateTransactionCallback, directProcessAndUpdateTxn: Boolean) {
        setContext(context)
        setPreferenceHelper(PrefsUtil(context))
        // Stored first so every error below, including the catch, reaches this caller's listener.
        updateTransactionCallback = trident

        val transactionResponse = CallbackResponse()

        setPreferenceHelper(PrefsUtil(context))

        try {
            // The validator checks the input against acsTxnId from the config. A failure returns
            // 308 before any security or network work.
            if (!JsonResponseValidator.validate(jsonObject, configParams.acsTxnId)) {
                val missingDataMessage = if (directProcessAndUpdateTxn) "Missing txnId, status, or CLIENT_ID in directProcessAndUpdateTxn" else "Missing txnId, status, or CLIENT_ID in processTransaction"
                transactionResponse.code = "308"
                transactionResponse.message = "Invalid parameters provided. Please check your input and try again."
                updateTransactionCallback?.onError(gson.toJson(transactionResponse).toString())
                logTransactionError(if (missingDataMessage.isNotBlank()) missingDataMessage else "Invalid parameters provided. Please check your input and try again.", CODE_308.toInt())
                return
            }

            // Additional validation for directProcessAndUpdateTxn - check tridentitySecretHash
            if (directProcessAndUpdateTxn) {
                // Direct mode needs a non-null, non-empty tridentitySecretHash. With it, location
                // and client id are saved and the transaction launches as zero-touch, with no
                // security checks. Without it, the call fails with 308.
                if (jsonObject.has(TRIDENTITY_SECRET_HASH) && !jsonObject.get(TRIDENTITY_SECRET_HASH).isJsonNull) {
                    val secretHash = jsonObject.get(TRIDENTITY_SECRET_HASH).asString
                    if (!secretHash.isNullOrEmpty()) {
                        // Save location and client ID from transaction data
                        saveLocationAndClientId(jsonObject)
                        // Bypass all security checks and update the transaction directly
                        launchTransactionWork(context, jsonObject, true)
                        return
                    }
                }
                val missingHashMessage = "Missing tridentitySecretHash in directProcessAndUpdateTxn"
                transactionResponse.code = "308"
                transactionResponse.message = "Invalid parameters provided. Please check your input and try again."
                updateTransactionCallback?.onError(gson.toJson(transactionResponse).toString())
                logTransactionError(if (missingHashMessage.isNotBlank()) missingHashMessage else "Invalid parameters provided. Please check your input and try again.", CODE_308.toInt())
                return
            }

            // Normal flow with security checks
            if (!skipNextTransactionParameterProgress) {
                sendTransactionProgress("parameter_validation_passed")
            } else {
                // This invocation was triggered by an outer flow that already sent the progress
                skipNextTransactionParameterProgress = false
            }

            checkPostSecurity(jsonObject, trident, context, transactionResponse)

        } catch (e: Exception) {
            // Any exception during validation or the security chain comes back as 311 with the
            // exception message.
            transactionResponse.code = "311"
            transactionResponse.message = e.message
            updateTransactionCallback?.onError(gson.toJson(transactionResponse).toString())
            logTransactionError(e.message ?: "Unable to initialize SDK. Please try again later", CODE_311.toInt())
        }
    }

    private fun logTransactionError(message: String, errorCode: Int?) {
        logEvents(
            getContext(),
            "Transaction",
            "api_failed",
            preferenceHelper.getApiKey(),
            preferenceHelper.getUID(),
            message,
            (System.currentTimeMillis()).toString(),
            Severity.High.name,
            eventType = EventType.Error.name,
            status = Status.Failure.name,
            errorCode = errorCode
        )
    }

    /**
     * Saves latitude, longitude, and client ID from the transaction data
     */
    private fun saveLocationAndClientId(jsonObject: JsonObject) {
        // clientId is read without a null check, so the input must carry it. Latitude and
        // longitude are stored only when present.
        preferenceHelper.setApiKey(jsonObject.get("clientId").asString)

        // Save location coordinates if provided
        jsonObject.get("latitude")?.asString?.let {
            preferenceHelper.setLatitude(it)
        }

        jsonObject.get("longitude")?.asString?.let {
            preferenceHelper.setLongitude(it)
        }
    }

    /**
     * Launches transaction work in a coroutine
     */
    private fun launchTransactionWork(
        context: Context,
        jsonObject: JsonObject,
        zeroTouchFlow: Boolean
    ) {
        // Cancel any pending transaction check
        pendingCheckAndProcess = false

        // Both the session start and the device id are fixed before the request is built. A blank
        // or "null" device id is replaced by a new UUID in the repository's preferences.
        SessionTimer.startTime = System.currentTimeMillis()

        val transactionRepo = UpdateTransactionRepo(context, Dispatchers.Main)

        val resolvedDevId = transactionRepo.prefsUtil.getDeviceID().takeIf { !it.isBlank() && it != "null" }
            ?: UUID.randomUUID().toString()
        transactionRepo.prefsUtil.setDeviceID(resolvedDevId)

        // Both transaction id arguments come from acsTxnId in the current config.
        val txnId = getInstance().getConfigParams().acsTxnId.orEmpty()
        val finalTxnId = getInstance().getConfigParams().acsTxnId.orEmpty()

        // Get status and reasonCode from jsonObject or use defaults
        val status = jsonObject.get(TRIDENTITY_STATUS)?.asString ?: "unknown"
        val reasonCode = jsonObject.get("reasonCode")?.asString ?: ""

        // Device id header is only sent for the zero-touch flow
        val deviceIdHeader = if (zeroTouchFlow) transactionRepo.prefsUtil.getDeviceID() else null

        // CoroutineErrorHandler receives the transaction callback stored at launch time, so a
        // failure inside processTxnData is reported to that listener.
        transactionRepo.scope.launch(
            CoroutineErrorHandler(CoroutineExceptionHandler.Key, transactionRepo, getInstance().getUpdateTransactionCallback())
        ) {
            UpdateTransactionCoroutine(
                jsonObject,
                transactionRepo,
                finalTxnId,
                txnId,
                status,
                reasonCode,
                deviceIdHeader,
                zeroTouchFlow
            ).run()
        }
    }

    /**
     * Stores the new transaction id in preferences
     *
     * @param context: Context of the activity
     * @param txnId: new transaction id
     */
    private fun setTransactionId(context: Context, txnId: String) {
        // Context and preferences are refreshed first because the log needs both. An empty txnId
        // keeps the previously stored id; the log uses the txnId as its event name.
        setContext(context);
        setPreferenceHelper(PrefsUtil(context))
        logEvents(
            context,
            txnId,
            "SetTransactionId",
            preferenceHelper.getApiKey(),
            preferenceHelper.getUID(),
            null,
            event_time.toString(),
            Severity.Low.name,
            eventType = EventType.Info.name,
            status = Status.Success.name,
            errorCode = null
        )
        if (txnId.isNotEmpty()) {
            preferenceHelper.setTxnId(txnId)
        }
    }

    private fun checkPostSecurity(
        jsonObject: JsonObject,
        trident: UpdateTransactionCallback,
        context: Context,
        transactionResponse: CallbackResponse
    ) {
        // Save location and client ID from the transaction data
        saveLocationAndClientId(jsonObject)

        // When checkSecurity fails it has already reported, so nothing more happens here. On
        // success the secured flag normally holds, and the 332 branch reports a device that is
        // still unsecured.
        if (checkSecurity(2)) { // 2 for Transaction
            if (preferenceHelper.isSecured()) {

                sendTransactionProgress("security_validation_passed")

                if (!skipNextTransactionBiometricProgress) {
                    sendTransactionProgress("biometric_validation_passed")
                } else {
                    // Reset the flag so future normal calls proceed as usual
                    skipNextTransactionBiometricProgress = false
                }

                logEvents(
                    context,
                    "RegistrationStatusCheck",
                    "CHECK_REGISTRATION_STATUS",
                    preferenceHelper.getApiKey(),
                    preferenceHelper.getUID(),
                    null,
                    (System.currentTimeMillis()).toString(),
                    Severity.Medium.name,
                    eventType = EventType.Info.name,
                    status = Status.Initiated.name,
                    errorCode = null
                )

                // Check bank binding first, then SIM state, then validate the client token
                if (validateBankBinding(trident) && checkSimState(context, trident)) {
                    // directProcessAndUpdateTxn false makes a usable token lead to
                    // performPostSecurityAction(2), which launches the transaction work.
                    validateClientToken(2,
                        jsonObject,
                        directProcessAndUpdateTxn = false,
                        onSuccess = null,
                        onFailure = null
                    )
                }
            } else {
                transactionResponse.code = "332"
                transactionResponse.message = "Device security check failed. Please try from a more secure device"
                updateTransactionCallback?.onError(gson.toJson(transactionResponse).toString())
                logTransactionError(transactionResponse.message ?: "Device security check failed. Please try from a more secure device", CODE_332.toInt())
            }
        }
    }

    /**
     * Handles deregistration of the customer's banks based on SIM detection and code.
     *
     * @param deRegCode The code for deregistration
     * @param deRegReason The reason for deregistration
     * @param adoptSimMovement Whether SIM detection triggered the deregistration
     * @param deregCallback The callback to be invoked after deregistration
     * @param useMoreCallbackCheckForDereg Whether to deregister even when the bank is not stored
     * @return true if deregistration was started, false otherwise
     */
    private fun deregisterCustomerBanks(
        deRegCode: String,
        deRegReason: String,
        adoptSimMovement : Boolean = false,
        deregCallback: DeregCallback? = null,
        useMoreCallbackCheckForDereg: Boolean = false
    ): Boolean {
        // Lazily created so deregistration also works when called before configSdk has built the
        // manager.
        if (!::customerPreferenceManager.isInitialized) {
            customerPreferenceManager = CustomerPreferenceManager(getContext())
        }

        val customerId = configParams.customerId.toString()
        val bankId = configParams.bankId.toString()
        logEvents(
            getContext(),
            "UserDeRegistration",
            "Deregistering all banks for customer",
            preferenceHelper.getApiKey(),
            preferenceHelper.getUID(),
            "Code: $deRegCode, Reason: $deRegReason, SIM Detection: $adoptSimMovement, Customer: $customerId, Bank: $bankId",
            errorCode = null
        )
        // SIM movement deregisters only the configured customer's banks; any other cause
        // deregisters banks for every stored customer.
        if(adoptSimMovement){
            customerPreferenceManager.deregisterAllBanks(
                customerId,
                deRegCode,
                deRegReason
            )

            // for Biometric and not for pin
            val sim_moved_eventmetadata = mapOf(
                "biometric_type" to "fingerprint",
                "trigger_type" to "sim",
                "disable_reason" to deRegCode,
                "errorCode" to deRegReason
            )

            logEvents(
                getContext(),
                "Transaction",
                "biometric_auto_deregistration_tdy",
                preferenceHelper.getApiKey(),
                preferenceHelper.getUID(),
                "Code: $deRegCode, Reason: $deRegReason, SIM Detection: $adoptSimMovement, Customer: $customerId, Bank: $bankId",
                fallback = sim_moved_eventmetadata,
                errorCode =  deRegCode.toIntOrNull()
            )

            logEvents(
                getContext(),
                "UserDeRegistration",
                "Deregistered all banks due to SIM movement",
                preferenceHelper.getApiKey(),
                preferenceHelper.getUID(),
                "Customer: $customerId, Code: $deRegCode",
                errorCode = deRegCode.toIntOrNull()
            )
        }else{
            customerPreferenceManager.deregisterAllBanksGlobally(deRegCode, deRegReason)
            logEvents(
                getContext(),
                "UserDeRegistration",
                "Globally deregistered all banks",
                preferenceHelper.getApiKey(),
                preferenceHelper.getUID(),
                "Code: $deRegCode, Reason: $deRegReason",
                errorCode = null
            )
        }

        // Bank still stored: a local check returns false without a server call, except for code
        // 300. Otherwise deRegister runs and true is returned. Bank not stored: false, unless
        // useMoreCallbackCheckForDereg is set outside a local check. Example: root detection in a
        // network flow with a stored bank returns true, so the caller skips its extra error
        // callback.
        if (customerPreferenceManager.isBankExistsForCustomer(customerId, bankId)) {
            logEvents(
                getContext(),
                "UserDeRegistration",
                "Deregistering specific bank for customer",
                preferenceHelper.getApiKey(),
                preferenceHelper.getUID(),
                "Customer: $customerId, Bank: $bankId",
                errorCode = null
            )
            if (localCheck && deRegCode != "300") {
                return false
            }
            deRegister(getContext(), deRegReason, System.currentTimeMillis(), adoptSimMovement, deregCallback, useMoreCallbackCheckForDereg)
        } else {
            logEvents(
                getContext(),
                "UserDeRegistration",
                "Bank not found for customer during deregistration",
                preferenceHelper.getApiKey(),
                preferenceHelper.getUID(),
                "Customer: $customerId, Bank: $bankId",
                errorCode = null
            )
            if (!useMoreCallbackCheckForDereg || localCheck) {
                return false
            }
            deRegister(
                getContext(),
                deRegReason,
                System.currentTimeMillis(),
                deregCallback = deregCallback,
                differentDeviceOverride = true
            )
        }
        return true
    }

    /**
     * Success always carries code 200. The callback type name is logged before delivery.
     */
    private fun notifyCallbackSuccess(message: String, callback: Any?) {
        val response = CallbackResponse()
        response.code = "200"
        response.message = message
        logEvents(
            getContext(),
            "CT_MerchantCallback",
            "api_success",
            preferenceHelper.getApiKey(),
            preferenceHelper.getUID(),
            null,
            (System.currentTimeMillis()).toString(),
            Severity.Low.name,
            eventType = EventType.Info.name,
            status = "api_success",
            errorCode = null
        )
        val callbackTypeName = when (callback) {
            is ConfigStatusCallback -> "ConfigStatus"
            is RegistrationStatusCallBack -> "RegistrationStatus"
            is UpdateTransactionCallback -> "UpdateTransaction"
            is TransactionHistoryCallback -> "TransactionHistory"
            is OfflineTransactionCallback -> "OfflineTransaction"
            is FCMRegistrationCallback -> "FCMRegistration"
            is SimInfoCallBack -> "SimInfo"
            is UpdateDevice -> "UpdateDevice"
            is SMSCallBack -> "SMS"
            else -> "Unknown"
        }
        val callbackDetails = JsonObject().apply {
            addProperty("code", response.code)
            addProperty("message", response.message)
            addProperty("callbackType", callbackTypeName)
        }
        logEvents(
            getContext(),
            "CT_MerchantCallback",
            "api_success",
            configParams.clientId,
            preferenceHelper.getUID(),
            callbackDetails.toString(),
            severity = Severity.Low.name,
            eventType = EventType.Info.name,
            status = Status.Success.name,
            errorCode = null
        )
        val json = gson.toJson(response).toString()
        // Only the listed listener types are notified; a bare BaseCallback or a null callback gets
        // nothing. SMS listeners are told apart by the message text: "delivered" goes to
        // fetchSMSDelivered, anything else to fetchSMSSent.
        when (callback) {
            is ConfigStatusCallback -> callback.onSuccess(json)
            is RegistrationStatusCallBack -> callback.onSuccess(json)
            is UpdateTransactionCallback -> callback.onSuccess(json)
            is TransactionHistoryCallback -> callback.onSuccess(json)
            is OfflineTransactionCallback -> callback.onSuccess(json)
            is FCMRegistrationCallback -> callback.onSuccess(json)
            is SimInfoCallBack -> callback.onSuccess(json)
            is UpdateDevice -> callback.onSuccess(json)
            is SMSCallBack -> {
                if (response.code == "200") {
                    if (response.message!!.contains("delivered")) {
                        callback.fetchSMSDelivered(json)
                    } else {
                        callback.fetchSMSSent(json)
                    }
                } else {
                    callback.sendSMSError(json)
                }
            }
        }
    }

    private fun sendSmsFallback(phone: String?, sms: String, mResponseObjectDevice: ResponseObjectDevice) {
        // With sendSMSManually the SMS app opens with the body filled in for the user to send. The
        // binding status check starts at once, without waiting for the message to go out.
        // Otherwise code 401 is returned with the SMS body and binding token, and a toast is
        // shown.
        if (configParams.sendSMSManually) {
            val uri: Uri = Uri.parse("smsto:${phone}")
            val smsIntent = Intent(Intent.ACTION_SENDTO, uri)
            smsIntent.putExtra("sms_body", sms)
            getContext().startActivity(smsIntent)
            HeadlessRepository(getContext(), Dispatchers.Main).checkRegistrationStatus()
        } else {
            val baseResponse = CallbackResponse()
            baseResponse.code = "401"
            baseResponse.message = "RESULT_NO_SMS_PERMISSION"

            baseResponse.smsBody = sms
            baseResponse.data = CallBackData(bindingTokenResponse = mResponseObjectDevice)
            Toast.makeText(getContext(), "SMS Permission denied", Toast.LENGTH_LONG).show()
            notifyCallbackResponse(smsCallBack, baseResponse)
        }
    }

    /**
     * Creates a DeregCallback that reports the deregistration to the callback of the current operation.
     *
     * @param callbackTridentType The operation type from security check context
     * @param errorCode The error code for deregistration
     * @param reason The reason for deregistration
     * @return A DeregCallback for the operation, or null if no callback is available
     */
    private fun createDeregCallback(callbackTridentType: Int, errorCode: String, reason: String): DeregCallback? {
        // The same type mapping as throwErrorOnSecurityIssue. When the chosen field is null, null
        // is returned and the deregistration runs without notifying any merchant.
        val targetCallback: BaseCallback = when (callbackTridentType) {
            0 -> configStatusCallback  // Configuration/Initialization
            1 -> bindingStatusCallBack
            2 -> updateTransactionCallback // Transaction
            else -> transactionHistoryCallback
        } ?: return null

        // Both outcomes reach the merchant as an error carrying the given code, with the API's
        // deRegReason preferred over the reason passed in.
        return object : DeregCallback {
            override fun onSuccess(successResponse: String) {
                notifyMerchantAfterAutoDereg(targetCallback, errorCode, reason, successResponse)
            }

            override fun onError(errorResponse: String) {
                notifyMerchantAfterAutoDereg(targetCallback, errorCode, reason, errorResponse)
            }
        }
    }
}
