/*
 * Handles device registration, deregistration, registration-status checks, binding-status
 * reporting and token fetches for the headless SDK, plus SIM listing, feature-response handling
 * and event logging around each API call. Each network method builds its request from PrefsUtil
 * values and the SDK's configParams. It then logs an api_init_params event with the resolved URL
 * and JSON body, cancels the coroutine held in the shared job field, and launches a new one on
 * Dispatchers.IO whose exception handler reports to the matching SDK callback. The log helpers
 * record outcomes with http_code, time_taken_ms and api_path metadata. saveRegisteredDevice and
 * logDeregistrationResult keep the CustomerPreferenceManager customer, bank and card tree in step
 * with the server. One CallbackResponse instance is shared and mutated by SIM fetching and error
 * mapping, and is logged after deregistration, so its contents carry over between calls.
 */
package com.elvevio.tridentity_headless.functional_repo

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.telephony.SubscriptionManager
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.elvevio.tridentity_headless.HeadlessTridentitySDK
import com.elvevio.tridentity_headless.di.DeregCallback
import com.elvevio.tridentity_headless.di.ISecurity
import com.elvevio.tridentity_headless.di.RepositoryFactory
import com.elvevio.tridentity_headless.di.TokenCallback
import com.elvevio.tridentity_headless.encryption.MlDsaTxnPayloadSecurity
import com.elvevio.tridentity_headless.model.AdditionalValues
import com.elvevio.tridentity_headless.model.Access
import com.elvevio.tridentity_headless.model.Bank
import com.elvevio.tridentity_headless.model.CallBackData
import com.elvevio.tridentity_headless.model.CallbackResponse
import com.elvevio.tridentity_headless.model.Card
import com.elvevio.tridentity_headless.model.CheckRegistrationRequest
import com.elvevio.tridentity_headless.model.Customer
import com.elvevio.tridentity_headless.model.DeregisterDeviceRequest
import com.elvevio.tridentity_headless.model.DeviceInfo
import com.elvevio.tridentity_headless.model.DeviceRegistration
import com.elvevio.tridentity_headless.model.DeviceStatus
import com.elvevio.tridentity_headless.model.LatLong
import com.elvevio.tridentity_headless.model.ResponseObject
import com.elvevio.tridentity_headless.model.SIMCard
import com.elvevio.tridentity_headless.network.NetworkClient
import com.elvevio.tridentity_headless.util.CustomerPreferenceManager
import com.elvevio.tridentity_headless.util.EventType
import com.elvevio.tridentity_headless.util.LoggingUtils
import com.elvevio.tridentity_headless.util.PrefsUtil
import com.elvevio.tridentity_headless.util.Severity
import com.elvevio.tridentity_headless.util.Status
import com.elvevio.tridentity_headless.util.event_time
import com.elvevio.tridentity_headless.util.logEvents
import java.math.BigInteger
import java.net.URI
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.launch
import retrofit2.Response

/**
 * Implements ISecurity, so token fetches and deregistration can also be started through that
 * interface. The constructor's dispatcher is stored in a field, but every launch in this class
 * uses Dispatchers.IO.
 */
