/*
 * Holds the SDK's device checks and reporting helpers: SIM subscription lookups, SIM swap
 * detection against the stored customer record, fingerprint hardware detection, deregistration
 * entry points and event logging. simSwapCheck reads the active subscriptions through availableSIM
 * and compares them with the subscription id stored for the configured customer id. On a mismatch
 * it sends a high-severity event through logEvents and returns true. deRegister sends a
 * deregistration through DeviceRegistrationRepo, first requesting a client token when TokenStore
 * holds none. Every helper reads HeadlessTridentitySDK.instance and its configParams, so the SDK
 * instance must exist before any of them runs.
 */
package com.elvevio.tridentity_headless.util

import android.annotation.SuppressLint
import android.content.Context
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log
import com.elvevio.tridentity_headless.HeadlessTridentitySDK
import com.elvevio.tridentity_headless.SessionTimer
import com.elvevio.tridentity_headless.di.DeregCallback
import com.elvevio.tridentity_headless.encryption.TokenStore
import com.elvevio.tridentity_headless.functional_repo.DeviceRegistrationRepo

/**
 * Log tag used by the customer-not-found warnings in simSwapCheck.
 */
internal const val TAG: String = "SecureConfigHeadless"

/**
 * The result can be null, and every caller treats null like an empty list; the lint warning for a
 * missing permission is suppressed, so the caller must hold the phone-state permission.
 */
@SuppressLint("MissingPermission")
internal fun availableSIM(context: Context): List<SubscriptionInfo>? {
    val sm = context.getSystemService(SubscriptionManager::class.java)
    return sm.activeSubscriptionInfoList
}

/**
 * A null list counts as 0, so the result is 0 or the number of active subscriptions.
 */
@SuppressLint("MissingPermission")
internal fun availableSIMCheck(context: Context): Int {
    return availableSIM(context)?.size ?: 0
}

/**
 * Returns true unless the given subscription id is in the active list and its slot reports
 * SIM_STATE_READY; a null or empty active list always counts as deactivated.
 */
internal fun isSimDeactivated(context: Context, subscriptionId: Int): Boolean {
    val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    val subscriptionManager =
        context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager

    val activeSubscriptions: List<SubscriptionInfo>? = subscriptionManager.activeSubscriptionInfoList
    val isActive = if (!activeSubscriptions.isNullOrEmpty()) {
        var isActive = false
        // Check if the subscription is active via getSimState()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Only the first entry with a matching id is checked and break ends the scan there, so
            // a match whose slot is not READY leaves isActive false.
            for (info in activeSubscriptions) {
                if (info.subscriptionId == subscriptionId) {
                    val slotIndex = info.simSlotIndex
                    val simState = telephonyManager.getSimState(slotIndex)
                    val isSimPresent = simState == TelephonyManager.SIM_STATE_READY
                    if (isSimPresent) {
                        isActive = true
                    }
                    break
                }
            }
        } else {
            // Below API 26 the per-slot state cannot be read, so the id must be in the active list
            // and the default SIM's state decides readiness.
            val simState = telephonyManager.simState
            isActive = activeSubscriptions.any { it.subscriptionId == subscriptionId } &&
                simState == TelephonyManager.SIM_STATE_READY
        }
        isActive
    } else {
        false
    }

    // If it's missing from the active SIM list OR the SIM is absent, consider it deactivated/swapped
    return !isActive
}

/**
 * Shorthand that passes the reason to the SDK's own deRegistration with a callback that ignores
 * both outcomes.
 */
internal fun deRegister(context: Context, reason: String) {
    HeadlessTridentitySDK.instance.deRegistration(context, reason,responseCallback = EmptyDeregCallback())
}

/**
 * Deregisters through DeviceRegistrationRepo on the main dispatcher, using the stored client token
 * when one is present; otherwise it requests a token and hands every argument to
 * ClientTokenCallback.
 */
internal fun deRegister(
    context: Context,
    reason: String,
    deregTimestamp: Long? = null,
    isCustIdReq: Boolean = false,
    deregCallback: DeregCallback? = null,
    differentDeviceOverride: Boolean? = null,
) {
    // An explicit override wins, and the SDK decides whether this is a different device only when
    // the override is null.
    val isDiffDevice =
        differentDeviceOverride
            ?: HeadlessTridentitySDK.instance.resolveDifferentDeviceForAutoDereg(context)
    val clientToken: String? = TokenStore.clientToken
    // An empty token is handled the same as a missing one and leads to a token request.
    if (!clientToken.isNullOrEmpty()) {
        DeviceRegistrationRepo(context, kotlinx.coroutines.Dispatchers.Main).deregisterDevice(
            reason,
            isCustIdReq,
            deregTimestamp,
            isDiffDevice,
            deregCallback,
        )
    } else {
        DeviceRegistrationRepo(context, kotlinx.coroutines.Dispatchers.Main).getClientToken(
            ClientTokenCallback(
                context,
                reason,
                isCustIdReq,
                deregTimestamp,
                isDiffDevice,
                deregCallback,
            ),
        )
    }
}

