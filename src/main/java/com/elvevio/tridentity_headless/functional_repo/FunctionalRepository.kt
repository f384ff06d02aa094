/*
 * Builds and launches the SDK's device and customer requests: registration, deregistration,
 * registration status checks, binding status updates and client token fetches. Each launcher reads
 * stored preferences and the SDK singleton's config, usually logs an "init_params" event, then
 * runs a helper action on an IO coroutine whose ConsentExceptionHandler sends uncaught failures to
 * a chosen callback. All launchers share one `job` field and cancel the previous job before
 * starting, so a new operation stops the one still running. Other helpers classify log events,
 * store customer/bank/card records, read SIM subscriptions, dispatch feature-configuration results
 * and sign transaction update requests with an HMAC hash and an ML-DSA signature.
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
import com.elvevio.tridentity_headless.model.Access
import com.elvevio.tridentity_headless.model.AdditionalValues
import com.elvevio.tridentity_headless.model.CallBackData
import com.elvevio.tridentity_headless.model.CallbackResponse
import com.elvevio.tridentity_headless.model.CheckRegistrationRequest
import com.elvevio.tridentity_headless.model.DeregisterDeviceRequest
import com.elvevio.tridentity_headless.model.DeviceInfo
import com.elvevio.tridentity_headless.model.DeviceRegistration
import com.elvevio.tridentity_headless.model.DeviceStatus
import com.elvevio.tridentity_headless.model.LatLong
import com.elvevio.tridentity_headless.model.ResponseObject
import com.elvevio.tridentity_headless.model.SIMCard
import com.elvevio.tridentity_headless.util.EventType
import com.elvevio.tridentity_headless.util.LoggingUtils
import com.elvevio.tridentity_headless.util.PrefsUtil
import com.elvevio.tridentity_headless.util.Severity
import com.elvevio.tridentity_headless.util.Status
import com.elvevio.tridentity_headless.util.event_time
import com.elvevio.tridentity_headless.util.logEvents
import com.elvevio.tridentity_headless.network.NetworkClient
import com.elvevio.tridentity_headless.functional_repo.ConsentExceptionHandler
import com.elvevio.tridentity_headless.functional_repo.DeregisterDeviceAction
import com.elvevio.tridentity_headless.functional_repo.DeviceRegistrationFetcher
import com.elvevio.tridentity_headless.functional_repo.CustomerStatusFetcher
import com.elvevio.tridentity_headless.functional_repo.TokenFetch
import com.elvevio.tridentity_headless.functional_repo.UpdateDeviceStatusAction
import java.math.BigInteger
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.ArrayList
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.launch
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.elvevio.tridentity_headless.TransactionRepository
import com.elvevio.tridentity_headless.di.BaseCallback
import com.elvevio.tridentity_headless.di.UpdateTransactionCallback
import com.elvevio.tridentity_headless.encryption.HmacSigner
import com.elvevio.tridentity_headless.model.UpdateTxnStatusRequest
import com.elvevio.tridentity_headless.util.Constants
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import org.json.JSONObject
import retrofit2.Response

/**
 * Implements ISecurity. The context is used for preferences, system services, URL building and
 * logging. The helper actions receive `this` and call back into its logging, parsing and storage
 * methods.
 */