class DeviceRegistrationRepo(
    val context: Context,
    dispatcher: MainCoroutineDispatcher
) : ISecurity {

    /**
     * Rebuilt from scratch on every fetchSimCards call. Because it is lateinit, reading it before
     * the first call throws UninitializedPropertyAccessException.
     */
    lateinit var aSIMCards: ArrayList<SIMCard>
    val dispatcher: CoroutineDispatcher = dispatcher
    /**
     * Single slot for the request in flight. getClientToken, deregisterDevice, registerDevice,
     * checkRegistrationStatus and reportBindingStatus each cancel whatever is stored here before
     * launching, so starting one operation stops the previous one.
     */
    var job: Job? = null
    val prefs = PrefsUtil(context)
    /**
     * Mutated in place by fetchSimCards and mapErrorResponse and logged by
     * logDeregistrationResult. Fields set by one call stay until another call overwrites them.
     */
    val callbackResponse = CallbackResponse()
    val gson = Gson()

    /**
     * Lists the active SIM subscriptions and always reports to the SDK's simSelectorCallBack as
     * JSON. The send sits in finally, so it happens whether the lookup succeeded, found nothing or
     * threw.
     */
    fun fetchSimCards() {
        val callbackResp = CallBackData()
        try {
            // Reset before the lookup so a repeated call never appends to the previous list.
            aSIMCards = ArrayList()
            callbackResponse.data = null
            val tridentRepo = RepositoryFactory.createTridentRepository(context)
            val localSubscriptionManager = tridentRepo.context
                .getSystemService(SubscriptionManager::class.java)
            // Reading the active subscriptions can throw, for example without phone-state
            // permission. Any exception, including the one raised when the list is null and
            // isNotEmpty is called on it, lands in the catch and becomes code 400.
            val subscriptionInfoList = localSubscriptionManager.activeSubscriptionInfoList

            // An empty list, meaning no active SIM, gives code 390 with an insert-SIM message and
            // leaves data unset by this call.
            if (subscriptionInfoList.isNotEmpty()) {
                for (idx in subscriptionInfoList.indices) {
                    val subscriptionDisplayName =
                        subscriptionInfoList[idx].displayName?.toString() ?: ""
                    var carrierName =
                        subscriptionInfoList[idx].carrierName?.toString() ?: ""
                    val phonenumber = subscriptionInfoList[idx].number
                    // A known phone number replaces the carrier name in the label
                    if (phonenumber != null && phonenumber.isNotEmpty()) {
                        carrierName = "($phonenumber)"
                    }
                    // The label built above goes into phoneNumber and the subscription display
                    // name into carrierName. A SIM reporting number N gets phoneNumber "(N)"; one
                    // with no number gets its carrier name there instead.
                    val simCardModel = SIMCard(
                        id = subscriptionInfoList[idx].simSlotIndex,
                        subscriptionId = subscriptionInfoList[idx].subscriptionId,
                        label = carrierName,
                        displayName = subscriptionDisplayName
                    )
                    subscriptionInfoList[idx].toString()
                    aSIMCards.add(simCardModel)
                }
                // Logged once after all SIMs are collected, and only when at least one was found,
                // with the current time as data.
                logEvents(
                    context = context,
                    eventName = "SIM_Selector",
                    apiStatus = "init_params",
                    token = prefs.apiKey,
                    uid = prefs.uid,
                    data = System.currentTimeMillis().toString(),
                    apiStatus2 = Status.Initiated.name,
                    severity = Severity.Low.name,
                    eventType = EventType.Info.name,
                    errorCode = null
                )
                callbackResponse.code = "200"
                callbackResponse.message = "Sim fetched"
                callbackResp.simCard = aSIMCards
                callbackResponse.data = callbackResp
            } else {
                callbackResponse.code = "390"
                callbackResponse.message = "Please Insert SIM and try again"
            }
        } catch (e: java.lang.Exception) {
            callbackResponse.code = "400"
            callbackResponse.message = e.message
        } finally {
            // Serialized with a new Gson rather than the gson field. When simSelectorCallBack is
            // null nothing is delivered.
            HeadlessTridentitySDK.instance.simSelectorCallBack?.fetchAvailableSims(
                Gson().toJson(callbackResponse).toString()
            )
        }
    }

    /**
     * Launches FetchTokenJob on IO. The context's UpdateExceptionHandler is built from the same
     * tokenCallback, so uncaught failures in the job go to that callback.
     */
    override fun getClientToken(tokenCallback: TokenCallback) {
        job?.cancel()
        job = CoroutineScope(Dispatchers.IO + UpdateExceptionHandler(this, callback = tokenCallback)).launch {
            FetchTokenJob(
                service = this@DeviceRegistrationRepo, callback = tokenCallback
            ).run()
        }
    }

    /**
     * Fetches a client token and reports only whether it succeeded.
     */
    fun getClientToken(onResult: (Boolean) -> Unit) {
        getClientToken(object : TokenCallback {
            override fun onSuccess(event: String) = onResult(true)
            override fun onError(error: String) = onResult(false)
        })
    }

    /**
     * Always passes autoDeregId as the current time and clearLocal as false. deregisterDevice
     * therefore logs Auto_De-Reg and sends an empty uid array. customerId is included only when
     * any customer is stored locally.
     */
    override fun deRegisterImp(deregCallback: DeregCallback, reason: String) {
        deregisterDevice(
            reason = reason,
            withCustomer = CustomerPreferenceManager(context).hasAnyCustomers(),
            autoDeregId = System.currentTimeMillis(),
            clearLocal = false,
            callback = deregCallback
        )
    }

    companion object {
        @JvmField
        var requestCounter = 0

        /**
         * Finishes a feature fetch by setting code 200 on the given response. Depending on
         * fetchSetting, it either turns the returned features into a configuration result or
         * forwards them unchanged.
         */
        fun handleFeatureResponse(
            fetchSetting: Int,
            deviceRegistrationRepo: DeviceRegistrationRepo,
            callbackResponse: CallbackResponse
        ) {
            callbackResponse.code = "200"
            // Setting 2 is the configuration flow; other settings only report the fetched features
            if (fetchSetting == 2) {
                // Each PUSH or BIOMETRIC entry overwrites message, so the last matching feature
                // decides it. For example, [PUSH, BIOMETRIC] with notifications denied but a
                // fingerprint enrolled ends with plain "Configuration Successful". A null data or
                // features list skips the loop entirely.
                callbackResponse.data?.features?.forEach { featureModel ->
                    if (featureModel.value == "PUSH") {
                        val messageValue =
                            if (ContextCompat.checkSelfPermission(
                                    deviceRegistrationRepo.context,
                                    Manifest.permission.POST_NOTIFICATIONS
                                ) == PackageManager.PERMISSION_GRANTED
                            )
                                "Configuration Successful" else "Configuration Successful, Please enable Push Notifications Permission"
                        callbackResponse.message = messageValue
                        // The flag is set to true even when the permission is missing; only the
                        // message reflects whether it was granted. The biometric branch follows
                        // the same rule.
                        deviceRegistrationRepo.prefs.pushEnabled = true
                    } else if (featureModel.value == "BIOMETRIC") {
                        val fpsUtils =
                            deviceRegistrationRepo.context.getSystemService(Context.FINGERPRINT_SERVICE) as? FingerprintManager
                        // Only enrolled fingerprints are checked, through FingerprintManager;
                        // other biometric types are not consulted.
                        val biometricSettings = fpsUtils?.hasEnrolledFingerprints() ?: false
                        callbackResponse.message = if (biometricSettings) "Configuration Successful" else "Configuration Successful, Please enable Biometrics"
                        deviceRegistrationRepo.prefs.biometricEnabled = true
                    }
                }
                // Data is cleared before serializing, so configStatusCallback receives only code
                // and message, and the features are dropped from this response object.
                callbackResponse.data = null
                HeadlessTridentitySDK.instance.configStatusCallback?.onSuccess(
                    deviceRegistrationRepo.gson.toJson(
                        callbackResponse
                    )
                )
            } else {
                // Any setting other than 2 forwards the full response, features included, to
                // fetchFeaturesCallBack.
                HeadlessTridentitySDK.instance.fetchFeaturesCallBack?.onSuccess(
                    deviceRegistrationRepo.gson.toJson(
                        callbackResponse
                    )
                )
            }
        }
    }

    /**
     * Logs a Token_Refresh event whose severity, event type and status come from substrings of
     * apiStatus. A status containing "fail" or "error" in any case, such as "api_failed", gives
     * High/Error/Failure; "api_success" gives Low/Info/Success.
     */
    fun logTokenRefresh(
        apiResponseCode: Int?,
        timeTaken: Long?,
        apiStatus: String,
        data: String,
        apiPath: String?
    ) {
        // Wrapped so a failure while building or sending the log never propagates to the caller;
        // the exception is discarded.
        try {
            val isErrorStatus = apiStatus.contains("fail", ignoreCase = true) ||
                    apiStatus.contains("error", ignoreCase = true)
            // Metadata holds only the values supplied, in insertion order. When all three are null
            // the map stays empty and null is logged instead.
            val apiDetails = LinkedHashMap<String, Any>()
            if (apiResponseCode != null) apiDetails["http_code"] = apiResponseCode
            if (timeTaken != null) apiDetails["time_taken_ms"] = timeTaken
            if (apiPath != null) apiDetails["api_path"] = apiPath
            val severity = if (isErrorStatus) Severity.High else Severity.Low
            val eventType = if (isErrorStatus) EventType.Error else EventType.Info
            val status = if (isErrorStatus) Status.Failure else Status.Success
            // The timestamp comes from event_time, whereas the other log helpers here read the
            // current clock.
            logEvents(
                context = context,
                eventName = "Token_Refresh",
                apiStatus = apiStatus,
                token = prefs.apiKey,
                uid = prefs.uid,
                data = data,
                timestamp = event_time.toString(),
                severity = severity.name,
                eventType = eventType.name,
                apiStatus2 = status.name,
                metadata = if (apiDetails.isEmpty()) null else apiDetails,
                errorCode = null
            )
        } catch (e: Exception) {
            e.message
        }
    }

    /**
     * Failure log under a caller-chosen event name: always Medium severity and Info type, with
     * "api_failed" in both status fields. It has no try block, so an exception while logging
     * reaches the caller.
     */
    fun logApiFailure(
        apiResponseCode: Int?,
        timeTaken: Long?,
        apiName: String,
        apiPath: String?
    ) {
        val apiDetails = LinkedHashMap<String, Any>()
        if (apiResponseCode != null) apiDetails["http_code"] = apiResponseCode
        if (timeTaken != null) apiDetails["time_taken_ms"] = timeTaken
        if (apiPath != null) apiDetails["api_path"] = apiPath
        logEvents(
            context = context,
            eventName = apiName,
            apiStatus = "api_failed",
            token = prefs.apiKey,
            uid = prefs.uid,
            data = null,
            timestamp = System.currentTimeMillis().toString(),
            severity = Severity.Medium.name,
            eventType = EventType.Info.name,
            apiStatus2 = "api_failed",
            metadata = if (apiDetails.isEmpty()) null else apiDetails,
            errorCode = null
        )
    }

    /**
     * http_code is always put in first, so this metadata map is never empty and is logged as is.
     * data is the response formatted by LoggingUtils.
     */
    fun logIntactCheckSuccess(response: Response<*>, timeTaken: Long?, apiPath: String?) {
        try {
            val apiDetails = mutableMapOf<String, Any>("http_code" to response.code())
            if (timeTaken != null) apiDetails["time_taken_ms"] = timeTaken
            if (apiPath != null) apiDetails["api_path"] = apiPath
            logEvents(
                context = context,
                eventName = "IntactCheck",
                apiStatus = "api_success",
                token = prefs.apiKey,
                uid = prefs.uid,
                data = LoggingUtils.formatApiResponseData(response),
                timestamp = System.currentTimeMillis().toString(),
                severity = Severity.Low.name,
                eventType = EventType.Info.name,
                apiStatus2 = Status.Success.name,
                metadata = apiDetails,
                errorCode = null
            )
        } catch (e: Exception) {
            e.message
        }
    }

    /**
     * Logs caller-supplied data and errorCode at High severity as an Error/Failure IntactCheck
     * event.
     */
    fun logIntactCheckFailure(data: String, errorCode: Int?, apiResponseCode: Int?, timeTaken: Long?, apiPath: String?) {
        try {
            val apiDetails = LinkedHashMap<String, Any>()
            if (apiResponseCode != null) apiDetails["http_code"] = apiResponseCode
            if (timeTaken != null) apiDetails["time_taken_ms"] = timeTaken
            if (apiPath != null) apiDetails["api_path"] = apiPath
            logEvents(
                context = context,
                eventName = "IntactCheck",
                apiStatus = "api_failed",
                token = prefs.apiKey,
                uid = prefs.uid,
                data = data,
                timestamp = System.currentTimeMillis().toString(),
                severity = Severity.High.name,
                eventType = EventType.Error.name,
                apiStatus2 = Status.Failure.name,
                metadata = if (apiDetails.isEmpty()) null else apiDetails,
                errorCode = errorCode
            )
        } catch (e: Exception) {
            e.message
        }
    }

    /**
     * Records a successful registration in the local customer, bank and card store. It uses the
     * server's customerId and uId together with the SDK's configured bankId.
     */
    fun saveRegisteredDevice(deviceStatus: DeviceStatus) {
        val customerPreferenceManager = CustomerPreferenceManager(context)
        val bankId = HeadlessTridentitySDK.instance.configParams.bankId.toString()
        val customerId = deviceStatus.subParam.customerId
        val uid = deviceStatus.subParam.uId.toString()
        // Known customer and known bank: the card is added to that bank. Known customer without
        // this bank: a new bank holding only this card is added. Unknown customer: one is created
        // with the stored subscriptionId and that single bank.
        if (customerPreferenceManager.isCustomerExists(deviceStatus.subParam.customerId)) {
            if (customerPreferenceManager.isBankExistsForCustomer(customerId, bankId)) {
                customerPreferenceManager.addCardToBank(customerId, bankId, Card(uid))
            } else {
                customerPreferenceManager.addBankToCustomer(
                    customerId,
                    Bank(bankId, false, "", 0L, "", listOf(Card(uid)), "ML-DSA")
                )
            }
        } else {
            customerPreferenceManager.addCustomer(
                Customer(
                    customerId,
                    prefs.subscriptionId,
                    listOf(Bank(bankId, false, "", 0L, "", listOf(Card(uid)), "ML-DSA"))
                )
            )
        }
    }

    /**
     * Applies the local side of a finished deregistration and logs it. A non-null status selects
     * the auto-deregistration path; null selects the single-card path. Customer, bank and uid come
     * from configParams, not from the response.
     */
    fun logDeregistrationResult(
        status: Long?,
        apiResponseCode: Int?,
        isAutoDereg: Boolean,
        timeTaken: Long?,
        apiPath: String?
    ) {
        val customerPreferenceManager = CustomerPreferenceManager(context)
        val customerId = HeadlessTridentitySDK.instance.configParams.customerId.toString()
        val bankId = HeadlessTridentitySDK.instance.configParams.bankId.toString()
        when {
            status != null -> {
                val bankDeregistrationStatus =
                    customerPreferenceManager.getBankDeregistrationStatus(customerId, bankId)
                // A missing status record counts as not deregistered, so nothing is removed.
                val isBankDeregistered = bankDeregistrationStatus?.isDeregistered ?: false
                if (isBankDeregistered) {
                    // Auto deregistration removes the bank only under the configured customer;
                    // otherwise the single-argument overload is called with just bankId.
                    if (isAutoDereg) customerPreferenceManager.removeBankFromCustomer(
                        customerId,
                        bankId
                    ) else customerPreferenceManager.removeBankFromCustomer(bankId)
                }
                val apiDetails = LinkedHashMap<String, Any>()
                if (apiResponseCode != null) apiDetails["http_code"] = apiResponseCode
                if (timeTaken != null) apiDetails["time_taken_ms"] = timeTaken
                if (apiPath != null) apiDetails["api_path"] = apiPath
                logEvents(
                    context = context,
                    eventName = "Auto_De-Reg",
                    apiStatus = "api_success",
                    token = prefs.apiKey,
                    uid = prefs.uid,
                    data = LoggingUtils.formatApiResponseData(callbackResponse),
                    timestamp = System.currentTimeMillis().toString(),
                    severity = Severity.Medium.name,
                    eventType = EventType.Info.name,
                    apiStatus2 = Status.Success.name,
                    metadata = if (apiDetails.isEmpty()) null else apiDetails,
                    errorCode = null
                )
            }
            else -> {
                // This path removes only the configured uid's card from the configured bank,
                // without checking the bank's deregistration status.
                customerPreferenceManager.removeCardFromBank(
                    customerId = customerId,
                    bankId = bankId,
                    cardIdToRemove = HeadlessTridentitySDK.instance.configParams.uid.toString()
                )
                val apiDetails = LinkedHashMap<String, Any>()
                if (apiResponseCode != null) apiDetails["http_code"] = apiResponseCode
                if (timeTaken != null) apiDetails["time_taken_ms"] = timeTaken
                if (apiPath != null) apiDetails["api_path"] = apiPath
                logEvents(
                    context = context,
                    eventName = "Deregistration",
                    apiStatus = "api_success",
                    token = prefs.apiKey,
                    uid = prefs.uid,
                    data = LoggingUtils.formatApiResponseData(callbackResponse),
                    timestamp = System.currentTimeMillis().toString(),
                    severity = Severity.Medium.name,
                    eventType = EventType.Info.name,
                    apiStatus2 = Status.Success.name,
                    metadata = if (apiDetails.isEmpty()) null else apiDetails,
                    errorCode = null
                )
            }
        }
    }

    /**
     * Builds, logs and launches a deregistration request through DeregisterDeviceCoroutine.
     * autoDeregId picks the event name, and together with clearLocal it decides whether card uids
     * are sent.
     */
    fun deregisterDevice(reason: String,withCustomer: Boolean = false,
        autoDeregId: Long? = null,
        clearLocal: Boolean = false,
        callback: DeregCallback? = null) {
        job?.cancel()
        val apiKey = prefs.apiKey
        val deviceId = prefs.deviceID
        val customerId = if (withCustomer) HeadlessTridentitySDK.instance.configParams.customerId.toString() else null
        // Auto deregistration without local clearing sends no card uids
        val uids = if (autoDeregId != null && !clearLocal) arrayOf<String>() else arrayOf(HeadlessTridentitySDK.instance.configParams.uid.toString())
        val deRegisterRequest = DeregisterDeviceRequest(apiKey, deviceId, reason,customerId, autoDeregId, uids, clearLocal,
            AdditionalValues(HeadlessTridentitySDK.instance.configParams.acsTxnId)
        )

        val bankId = HeadlessTridentitySDK.instance.configParams.bankId
        // Resolved against the NetworkClient base URL for the configured bankId; only the URL's
        // path is kept, as apiPath.
        val deregisterUrl = NetworkClient(context).baseUrl.resolveUrl("device/v2/deregisterCustomer", bankId)

        // URI parsing throws on a malformed URL, before anything is logged or launched.
        val apiPath = URI(deregisterUrl).path
        if (autoDeregId != null) {
            logEvents(
                context = context,
                eventName = "Auto_De-Reg",
                apiStatus = "api_init_params",
                token = prefs.apiKey,
                uid = prefs.uid,
                data = LoggingUtils.formatApiInitData(deregisterUrl,
                    LoggingUtils.commonApiHeaders(
                        context
                    ), gson.toJson(deRegisterRequest)),
                timestamp = System.currentTimeMillis().toString(),
                severity = Severity.Medium.name,
                eventType = EventType.Info.name,
                apiStatus2 = Status.Initiated.name,
                errorCode = null
            )
        } else {
            logEvents(
                context = context,
                eventName = "Deregistration",
                apiStatus = "api_init_params",
                token = prefs.apiKey,
                uid = prefs.uid,
                data = LoggingUtils.formatApiInitData(deregisterUrl,
                    LoggingUtils.commonApiHeaders(
                        context
                    ), gson.toJson(deRegisterRequest)),
                timestamp = System.currentTimeMillis().toString(),
                severity = Severity.Medium.name,
                eventType = EventType.Info.name,
                apiStatus2 = Status.Initiated.name,
                errorCode = null
            )
        }

        // The exception handler reports to the SDK-wide deregisterCallBack. The coroutine itself
        // receives the caller's callback, which is null unless one was passed in.
        job = CoroutineScope(
            Dispatchers.IO + UpdateExceptionHandler(this,
                callback = HeadlessTridentitySDK.instance.deregisterCallBack
            )
        ).launch {
            DeregisterDeviceCoroutine(this@DeviceRegistrationRepo, deRegisterRequest, bankId, autoDeregId, apiPath, callback, withCustomer, reason).execute()
        }
    }

    /**
     * Copies an HTTP error into the shared callbackResponse and returns that same instance, so
     * later readers of the field see the change too.
     */
    fun mapErrorResponse(response: Response<*>): CallbackResponse {
        // Responses below 400 return the shared object untouched.
        return when {
            // For 502 the code is the HTTP status itself, "502", and a null message becomes empty.
            response.code() == 502 -> {
                // errorBody().string() consumes the body, so it can be read only once per
                // response.
                val body = response.errorBody()?.string()
                val res = gson.fromJson(body, ResponseObject::class.java)
                callbackResponse.code = response.code().toString()
                callbackResponse.message = res.message ?: ""
                callbackResponse
            }

            // Every other status from 400 up takes both code and message from the body's
            // ResponseObject rather than from the HTTP status.
            response.code() >= 400 -> {
                val body = response.errorBody()?.string()
                val res = gson.fromJson(body, ResponseObject::class.java)
                callbackResponse.code = res.code.toString()
                callbackResponse.message = res.message
                callbackResponse
            }
            else -> callbackResponse
        }
    }

    /**
     * Registers this device for the configured bank: it derives optional binding details and
     * computes an MD5 key. It then builds and logs the DeviceRegistration request and launches
     * RegisterDeviceAction, passing fetchSettings as fetchFeatures.
     */
    fun registerDevice(fetchSettings: Int) {
        job?.cancel()
        val bindingMode = HeadlessTridentitySDK.instance.bindingType
        val sdkConfig = HeadlessTridentitySDK.instance.configParams
        val bindingCustomerId = sdkConfig.customerId
        val bindingBankId = sdkConfig.bankId
        // Binding details are sent only for binding types 01/02 on a bank not deregistered locally
        val bindingCtx: Pair<String?, String?>? = when {
            // For example, binding type "01" with a bank not flagged as deregistered sends
            // customerId and "01". Type "03", a missing id or a deregistered bank sends both as
            // null.
            bindingMode != "01" && bindingMode != "02" -> null
            bindingCustomerId == null || bindingBankId == null -> null
            else -> {
                val localStatus = CustomerPreferenceManager(context)
                    .getBankDeregistrationStatus(bindingCustomerId, bindingBankId)
                if (localStatus?.isDeregistered == true) null else Pair(bindingCustomerId, bindingMode)
            }
        }
        val customerId = bindingCtx?.first
        val bindingType = bindingCtx?.second
        val time = System.currentTimeMillis()
        // trim only strips leading and trailing whitespace; the pipes keep the three values apart.
        var hashInputs = "${prefs.deviceID}|${prefs.apiKey}|${time}".trim()
        val digest: MessageDigest?
        var fKeys = ""
        try {
            // Hex encoded MD5 of deviceId|apiKey|time and a random salt
            digest = MessageDigest.getInstance("MD5")
            digest.update(
                hashInputs.toByteArray(Charset.forName("US-ASCII")),
                0,
                hashInputs.length
            )
            val salt = ByteArray(16)
            SecureRandom().nextBytes(salt)
            digest.update(salt)
            val magnitude = digest.digest()
            // Sign 1 makes the 16 digest bytes a positive number. magnitude.size shl 1 is 32,
            // which gives the pattern "%032x", so leading zero nibbles are kept and the key is
            // always 32 hex characters.
            val bigInt = BigInteger(1, magnitude)
            fKeys = String.format("%0" + (magnitude.size shl 1) + "x", bigInt)
        } catch (e: NoSuchAlgorithmException) {
            e.message
        }
        prefs.fKeys = fKeys

        // All three access flags are sent as true whatever permissions are actually granted.
        val access = Access(notification = true, biometric = true, faceId = true)
        val latLong = LatLong(
            latitude = prefs.latitude,
            longitude = prefs.longitude
        )
        // Apart from the prefs values and Build fields, the positional values are fixed literals,
        // and the trailing ArrayList is always empty.
        val deviceInfo = DeviceInfo(
            prefs.deviceID,
            Build.MODEL,
            "8097656",
            "12345",
            "1.2.3",
            "1.0.2",
            "ANDROID",
            Build.DEVICE,
            Build.MANUFACTURER,
            "MOBILE",
            prefs.dc,
            ArrayList(),
            access
        )
        // A new UUID makes each call's registrationId distinct. The ML-DSA public key is sent only
        // when featureConfig.txnSecurity is exactly true; null or false sends null.
        val deviceInfoRequest = DeviceRegistration(
            customerId = customerId,
            clientId = prefs.apiKey,
            publicKey = if(HeadlessTridentitySDK.instance.featureConfig.txnSecurity == true)MlDsaTxnPayloadSecurity(context).getPublicKeyBase64() else null,
            bindingType = bindingType,
            traceId = UUID.randomUUID().toString(),
            offlineOtpSecretKey = prefs.fkey,
            regionCode = "IN",
            phoneNumber = prefs.mobileNum,
            deviceInfo = deviceInfo,
            consent = "true",
            location = latLong,
            tncVersion = prefs.gettandcersion(),
            consentVersion = prefs.getconsentVersion(),
            bin = prefs.binId,
            uid = prefs.uid,
            signingAlgo = "ML-DSA",
            additionalValues = AdditionalValues(HeadlessTridentitySDK.instance.configParams.acsTxnId)
        )

        val bankId = HeadlessTridentitySDK.instance.configParams.bankId
        val registerUrl = NetworkClient(context).baseUrl.resolveUrl("device/v2/registerCustomer", bankId)

        // Only the path of the resolved register URL is passed on to RegisterDeviceAction.
        val apiPath = URI(registerUrl).path
        logEvents(
            context = context,
            eventName = "Registration",
            apiStatus = "api_init_params",
            token = prefs.apiKey,
            uid = prefs.uid,
            data = LoggingUtils.formatApiInitData(registerUrl, LoggingUtils.commonApiHeaders(context), gson.toJson(deviceInfoRequest)),
            timestamp = System.currentTimeMillis().toString(),
            severity = Severity.Medium.name,
            eventType = EventType.Info.name,
            apiStatus2 = Status.Initiated.name,
            errorCode = null
        )
        // The exception handler target depends on fetchSettings: 0 uses updateDevice, 1 uses
        // bindingStatusCallBack, and 2 or any other value uses fcmRegistrationCallback.
        job = CoroutineScope(Dispatchers.IO + UpdateExceptionHandler(this,
            callback = when(fetchSettings){
                0 -> HeadlessTridentitySDK.instance.updateDevice
                1 -> HeadlessTridentitySDK.instance.bindingStatusCallBack
                2 -> HeadlessTridentitySDK.instance.fcmRegistrationCallback
                else -> HeadlessTridentitySDK.instance.fcmRegistrationCallback
            }
        )).launch {
            RegisterDeviceAction(
                repository = this@DeviceRegistrationRepo,
                registration = deviceInfoRequest,
                deviceToken = bankId,
                callType = fetchSettings,
                apiPath = apiPath
            ).run()
        }
    }

    /**
     * Asks the server whether this device and its single stored uid are still registered. The
     * logged request is exactly the one sent, and the previous job is cancelled only after the log
     * is written.
     */
    fun checkRegistrationStatus() {
        val request = CheckRegistrationRequest(
            prefs.apiKey,
            prefs.deviceID,
            prefs.custId,
            prefs.mobileNum,
            arrayOf(prefs.uid)
        )
        val bankId = HeadlessTridentitySDK.instance.configParams.bankId
        val statusUrl = NetworkClient(context).baseUrl.resolveUrl("customer/v2/checkRegistrationStatus", bankId)
        val apiPath = URI(statusUrl).path
        logEvents(
            context = context,
            eventName = "IntactCheck",
            apiStatus = "api_init_params",
            token = prefs.apiKey,
            uid = prefs.uid,
            data = LoggingUtils.formatApiInitData(statusUrl, LoggingUtils.commonApiHeaders(context), gson.toJson(request)),
            timestamp = System.currentTimeMillis().toString(),
            severity = Severity.Low.name,
            eventType = EventType.Info.name,
            apiStatus2 = Status.Initiated.name,
            errorCode = null
        )
        job?.cancel()
        job = CoroutineScope(
            Dispatchers.IO + UpdateExceptionHandler(this,
                callback = HeadlessTridentitySDK.instance.bindingStatusCallBack
            )
        ).launch {
            CheckRegistrationJob(
                service = this@DeviceRegistrationRepo,
                request = request,
                customerId = bankId,
                tag = apiPath
            ).run()
        }
    }

    /**
     * Passes a new CallbackResponse to UpdateStatusAction rather than the shared field. Uncaught
     * failures are routed to the updateStatus callback.
     */
    fun reportBindingStatus(
        bindingStatus: String,
        statusDescription: String
    ) {
        job?.cancel()
        val callbackResponse = CallbackResponse()
        job = CoroutineScope(
            Dispatchers.IO + UpdateExceptionHandler(this,
                callback = HeadlessTridentitySDK.instance.updateStatus
            )
        ).launch {
            UpdateStatusAction(
                repository = this@DeviceRegistrationRepo,
                statusValue = bindingStatus,
                referenceId = statusDescription,
                callbackResponse = callbackResponse
            ).run()
        }
    }

}

typealias HeadlessRepository = DeviceRegistrationRepo