/**
 * Returns true when the stored subscription id matches none of the active ones. It returns false
 * when there is no active SIM or no stored customer, and the second case also logs a warning. With
 * one SIM the stored id must equal that SIM's id; with two or more it may equal either of the
 * first two, so a third slot is never compared.
 */
fun simSwapCheck(context: Context) : Boolean{
    val pref = PrefsUtil(context)
    val simCount = availableSIM(context)
    return if (simCount != null && simCount.isNotEmpty()) {
        if (simCount.size == 1) {
            val customerId =
                HeadlessTridentitySDK.instance.configParams.customerId.toString()
            val dbCustomer = CustomerPreferenceManager(context).getCustomerById(customerId)

            if (dbCustomer != null) {
                if (simCount[0].subscriptionId == dbCustomer.subscriptionId) {
                    // No SIM change
                    false
                } else {

                    // Log SIM swap event
                    logEvents(
                        context,
                        "SIM_Swap_Check",
                        "subscription_id_mismatch",
                        HeadlessTridentitySDK.instance.configParams.clientId,
                        HeadlessTridentitySDK.instance.configParams.uid,
                        "CustomerId: " + customerId +
                                " | OLD_SubscriptionId: " + dbCustomer.subscriptionId +
                                " | NEW_SubscriptionId: " + simCount[0].subscriptionId +
                                " | Action: Auto-deregistration triggered",
                        eventTime = System.currentTimeMillis().toString(),
                        severity = Severity.High.name,
                        errorCode = 392,
                    )

                    // The let block yields true whatever the listener holds, so every mismatch
                    // makes the function return true.
                    SimStateListener.simReceiverListener.let {
                        true
                    }

                }
            } else {
                Log.w(TAG, "SIM_Check: Customer data NOT FOUND for customerId=$customerId")
                false
            }
        } else {
            //for multisim with length 2
            val customerId = HeadlessTridentitySDK.instance.configParams.customerId.toString()
            val dbCustomer = CustomerPreferenceManager(context).getCustomerById(customerId)

            if (dbCustomer != null) {
                // A match on any active subscription means no change; for example, stored id 5
                // with active ids 3 and 5 returns false.
                if (simCount.any { it.subscriptionId == dbCustomer.subscriptionId }) {
                    // No SIM change
                    false
                } else {
                    // Log SIM swap event
                    logEvents(
                        context,
                        "SIM_Swap_Check",
                        "subscription_id_mismatch",
                        HeadlessTridentitySDK.instance.configParams.clientId,
                        HeadlessTridentitySDK.instance.configParams.uid,
                        "CustomerId: $customerId | OLD_SubscriptionId: " + dbCustomer.subscriptionId +
                                " | NEW_SIM1: " + simCount[0].subscriptionId +
                                " | NEW_SIM2: " + simCount[1].subscriptionId +
                                " | Action: Auto-deregistration triggered",
                        eventTime = System.currentTimeMillis().toString(),
                        severity = Severity.High.name,
                        errorCode = 392,
                    )

                    SimStateListener.simReceiverListener.let {
                        true
                    }

                }
            } else {
                Log.w(
                    TAG,
                    "SIM_Check: Customer data NOT FOUND for customerId=$customerId (MultiSIM)"
                )
                false
            }
        }
    } else {
        // No SIM cards found
        false
    }
}

/**
 * Returns true whenever fingerprint hardware cannot be confirmed: below API 23, when the service
 * is absent, when no hardware is detected, or when the query throws SecurityException.
 */
internal fun isBiometricNotSupported(context: Context): Boolean {
    // For Android versions below API 23 (Marshmallow), fingerprint APIs are not available
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        return true // Biometric not supported
    }

    // Get the FingerprintManager service
    val fingerprintManager =
        context.getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager?

    // If the service is null or no fingerprint hardware is detected, biometric is not supported
    var isBiometricSupported = fingerprintManager?.run {
        // The return inside the catch exits the whole function with true, not just the run block.
        try {
            isHardwareDetected
        }catch (e: SecurityException){
            return true
        }
    } ?: false // Default to false if FingerprintManager is null

    // If Android version is 23 or above, check if fingerprint hardware is detected
    return !isBiometricSupported
}

/**
 * Elapsed time in milliseconds since the session start time.
 */
internal val event_time: Long
  get() {
    // Recomputed on every read rather than stored; for example, a start time of 1000 and a clock
    // reading of 4500 give 3500.
    return System.currentTimeMillis() - SessionTimer.startTime
  }