class FunctionalRepository (
     val context: Context, dispatcher: MainCoroutineDispatcher
): ISecurity {

    val dispatcher: CoroutineDispatcher = dispatcher

    @JvmField val tag: String = FunctionalRepository::class.java.simpleName
    /**
     * Created on first `.value` access and then reused by handleApiError and reportException. This
     * is a separate instance from the eager `gson` field below.
     */
    val gsonProvider: Lazy<Gson> = lazy { Gson() }

    val prefs = PrefsUtil(context)

    /**
     * Class-level IO scope with a SupervisorJob. The launchers below declare their own local
     * `scope` values, which shadow this one.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    //Call transaction api
     val transactionRepository: Lazy<TransactionRepository> = lazy {
        RepositoryFactory.createTransactionRepository(context)
    }


    /**
     * Sends the HTTP status as a string code and the response message to the callback's onError,
     * then logs the failure. For example, a 404 with message "Not Found" gives code "404", event
     * "Request failed: Not Found" and details "HTTP 404". Because the event contains "fail",
     * logEvent records it as High/Error/Failure.
     */
    fun handleApiError(
        response: Response<*>,
        callback: UpdateTransactionCallback?
    ) {
        val functionName: String = "Transaction_Update_API_Error"
        val responseCallback = CallbackResponse().apply {
            code = response.code().toString()
            message = response.message() ?: "Unable to process request"
        }

        callback?.onError(gsonProvider.value.toJson(responseCallback))

        logEvent(
            functionName,
            "Request failed: ${responseCallback.message}",
            "HTTP ${response.code()}"
        )
    }

    /**
     * Holds the most recently launched operation. sendDeregistration, registerDevice,
     * checkRegistrationStatus, notifyBindingStatus and getClientToken each cancel it before
     * assigning a new launch. fetchSimCards and the logging helpers do not touch it.
     */
    var job: Job?=null
    /**
     * Shared, mutable response object. fetchSimCards writes to it, parseErrorResponse fills and
     * returns it, and logDeregistrationResult logs it. Fields set by one call stay visible to the
     * next unless they are overwritten.
     */
    val callbackResponse : CallbackResponse = CallbackResponse()
    val gson = Gson()
    /**
     * Assigned a fresh list at the start of each fetchSimCards call. Reading it before the first
     * call throws UninitializedPropertyAccessException.
     */
    lateinit var aSIMCards: ArrayList<SIMCard>

    /**
     * Builds a DeregisterDeviceRequest from prefs and the SDK config, logs it, and runs
     * DeregisterDeviceAction on IO. The request carries a one-element uid array, the
     * allDeRegistrationInfo flag and the current acsTxnId.
     */
    fun sendDeregistration(reason: String, multiBankEnabled: Boolean = false, deviceLockedTime: Long? = null,
                           allDeRegistrationInfo:Boolean = false,
                           deregCallback: DeregCallback? = null){
        job?.cancel()
        val apiKey = prefs.apiKey
        val deviceId = prefs.deviceID
        var customerId : String?= null
        val holder = HeadlessTridentitySDK.getInstance()
        // The `== true` comparison treats a null flag as disabled.
        val isMultiBankEnabled = holder.featureConfig.enableMultiBank == true

        // A customerId is sent only when the SDK multi-bank flag and the caller's multiBankEnabled
        // argument are both true. Otherwise it stays null.
        if(isMultiBankEnabled && multiBankEnabled)
            customerId = holder.configParams.customerId.toString()

        val deregisterDeviceRequest = DeregisterDeviceRequest(apiKey, deviceId, reason,
            customerId, deviceLockedTime, arrayOf(holder.configParams.uid.toString()), allDeRegistrationInfo,
            AdditionalValues(acsTxnId = holder.configParams.acsTxnId))
        val header = LoggingUtils.commonApiHeaders(context)
        val bankId = holder.configParams.bankId

        val url = NetworkClient(context).baseUrlBuilder.buildUrl("device/v2/deregisterCustomer", bankId)
        // The log category depends on deviceLockedTime. A non-null value, which deRegisterImp
        // passes in multi-bank mode, logs "Auto_De-Reg"; otherwise the category is
        // "Deregistration". logDeregistrationResult makes the same split.
        val reqTxnId = if (deviceLockedTime != null) "Auto_De-Reg" else "Deregistration"
        logEvents(context,reqTxnId,"init_params",prefs.apiKey,prefs.uid,
            LoggingUtils.formatApiInitData(url, header, gson.toJson(deregisterDeviceRequest)),System.currentTimeMillis().toString(),Severity.Medium.name,
            null,EventType.Info.name,null, Status.Initiated.name,null,null)

        // Uncaught exceptions in this launch go to the SDK's deregisterCallBack. The deregCallback
        // argument is instead handed to the action itself.
        val scope = CoroutineScope(Dispatchers.IO + ConsentExceptionHandler(this@FunctionalRepository, holder.deregisterCallBack))
        // The action is run through its invoke operator. The job is stored so that the next
        // launcher cancels it.
        job = scope.launch{ DeregisterDeviceAction(this@FunctionalRepository,deregisterDeviceRequest,bankId,deregCallback,deviceLockedTime,reason)()}
    }

    /**
     * bindStatus chooses which SDK callback handles uncaught errors, and it is also passed on to
     * DeviceRegistrationFetcher.
     */
    fun registerDevice(bindStatus:Int){
        job?.cancel()
        val holder = HeadlessTridentitySDK.getInstance()
        val bindingType = holder.bindingType
        // Only binding types "01" and "02" carry the configured customer and bank ids. Any other
        // value leaves both null, which disables customer binding below.
        val customerId = if(bindingType == "01" || bindingType == "02")
                        holder.configParams.customerId else null
        val bankId = if(bindingType == "01" || bindingType == "02")
                        holder.configParams.bankId else null
        // Check the deregistration status of this bank for the customer
        val bankDeregStatus = if (customerId != null && bankId != null) {
            com.elvevio.tridentity_headless.util.CustomerPreferenceManager(context)
                .getBankDeregistrationStatus(customerId, bankId)
        } else null
        
        // Register without customer binding if this bank was deregistered for the customer
        val shouldPassCustomerId = customerId != null && bankId != null &&
            (bankDeregStatus == null || !bankDeregStatus.isDeregistered)
        
        
        val currentTime = System.currentTimeMillis()
        // The key input is deviceID|apiKey|current millis. Because of the time component, two
        // calls in different milliseconds never hash the same input.
        val fGenString = "${prefs.deviceID}|${prefs.apiKey}|$currentTime".trim()
        var mdEnc: MessageDigest?
        val fKeys = try{
            mdEnc = MessageDigest.getInstance("MD5")
            // Encoding as US-ASCII yields exactly one byte per character, because unmappable
            // characters become '?'. So fGenString.length equals the byte count.
            mdEnc!!.update(fGenString.toByteArray(Charset.forName("US-ASCII")), 0, fGenString.length)
            // A 16-byte random salt is mixed in after the string, so the resulting key differs on
            // every call even within the same millisecond.
            val salt = ByteArray(16)
            SecureRandom().nextBytes(salt)
            mdEnc.update(salt)

            val md5 = mdEnc.digest()
            val bigInt = BigInteger(1, md5)
            // The format width is md5.size shl 1 = 32, giving "%032x". This zero-pads the hex so
            // that leading zero bytes of the digest are kept: a digest with value 0xabc prints as
            // 29 zeros followed by "abc".
            val md5Hex = StringBuilder(String.format("%0" + (md5.size shl 1) + "x", bigInt))
            md5Hex.toString()
        }catch (e: NoSuchAlgorithmException){
            e.message
            ""
        }
        // The key is persisted before the registration request is built and launched.
        prefs.setFKeys(fKeys)

        val access = Access(true,true,true)
        val latLong = LatLong(prefs.latitude,prefs.longitude)
        val deviceInfo = DeviceInfo(
            prefs.deviceID,Build.MODEL,"8097656",
            "12345","1.2.3","1.0.2",
            "ANDROID",Build.DEVICE,Build.MANUFACTURER,
            "MOBILE",prefs.getDC(),arrayListOf(),access
        )

        // The device public key is sent only when transaction security is enabled
        val publicKey = if (holder.featureConfig.txnSecurity == true) {
            MlDsaTxnPayloadSecurity(context).publicKeySpkiBase64OrNull()
        } else { null }

        // customerId needs both shouldPassCustomerId and the multi-bank flag, while bindingType
        // needs only shouldPassCustomerId. A fresh random UUID traceId is generated for every
        // registration attempt.
        val registrationReq = DeviceRegistration(
            customerId = if (shouldPassCustomerId && holder.featureConfig.enableMultiBank == true) customerId else null, 
            clientId = prefs.apiKey,
            publicKey = publicKey,
            bindingType = if (shouldPassCustomerId) bindingType else null,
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
            additionalValues = AdditionalValues(acsTxnId = holder.configParams.acsTxnId))
        // The URL always uses the configured bankId, even when the local bankId above is null
        // because the binding type was not "01" or "02".
        val registrationBankId = holder.configParams.bankId
        val url = NetworkClient(context).baseUrlBuilder.buildUrl("device/v2/registerCustomer", registrationBankId)

        // Mapping: 0 uses updateDevice, 1 uses bindingStatusCallBack, and any other value uses
        // fcmRegistrationCallback. Only this callback receives exceptions that escape the fetcher.
        val fcmRegistrationCallBack = when(bindStatus){
            0 -> holder.updateDevice
            1 -> holder.bindingStatusCallBack
            else -> holder.fcmRegistrationCallback
        }
        
        val scope = CoroutineScope(Dispatchers.IO + ConsentExceptionHandler(this@FunctionalRepository,fcmRegistrationCallBack))
        job = scope.launch{DeviceRegistrationFetcher(this@FunctionalRepository,registrationReq,registrationBankId,bindStatus).fetch()}
    }

    /**
     * Builds the status request entirely from prefs, logs it, and then cancels the previous job.
     * Logging therefore happens before any running operation is stopped.
     */
    fun checkRegistrationStatus(){
        val apiKey = prefs.apiKey
        val deviceID = prefs.deviceID
        val mobileNum = prefs.mobileNum
        val custId = prefs.custId
        val checkRegistrationRequest = CheckRegistrationRequest(
            apiKey, deviceID, custId, mobileNum,
            arrayOf(prefs.uid)
        )
        val holder = HeadlessTridentitySDK.getInstance()
        val bankId = holder.configParams.bankId
        val url = NetworkClient(context).baseUrlBuilder.buildUrl("customer/v2/checkRegistrationStatus", bankId)
        val header = LoggingUtils.commonApiHeaders(context)
        logEvents(context,"RegistrationStatusCheck","init_params",prefs.apiKey,prefs.uid,
            LoggingUtils.formatApiInitData(url, header, Gson().toJson(checkRegistrationRequest)),System.currentTimeMillis().toString(),Severity.Low.name,
            null,EventType.Info.name,null, Status.Initiated.name,null,null)
        job?.cancel()

        // Uncaught errors from CustomerStatusFetcher go to bindingStatusCallBack.
        val scope = CoroutineScope(Dispatchers.IO + ConsentExceptionHandler(this@FunctionalRepository,holder.bindingStatusCallBack))
        job = scope.launch {CustomerStatusFetcher(this@FunctionalRepository,checkRegistrationRequest,bankId).fetch()}
    }

    /**
     * Passes the status, the reason and a fresh CallbackResponse to UpdateDeviceStatusAction.
     * Uncaught errors go to bindingStatusCallBack.
     */
    fun notifyBindingStatus(status: String,reason:String){
        job?.cancel()
        val response = CallbackResponse()

        val holder = HeadlessTridentitySDK.getInstance()
        
        val scope = CoroutineScope(Dispatchers.IO + ConsentExceptionHandler(this@FunctionalRepository,holder.bindingStatusCallBack))
        job = scope.launch{ UpdateDeviceStatusAction(this@FunctionalRepository,status,reason,response).run()}

    }

    /**
     * Runs synchronously on the caller's thread. The `finally` block sends the serialized shared
     * callbackResponse to simSelectorCallBack on every path, including the early return. The
     * results are: "200" with the SIM list, "390" when there are no active subscriptions, and
     * "400" with the exception message on failure.
     */
    fun fetchSimCards(){
            try {
                aSIMCards = ArrayList()
                // Clears data left by an earlier call, so the "390" and "400" paths don't resend
                // an old SIM list.
                callbackResponse.data = null
                val repo = RepositoryFactory.createTridentRepository(context)
                val subscriptionManager: SubscriptionManager = repo.context.getSystemService(SubscriptionManager::class.java) as SubscriptionManager
                // Reading active subscriptions needs the phone-state permission. A
                // SecurityException thrown here is caught below and reported as "400".
                val subscriptionInfo = subscriptionManager.activeSubscriptionInfoList

                if (subscriptionInfo.size >= 1) {

                    for (subscriptionInfo in subscriptionInfo) {

                        val carrier = if (subscriptionInfo.carrierName != null)
                            subscriptionInfo.carrierName.toString() else ""
                        // A non-empty subscriber number is appended to the display name on a new
                        // line, in parentheses, after a space.
                        var displayName = if (subscriptionInfo.displayName != null)
                            subscriptionInfo.displayName.toString() else ""
                        if (!subscriptionInfo.number.isNullOrEmpty())
                            displayName += "\n (${subscriptionInfo.number})"

                        val sim = SIMCard(
                            subscriptionInfo.simSlotIndex,
                            subscriptionInfo.subscriptionId,
                            carrier,
                            displayName
                        )
                        subscriptionInfo.toString()
                        aSIMCards.add(sim)
                    }

                    logEvents(
                        context,
                        "SIM_Selector",
                        "init_params",
                        prefs.apiKey,
                        prefs.uid,
                        null,
                        System.currentTimeMillis().toString(),
                        Severity.Low.name,
                        null,
                        EventType.Info.name,
                        null,
                        Status.Initiated.name,
                        null,
                        null
                    )
                    // Only this success path attaches data. The SIM list is wrapped in
                    // CallBackData.
                    callbackResponse.code = "200"
                    callbackResponse.message = "Sim fetched"
                    val simCardData = CallBackData(simCard = aSIMCards)
                    callbackResponse.data = simCardData
                    // Returning here still runs the `finally` block, which delivers the "200"
                    // response.
                    return
                }else {
                    callbackResponse.code = "390"
                    callbackResponse.message = "Please Insert SIM and try again"
                }
            }catch (e: Exception){
                callbackResponse.code = "400"
                callbackResponse.message = e.message
            }
            finally {
                    val sdk = HeadlessTridentitySDK.getInstance()
                    // If no SIM selector callback is registered, the result is built but delivered
                    // nowhere.
                    val simCardCallBack = sdk.simSelectorCallBack
                    simCardCallBack?.fetchAvailableSims(Gson().toJson(callbackResponse).toString())
                }
    }

    /**
     * Entry point for getting client token. Launches async operation with proper dispatcher and exception handling.
     */
    override fun getClientToken(tokenCallback: TokenCallback){
        // Uncaught exceptions from TokenFetch are routed to the same tokenCallback that the fetch
        // reports to.
        job?.cancel()
        val scope = CoroutineScope(Dispatchers.IO + ConsentExceptionHandler(this@FunctionalRepository, tokenCallback))
        job = scope.launch{TokenFetch(this@FunctionalRepository, tokenCallback)()}
    }

    /**
     * In multi-bank mode, deregistration sends whether any customers are stored as the
     * multiBankEnabled argument and the current time as deviceLockedTime, so it is logged as
     * "Auto_De-Reg". Otherwise the defaults apply: no customerId, no locked time and
     * allDeRegistrationInfo false.
     */
    override fun deRegisterImp(deregCallback: DeregCallback,reason:String) {
        val holder = HeadlessTridentitySDK.getInstance()

        if (holder.featureConfig.enableMultiBank == true) {
            val customerPreferenceManager = com.elvevio.tridentity_headless.util.CustomerPreferenceManager(context)
            val hasAnyCustomers = customerPreferenceManager.hasAnyCustomers()
            sendDeregistration(reason, hasAnyCustomers, System.currentTimeMillis(),false, deregCallback)
        } else {
            sendDeregistration(reason, deregCallback = deregCallback)
        }

    }

    // Logs client token success/failure
    fun logClientTokenEvent(msg: String, body: String) {
        // Severity, type and status come from the message text. "api_failed" or anything
        // containing "error" gives High/Error/Failure; "api_success" gives Low/Info/Success. The
        // timestamp is event_time, not the current clock.
        val error = msg.contains("fail", ignoreCase = true) || msg.contains("error", ignoreCase = true)
        logEvents(context, "FetchClientToken", msg, prefs.apiKey, prefs.uid, body,
            event_time.toString(), if (error) Severity.High.name else Severity.Low.name, null,
            if (error) EventType.Error.name else EventType.Info.name, null,
            if (error) Status.Failure.name else Status.Success.name, null, null)
    }

    // Updates the stored customer data and logs a successful deregistration
    fun logDeregistrationResult(deviceLockedTime: Long?) {
        // Does nothing unless multi-bank is enabled. With a locked time, the whole bank is removed
        // from the customer only if its stored status is deregistered. Without one, only the card
        // for the configured uid is removed. Both paths log the shared callbackResponse.
        val holder = HeadlessTridentitySDK.getInstance()
        val isMultiBankEnabled = holder.featureConfig.enableMultiBank == true
        
        if (isMultiBankEnabled) {
            val customerPreferenceManager = com.elvevio.tridentity_headless.util.CustomerPreferenceManager(context)
            val customerId = holder.configParams.customerId.toString()
            val bankId = holder.configParams.bankId.toString()
           
            if (deviceLockedTime != null) {
                val deregStatus = customerPreferenceManager.getBankDeregistrationStatus(customerId, bankId)
                if (deregStatus != null && deregStatus.isDeregistered) {
                    customerPreferenceManager.removeBankFromCustomer(bankId)
                }
                com.elvevio.tridentity_headless.CleverTapLoggingUtils.logAnalytics(
                    context,
                    "OOB_AUTO_DEREGISTRATION",
                    "api_success")
                logEvents(context, "Auto_De-Reg", "api_success",
                    prefs.apiKey, prefs.uid,
                    LoggingUtils.formatApiResponseData(callbackResponse),
                    System.currentTimeMillis().toString(), Severity.Medium.name, null,
                    EventType.Info.name, null, Status.Success.name, null, null)
            } else {
                val uid = holder.configParams.uid.toString()
                customerPreferenceManager.removeCardFromBank(customerId, bankId, uid)
                com.elvevio.tridentity_headless.CleverTapLoggingUtils.logAnalytics(
                    context,
                    "OOB_DEREGISTRATION",
                    "api_success")
                logEvents(context, "Deregistration", "api_success",
                    prefs.apiKey, prefs.uid,
                    LoggingUtils.formatApiResponseData(callbackResponse),
                    System.currentTimeMillis().toString(), Severity.Medium.name, null,
                    EventType.Info.name, null, Status.Success.name, null, null)
            }
        }
    }

    // ─── Parse error response body for 502 and >=400 cases ────────────────────────
    fun parseErrorResponse(response: Response<*>): CallbackResponse {
        // Mutates and returns the shared callbackResponse. For 502, the code is the HTTP status
        // and the message comes from the body, or "" if absent. For other codes of 400 and above,
        // both code and message come from the body: a 401 with body {"code":1001,"message":"x"}
        // yields code "1001". Lower codes return the object unchanged. errorBody().string()
        // consumes the body, so it can be read only once.
        return when {
            response.code() == 502 -> {
                val resObj = gson.fromJson(response.errorBody()?.string(), ResponseObject::class.java)
                callbackResponse.apply {
                    code = response.code().toString()
                    message = resObj?.message ?: ""
                }
            }
            response.code() >= 400 -> {
                gson.fromJson(response.errorBody()?.string(), ResponseObject::class.java)
                    .let { resObj ->
                        callbackResponse.apply {
                            code = resObj.code.toString()
                            message = resObj.message
                        }
                    }
            }
            else -> callbackResponse
        }
    }

    // ─── Centralized intact check logging ─────────────────────
    fun logIntactCheckSuccess() {
        logEvents(
            context, "IntactCheck", "api_success", prefs.apiKey, prefs.uid,
            null, System.currentTimeMillis().toString(), Severity.Low.name, null, EventType.Info.name,
            null, Status.Success.name, null, null
        )
    }

    /**
     * The HTTP code is passed through as the event's status code, and errorBody as the payload.
     */
    fun logIntactCheckFailure(errorBody: String?, code: Int?) {
        logEvents(
            context, "IntactCheck", "api_failed", prefs.apiKey, prefs.uid,
            errorBody, System.currentTimeMillis().toString(), Severity.High.name, null, EventType.Error.name,
            null, Status.Failure.name, null, code
        )
    }

    // ─── Centralized customer status storage ─────────────────
    fun storeCustomerStatus(data: DeviceStatus) {
        val customerPreferenceManager = com.elvevio.tridentity_headless.util.CustomerPreferenceManager(context)
        val holder = HeadlessTridentitySDK.getInstance()
        val bankId = holder.configParams.bankId.toString()
        val customerId = data.subParam.customerId
        val uid = data.subParam.uId.toString()
        if (customerPreferenceManager.isCustomerExists(data.subParam.customerId)) {
            val bankExists = customerPreferenceManager.isBankExistsForCustomer(customerId, bankId)
            if (bankExists) {
                customerPreferenceManager.addCardToBank(customerId, bankId, com.elvevio.tridentity_headless.model.Card(uid))
            } else {
                val newBank = com.elvevio.tridentity_headless.model.Bank(bankId, false, "", 0L, "", listOf(com.elvevio.tridentity_headless.model.Card(uid)),"ML-DSA")
                customerPreferenceManager.addBankToCustomer(customerId, newBank)
            }
        } else {
            val subscriptionId = prefs.subscriptionId
            val newCustomer = com.elvevio.tridentity_headless.model.Customer(
                customerId = customerId,
                subscriptionId = subscriptionId,
                banks = listOf(com.elvevio.tridentity_headless.model.Bank(bankId, false, "", 0L, "", listOf(com.elvevio.tridentity_headless.model.Card(uid)), "ML-DSA"))
            )
            customerPreferenceManager.addCustomer(newCustomer)
        }
    }

    companion object {
        var instanceCounter: Int = 0

        /**
         * Always sets code "200". For bindStatus 2, each PUSH or BIOMETRIC feature sets the
         * message and enables its pref. A later feature overwrites an earlier message: with PUSH
         * granted but no fingerprints enrolled, the result is "Configuration Successful, Please
         * enable Biometrics". The data is then cleared and the response sent to
         * configStatusCallback. For any other bindStatus, the full response, data included, goes
         * to fetchFeaturesCallBack.
         */
        @JvmStatic
        fun dispatchFeatureResponse(
            bindStatus: Int,
            repository: FunctionalRepository,
            callbackResponse: CallbackResponse
        ) {
            callbackResponse.code = "200"
            if (bindStatus == 2) {
                callbackResponse.data?.let { callBackData ->
                    callBackData.features?.forEach { feature ->
                        when (feature.value) {
                            "PUSH" -> {
                                val hasAlreadyGranted = ContextCompat.checkSelfPermission(
                                    repository.context,
                                    Manifest.permission.POST_NOTIFICATIONS
                                ) == PackageManager.PERMISSION_GRANTED
                                callbackResponse.message = if (hasAlreadyGranted)
                                    "Configuration Successful" else "Configuration Successful" +
                                    ", Please enable Push Notifications Permission"
                                repository.prefs.pushEnabled = true
                            }
                            "BIOMETRIC" -> {
                                val fingerprintManager =
                                    repository.context.getSystemService(Context.FINGERPRINT_SERVICE) as? FingerprintManager
                                callbackResponse.message = if (fingerprintManager?.hasEnrolledFingerprints() == true)
                                    "Configuration Successful" else "Configuration Successful, Please enable Biometrics"
                                repository.prefs.biometricEnabled = true
                            }
                        }
                    }
                }
                // Drops the feature list so that configStatusCallback receives only code and
                // message.
                callbackResponse.data = null

                HeadlessTridentitySDK
                    .getInstance()
                    .configStatusCallback
                    ?.onSuccess(repository.gson.toJson(callbackResponse))
            } else {
                HeadlessTridentitySDK
                    .getInstance()
                    .fetchFeaturesCallBack
                    ?.onSuccess(repository.gson.toJson(callbackResponse))
            }
        }
        /**
         * Reports any exception to the callback with code "311" and its message, or a fallback
         * message. The log event "Exception: <class name>" contains "exception", so logEvent
         * records it as High/Error/Failure.
         */
        fun reportException(
            functionalRepository: FunctionalRepository,
            exception: Exception,
            functionName: String,
            callback: BaseCallback?,
        ) {
            val response = CallbackResponse().apply {
                code = "311"
                message = exception.message ?: "An unexpected error occurred"
            }

            callback?.onError(functionalRepository.gsonProvider.value.toJson(response))

            functionalRepository.logEvent(
                functionName,
                "Exception: ${exception::class.java.simpleName}",
                exception.message ?: "Unknown error"
            )
        }


        fun signRequest(functionalRepository: FunctionalRepository, request: UpdateTxnStatusRequest, secretHash: String): UpdateTxnStatusRequest{
            val gson = GsonBuilder().disableHtmlEscaping().create()
            val jsonString = gson.toJson(request).toString()
            val signedRequest = JSONObject(jsonString)

            // Only with transaction security enabled is the hash computed. The keys are sorted
            // into a canonical string, HMAC-SHA256 is applied with secretHash as the key, and the
            // Base64 hash is signed with ML-DSA. payloadHash is always added, and payloadSignature
            // only when signing returned a value.
            if(HeadlessTridentitySDK.getInstance().getFeatureConfig().txnSecurity == true){
                val payloadToSign = Constants.sorter.sortJsonKeys(signedRequest)
                val payloadHashBase64 = HmacSigner.computeHmacSha256Base64(payloadToSign, secretHash) // Use the secret hash as key for signing

                val payloadSecurity = MlDsaTxnPayloadSecurity(functionalRepository.context)
                val payloadSignature = payloadSecurity.signPayloadHashBase64(payloadHashBase64)
                signedRequest.put("payloadHash", payloadHashBase64) // Attach updated TX Payload hash to the object
                if (payloadSignature != null) {
                    signedRequest.put("payloadSignature", payloadSignature)
                }
                if(payloadSignature!=null)
                    payloadSecurity.verifyPayloadHashLocally(payloadHashBase64, payloadSignature)
            }
            // The JSON is parsed back into the request class. payloadHash and payloadSignature
            // survive only if UpdateTxnStatusRequest declares those fields, because Gson ignores
            // unknown keys.
            val signedRequestObject: UpdateTxnStatusRequest = Gson().fromJson(signedRequest.toString(), UpdateTxnStatusRequest::class.java)
            return signedRequestObject
        }


        /**
         * Returns null for a missing key, a JSON null, a value that is blank after trimming, or a
         * value asString cannot convert. Objects and arrays fall in that last case, and their
         * exception is caught. For example, "  abc " gives "abc", and "   " gives null.
         */
        fun getTrimmedField(
            jsonObject: JsonObject,
            functionalRepository: FunctionalRepository,
            key: String
        ): String? {
            if (!jsonObject.has(key)) return null

            val element = jsonObject.get(key)
            if (element == null || element.isJsonNull) return null

            return try {
                element.asString.trim().takeIf { it.isNotEmpty() }
            } catch (e: Exception) {
                null
            }
        }

        /**
         * True only when both "code" and "message" are present, non-null and non-empty. A
         * whitespace-only value still counts. Unlike getTrimmedField, nothing is caught here, so
         * an object or array value makes asString throw to the caller.
         */
        fun hasCodeAndMessage(jsonObject: JsonObject): Boolean {
            return jsonObject.has("code")
                    && !jsonObject.get("code").isJsonNull
                    && !jsonObject.get("code").asString.isNullOrEmpty()
                    && jsonObject.has("message")
                    && !jsonObject.get("message").isJsonNull
                    && !jsonObject.get("message").asString.isNullOrEmpty()
        }

        /** Logs a transaction event through the given repository. */
        fun logTransactionEvent(functionalRepository: FunctionalRepository, category: String, event: String, details: String, errorCode: Int?) {
            // Delegates to the instance logEvent, using category as the log category and event for
            // classification.
            functionalRepository.logEvent(category, event, details, errorCode)
        }
    }

    /**
     * Classifies by substrings of the event name, and error wins over start. "init_failed"
     * contains both "init" and "fail", so it becomes High/Error/Failure. "api_started" becomes
     * Medium/Info/Initiated, and anything else Low/Info/Success. Any exception thrown while
     * logging is swallowed.
     */
    fun logEvent(category: String, event: String, details: String = "",errorCode: Int? = null) {
        try {
            val isError = event.contains("error", ignoreCase = true)
                    || event.contains("fail", ignoreCase = true)
                    || event.contains("exception", ignoreCase = true)
            val isStart = event.contains("init", ignoreCase = true)
                    || event.contains("started", ignoreCase = true)
                    || event.contains("attempt", ignoreCase = true)
            logEvents(
                context = context,
                category = category,
                event = event,
                apiKey = prefs.getApiKey(),
                uid = prefs.getUID(),
                payload = details,
                timestamp = event_time.toString(),
                severity = when {
                    isError -> Severity.High.name
                    isStart -> Severity.Medium.name
                    else -> Severity.Low.name
                },
                eventType = when {
                    isError -> EventType.Error.name
                    else -> EventType.Info.name
                },
                status = when {
                    isError -> Status.Failure.name
                    isStart -> Status.Initiated.name
                    else -> Status.Success.name
                },
                statusCode = errorCode,
            )
        } catch (e: Exception) {
            // Event logging failures are ignored
        }
    }

    /**
     * Maps logEvent to the log category and logDescription to the classified event name. logData
     * becomes the payload.
     */
    fun logTransactionEvent(logEvent: String, logDescription: String, logData: String = "", errorCode: Int? = null, txnId: String? = null) {
        this.logEvent(logEvent, logDescription, logData, errorCode)
    }
}

/**
 * Another name for the same class, with no behaviour of its own.
 */
typealias RegistrationRepo = FunctionalRepository

/**
 * A second alias of the same class. Code using either name shares the same instance state,
 * including `job` and callbackResponse.
 */
typealias TransactionHandler = FunctionalRepository