/**
 * Forwards one event to LoggingUtils.kibanaLogging, tagging it with the stored txnId or, when that
 * is empty, the device id. Any exception is swallowed, so logging never interrupts the caller. The
 * bindingType default is read from the SDK config at each call.
 */
internal fun logEvents(
  context: Context,
  key: String? = null,
  value: String? = null,
  clientId: String? = null,
  uid: String? = null,
  data: String? = null,
  eventTime: String? = "",
  severity: String? = "",
  bindingType: String? = HeadlessTridentitySDK.instance.configParams.bindingType,
  eventType: String? = "",
  eventIndex: Int? = 0,
  status: String? = "",
  analyticsMap: Map<String, Any>? = null,
  errorCode: Int? = null,
  // The same fields under the names other callers use
  eventName: String? = null, category: String? = null, module: String? = null, requestName: String? = null,
  apiStatus: String? = null, event: String? = null, message: String? = null, eventDesc: String? = null,
  requestNameFlag: String? = null, token: String? = null, apiKey: String? = null,
  params: String? = null, payload: String? = null, metaData: String? = null, responseData: String? = null,
  timestamp: String? = null, errorDetail: String? = null, physicalStore: String? = null,
  severityLevel: String? = null, extra: String? = null, eventOrErrorType: String? = null, action: String? = null,
  apiStatus2: String? = null, metadata: Map<String, Any>? = null, telemetryData: Map<String, Any>? = null,
  fallback: Map<String, Any>? = null, log_count: Int? = null, statusCode: Int? = null,
  eventsName: String? = null, sectionType: String? = null, eventDescription: String? = null, activityType: String? = null,
  apikey: String? = null, appId: String? = null, logId: String? = null, endUserId: String? = null,
  analyticsId: String? = null, optionalParams: String? = null, activityDetails: String? = null,
  timeTaken: String? = null, duration: String? = null, responseTime: String? = null,
  eventStatus: String? = null, outcome: String? = null, customAttrs: Map<String, Any>? = null,
  code: Int? = null, mobileSdkPluginVersion: Int? = null, apiResponseCode: Int? = null, secondaryId: Int? = null,
) {
  val key = key ?: eventName ?: category ?: module ?: requestName ?: eventsName ?: sectionType
  val value = value ?: apiStatus ?: event ?: message ?: eventDesc ?: requestNameFlag ?: eventDescription ?: activityType
  val clientId = clientId ?: token ?: apiKey ?: apikey ?: appId
  val uid = uid ?: logId ?: endUserId
  val data = data ?: params ?: payload ?: metaData ?: responseData ?: analyticsId ?: optionalParams ?: activityDetails
  val eventTime = timestamp ?: errorDetail ?: physicalStore ?: timeTaken ?: duration ?: responseTime ?: eventTime
  val severity = severityLevel ?: severity
  val bindingType = extra ?: bindingType
  val eventType = eventOrErrorType ?: action ?: eventType
  val status = apiStatus2 ?: eventStatus ?: outcome ?: status
  val analyticsMap = analyticsMap ?: metadata ?: telemetryData ?: fallback ?: customAttrs
  val errorCode = errorCode ?: log_count ?: statusCode ?: code ?: mobileSdkPluginVersion ?: apiResponseCode ?: secondaryId
  val KIBANA_KEY_PREFIX = "Elvevio_Tridentity_"
  try {
    var deviceId = PrefsUtil(context).txnId
    if (TextUtils.isEmpty(deviceId)) {
      deviceId = PrefsUtil(context).deviceID
    }

    var formattedEventName = key
    // Names that already start with Elvevio_ are kept and others get the prefix; for example,
    // SIM_Swap_Check becomes Elvevio_Tridentity_SIM_Swap_Check, while null or empty names pass
    // through unchanged.
    if (!formattedEventName.isNullOrEmpty() && !formattedEventName.startsWith("Elvevio_")) {
      formattedEventName = KIBANA_KEY_PREFIX + formattedEventName
    }

    // A null or empty eventTime is replaced by the current wall-clock millis as a string, so every
    // forwarded event carries a timestamp.
    if (eventTime.isNullOrEmpty()) {
        LoggingUtils.kibanaLogging(context, deviceId, formattedEventName, value, clientId,
            uid, data, System.currentTimeMillis().toString(), severity,
            bindingType, eventType, eventIndex, status, analyticsMap, errorCode)
    }else{
        LoggingUtils.kibanaLogging(context, deviceId, formattedEventName, value, clientId,
            uid, data, eventTime, severity, bindingType, eventType, eventIndex, status, analyticsMap, errorCode)
    }
  } catch (_: Exception) {
  }
}
