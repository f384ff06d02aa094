/*
 * Runs the SIM-binding part of device registration: it gates the flow behind fingerprint
 * authentication, starts the headless SDK's SIM-binding call for the chosen subscription, and
 * reacts to RegisterViewModel LiveData for loading, SIM selection and registration results. Each
 * outcome is turned into dialogs and analytics events sent through logEvents. The observers and
 * initiateSimBinding share mutable state: selectedSubscriptionId, retryCount, isFlowActive and
 * bindingResponse. The lateinit fields (activity, mViewModelRegistration, context,
 * preferenceHelper, bindingResponse, simCards, deviceInfo, progress) must be assigned before
 * the observe methods or initiateSimBinding run, or Kotlin throws
 * UninitializedPropertyAccessException.
 */
package com.elvevio.tridentity.sdk.utils

import android.content.Context
import android.telephony.SubscriptionManager
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.elvevio.tridentity.sdk.R
import com.elvevio.tridentity.sdk.SdkDefaults
import com.elvevio.tridentity.sdk.SingletonHolder
import com.elvevio.tridentity.sdk.adapter.AdapterContract
import com.elvevio.tridentity.sdk.ui.activity.register.RegisterViewModel
import com.elvevio.tridentity.sdk.ui.activity.register.SimClickListener
import com.elvevio.tridentity.sdk.ui.activity.register.UpdateDeviceHandler
import com.elvevio.tridentity.sdk.ui.dialogs.CustomBottomSheet
import com.elvevio.tridentity.sdk.ui.dialogs.OpenSettingsBottomSheet
import com.elvevio.tridentity_headless.HeadlessTridentitySDK
import com.elvevio.tridentity_headless.di.BiometricCallBack
import com.elvevio.tridentity_headless.model.DeviceStatus
import com.elvevio.tridentity_headless.model.ResponseObjectDevice
import com.elvevio.tridentity_headless.model.SIMCard
import com.elvevio.tridentity_headless.util.EventType
import com.elvevio.tridentity_headless.util.PrefsUtil
import com.elvevio.tridentity_headless.util.Severity
import com.elvevio.tridentity_headless.util.Status
import com.elvevio.tridentity_headless.util.logEvents
import java.nio.charset.Charset
import java.util.Timer
import javax.crypto.Cipher
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Handles the complete SIM Binding lifecycle:
 * - UI and state management for consent and retry flows
 * - Biometric validation before SIM verification
 */
class SimBindingHelper : AdapterContract, SimClickListener {

    /**
     * Lifecycle owner for every observer below, so callbacks stop when this activity is destroyed;
     * it is also the host for all dialogs.
     */
    lateinit var activity: AppCompatActivity
    lateinit var mViewModelRegistration: RegisterViewModel

    /**
     * Masked form of the chosen SIM's number, as produced by maskPhoneNumber; reading it before
     * observeSimSelection assigns it throws.
     */
    lateinit var selectedNumber: String
    /**
     * Gson serializes this into the JSONObject passed to the SDK on every binding attempt,
     * including automatic and user retries.
     */
    lateinit var bindingResponse: ResponseObjectDevice
    /**
     * -1 means no SIM has been chosen; submitConsent refuses to proceed while it holds that value.
     */
    var selectedSubscriptionId = -1
    var subscriptionId by ::selectedSubscriptionId

    /**
     * Counts automatic re-attempts after a failed binding; it is also reported as
     * retry_count_attempted in verification_outcome events.
     */
    var retryCount = 0

    /**
     * Called when the flow ends through the success dialog's Close button or the failure dialog's
     * Cancel button.
     */
    var onCancel: (() -> Unit)? = null
    /**
     * Searched by slot id (0 and 1) for operator labels and by subscriptionId for the selected SIM
     * when logging.
     */
    lateinit var simCards: ArrayList<SIMCard>

    // Dialog and progress references
    lateinit var bottomSheetCallbacks: BottomSheetCallbacks
    lateinit var callbackHolder: SimBindingClickListener
    lateinit var sheetHolder: PermissionClickListener
    /**
     * Nullable; when it is absent, a dismissed settings sheet closes any existing
     * CustomBottomSheet instead.
     */
    var dialogHolder: DialogDismissCallback? = null
    /**
     * Shown or hidden purely from progressLiveData values in observeLoadingState.
     */
    lateinit var progress: ProgressIndicator

    /**
     * Replaced with the activity each time startBiometricFlow runs; maskPhoneNumber and all
     * logging read it.
     */
    lateinit var context: Context
    /**
     * Source of device details for sim_selection_proceed_tapped payloads and of custId/uid for the
     * consent request.
     */
    lateinit var deviceInfo: DeviceInfoUtil

    // Preferences
    lateinit var preferenceHelper: PrefsUtil

    lateinit var prefsUtil: PrefsUtil

    /**
     * While true, a result makes the window's root view visible before showing the result dialog;
     * Close and Cancel reset it.
     */
    var isFlowActive = false
    /**
     * Stamped with the current time when biometric auth starts and when consent is submitted.
     */
    var startTime = 1L

    // Registration customer from the binding data, and whether the user picked the SIM in the grid
    var customerId = ""
    var simSelected = false
    var onSimSelected: (() -> Unit)? = null

    // Encrypts the UTF-8 bytes of the text and returns the ciphertext together with the cipher's IV
    internal fun encryptData(cipher: Cipher, plainText: String): EncryptedData {
        // The cipher must already be initialized for encryption; its IV is read after doFinal so
        // the caller can store both to decrypt later.
        val ciphertext = cipher.doFinal(plainText.toByteArray(Charset.forName("UTF-8")))
        return EncryptedData(ciphertext, cipher.iv)
    }

    //Observing view Model data and events
    fun observeLoadingState() {
        mViewModelRegistration.progressLiveData.observe(activity, Observer { isLoading ->
            if (isLoading) {
                // AppCompatActivity extends FragmentActivity, so this cast always succeeds.
                progress.showProgressIndicator(activity, activity as FragmentActivity)
            } else {
                progress.hideProgressIndicator()
            }
        })
    }

    fun observeRetryState() {
        mViewModelRegistration.errorLiveData.observe(activity, Observer(BindingFailureHandler(this)))
    }

    fun observeRegistrationStatus() {
        mViewModelRegistration.deviceLiveData.observe(activity, Observer(DeviceResponseHandler(this)))
        mViewModelRegistration.deviceStatusLiveData.observe(activity, Observer(DeviceStatusLogger(this)))
    }

    /**
     * Masks the phone number of the given subscription, showing only its first 6 and last 3 digits.
     *
     * Example:
     * "1234567890" → "123456X890"
     *
     * @param subscriptionId The subscription whose phone number is masked.
     * @return A masked version of the phone number if it has 10 or more characters,
     *         the number itself if it is shorter, or an empty string if it is unavailable.
     */
    fun maskPhoneNumber(subscriptionId: Int): String {
        // A missing SubscriptionManager or an inactive subscription yields "", which
        // logSimSelection treats as no phone available.
        val subscriptionManager =
            context.getSystemService(SubscriptionManager::class.java)
                ?: return ""

        val subscriptionInfo =
            subscriptionManager.getActiveSubscriptionInfo(subscriptionId) ?: return ""

        // getActiveSubscriptionInfo needs phone-state permission at runtime. The carrier may not
        // provide a number, so a null or empty number also becomes "".
        val number = subscriptionInfo.number
            ?.takeIf { it.isNotEmpty() } ?: ""

        // Numbers of 9 or fewer characters have no middle to hide and are returned unchanged.
        if (number.isEmpty() || number.length <= 9) {
            return number
        }
        val start = number.take(6)
        val end = number.takeLast(3)
        // The middle is length minus 9 characters; for "+911234567890" (13 chars) this gives
        // "+91123" + "XXXX" + "890".
        val middle = "X".repeat(number.length - 9)

        return "$start$middle$end"
    }
    /**
     * Triggered when the SIM cards of the device have been fetched for the selection screen.
     */
    fun observeSimSelection() {
        mViewModelRegistration.simCardsLiveData.observe(activity) { simCards ->
            SimCardsFetchedHandler(this)(ArrayList(simCards.orEmpty().filterNotNull()))
        }
    }

    fun logVerificationOutcome(simBindingStatus: DeviceStatus, outcome: String) {
        // Specific customerStatus codes are checked first, then any status containing "timeout" in
        // any case. For failures, a status matching neither passes through unchanged.
        val failureReason = when {
            simBindingStatus.subParam.customerStatus == "sim_binding_token_eval_fail" ->
                "registration_eval_fail"
            simBindingStatus.subParam.customerStatus == "sim_binding_sms_dlvrd_fail" ->
                "registration_comm_l2_fail"
            simBindingStatus.subParam.customerStatus?.contains("timeout", ignoreCase = true) == true -> "timeout"
            // For a success, failureReason ends up null and is never written into params.
            outcome == "failed" -> simBindingStatus.subParam.customerStatus
            else -> null
        }

        // failure_reason holds the literal string "null" unless a failed outcome replaces it.
        val params = mutableMapOf<String, Any>(
            "outcome" to outcome,
            "matched_sim_slot" to "silent_sms",
            "failure_reason" to "null" // default, override if failed
        )

        // error_code is added only for failures, taken from the status code's string form.
        if (outcome == "failed") {
            failureReason?.let { params["failure_reason"] = it }
            params["error_code"] = simBindingStatus.code.toString()
        }

        params["retry_count_attempted"] = retryCount

        ElvevioUtils.getJsonFromDeviceStatus(simBindingStatus)
        val logStartTime = System.currentTimeMillis()
        // Success is logged as Info/Success and failure as Error/Failure, both at High severity.
        logEvents(
            context, "Registration",
            "verification_outcome",
            preferenceHelper.apiKey, preferenceHelper.uid, ElvevioUtils.getJsonFromDeviceStatus(simBindingStatus),
            logStartTime.toString(), Severity.High.name, null, if (outcome == "success") EventType.Info.name else EventType.Error.name, null,
            if (outcome == "success") Status.Success.name else Status.Failure.name, params, null
        )
    }

    fun logSimSelection(outcome: String, params: String) {
        // acs_number_last_4 is the last four characters of the SDK config's acsTxnId, or "" if it
        // is null.
        val log = mutableMapOf(
            "outcome" to outcome,
            "acs_number_last_4" to (HeadlessTridentitySDK.getInstance().configParams.acsTxnId?.takeLast(4) ?: ""),
            "sim1_operator" to (simCards.find { it.id == 0 }?.label ?: ""),

        )

        // sim2_operator is added only when a slot-1 card with a label exists, unlike
        // sim1_operator, which is always present.
        simCards.find { it.id == 1 }?.label?.let {
            log["sim2_operator"] = it
        }

        if (outcome == "user_selected") {
            val selectedSim = simCards.find { it.subscriptionId == selectedSubscriptionId }
            val selectedPhone = maskPhoneNumber(selectedSubscriptionId)
            // Classifies what could be shown for the selected SIM: full_number when a masked
            // number exists, otherwise operator_only when the card has a label, otherwise
            // label_only.
            log["display_variant"] = when {
                selectedPhone.isNotEmpty() -> "full_number"
                selectedSim?.label?.isNotEmpty() == true -> "operator_only"
                else -> "label_only"
            }
            log["selected_sim_operator"] = selectedSim?.label ?: ""
            log["selected_phone_number"] = selectedPhone
        }
        val logStartTime = System.currentTimeMillis()
        logEvents(
            context, "Registration",
            "sim_selection_proceed_tapped",
            preferenceHelper.apiKey, preferenceHelper.uid, params,
            logStartTime.toString(), Severity.Medium.name, null, EventType.Info.name, null,
            Status.Initiated.name, log, null
        )
    }

    /**
     * Offers the settings nudge when fingerprint auth is unavailable; retrying from it re-enters
     * startBiometricFlow.
     */
    fun showSettingsSheet(
        activity: AppCompatActivity,
        subscriptionId: Long,
        biometricAuthCallBack: BiometricCallBack?,

        ) {

        val sheet = OpenSettingsBottomSheet.Companion.invoke(
            activity = activity,
            biometric = true,

            onAction = { retryClicked, dismissed, flowStartTime ->
                if (dismissed) {
                    // Dismissal wins over retry when both flags are set; without a dialogHolder,
                    // any CustomBottomSheet already attached to the activity is closed instead.
                    dialogHolder?.let {
                        it.dismissDialog()
                    } ?: run {
                        val existingSheet = CustomBottomSheet.findExisting(activity)
                        existingSheet?.dismiss()
                    }
                } else if (retryClicked) {
                    // Passing true keeps the exemption path open, so if fingerprint is still
                    // unavailable the sheet is offered again.
                    startBiometricFlow(activity, subscriptionId, biometricAuthCallBack, true)
                }
            }
        )
        OpenSettingsBottomSheet.show(activity, sheet)
    }

    // Initiates the device registration + SIM binding process
    fun initiateSimBinding(subscriptionId: Int) {

        // The SDK receives only the customer id from preferences as the customer payload.
        val customerPayload = JsonObject().apply {
            addProperty("customerId", preferenceHelper.custId)
        }
        val jsonObject: JSONObject = JSONObject(
            Gson().toJson(
                bindingResponse
            )
        )
        val deviceInfoObject = jsonObject.toString()

        // bindingResponse is re-serialized through Gson here; SmsCallbackHandler is given this
        // helper.
        HeadlessTridentitySDK.getInstance().initiateSIMBindingProcess(
            context,
            subscriptionId, JSONObject(
                Gson().toJson(
                    bindingResponse
                )
            ), customerPayload, SmsCallbackHandler(this)
        )
    }

    /**
     * Re-binds context and preferenceHelper to the given activity before authenticating, so later
     * logging uses that activity's preferences.
     */
    fun startBiometricFlow(
        activity: AppCompatActivity,
        subscriptionId: Long,
        biometricAuthCallBack: BiometricCallBack?,
        isExemptionApplicable: Boolean,
    ) {
        // The same attempt count goes both to startBiometricAuth and to the retry-failure
        // callback.
        var retry = 3

        startTime = System.currentTimeMillis()
        this.context = activity
        preferenceHelper = PrefsUtil(context)

        // Without an available fingerprint, no authentication starts, and the else branch only
        // nudges or logs.
        if (BiometricUtil.isFingerprintAvailable(activity)) {

            val biometricUtil = BiometricUtil()
            biometricUtil.startBiometricAuth(
                activity,
                subscriptionId, retry, 0,
                BiometricAuthSuccessCallback(this, activity, biometricAuthCallBack),
                BiometricAuthFailureCallback(biometricAuthCallBack, this),
                BiometricRetryFailureCallback(biometricAuthCallBack, Ref.IntRef().apply { element = retry }, this),
                null
            )
        } else {
            // A null feature flag compares false with == true, so the sheet is shown only when the
            // flag is explicitly enabled.
            if (isExemptionApplicable && SdkDefaults.featureConfig.enableBiometricWithSIMBindingFlow == true) {
                // The sheet is posted to the UI thread so this method can be called from a
                // background callback.
                activity.runOnUiThread {
                    showSettingsSheet(
                        activity,
                        subscriptionId,
                        biometricAuthCallBack = biometricAuthCallBack
                    )
                }
                // The nudge is logged as nudge_shown at Low severity; the other branch logs a
                // High-severity disabled status.
                logEvents(
                    context, "Registration",
                    "biometric_permission_action",
                    preferenceHelper.apiKey, preferenceHelper.uid, JsonObject().toString(),
                    System.currentTimeMillis().toString(), Severity.Low.name, null, EventType.Info.name, null,
                    Status.Initiated.name,
                    mapOf("permission_type" to "fingerprint", "status" to "nudge_shown"), null
                )

            } else logEvents(
                context, "Registration",
                "biometric_permission_action",
                preferenceHelper.apiKey, preferenceHelper.uid, JsonObject().toString(),
                System.currentTimeMillis().toString(), Severity.High.name, null, EventType.Info.name, null, Status.Failure.name,
                mapOf("permission_type" to "fingerprint", "status" to "disabled"), null
            )

            // Whenever fingerprint is unavailable, whether or not the nudge was shown, an
            // api_failed event with code 400 is also logged.
            val jsonObject = JsonObject().apply {
                addProperty("code", "400")
                addProperty("message", "isFingerprintNotEnrolled")
            }

            val logStartTime = System.currentTimeMillis()
            logEvents(
                context, "Biometric_Authentication",
                "api_failed",
                preferenceHelper.apiKey, preferenceHelper.uid, jsonObject.toString(),
                logStartTime.toString(), Severity.High.name, null, EventType.Error.name, null,
                Status.Failure.name, null, null
            )

        }
    }

    /**
     * Called when the user submits consent on the main consent screen.
     */
    override fun submitConsent(context: AppCompatActivity) {
        // The -1 sentinel means no SIM was picked, so the user is prompted and no request is sent.
        if (selectedSubscriptionId == -1) {
            Toast.makeText(
                context,
                context.getString(R.string.elvevio_label_please_select_sim_card_to_send_sms),
                Toast.LENGTH_LONG
            ).show()
        } else {
            // postValue can be called from any thread; the loading indicator appears once the main
            // thread delivers the value.
            mViewModelRegistration.apply {
                progressLiveData.postValue(true)
                val customerPayload = JsonObject().apply {
                    // uid is included only when it is non-empty; customerId is always sent.
                    addProperty("customerId", deviceInfo.custId)
                    if (!TextUtils.isEmpty(deviceInfo.uid)) addProperty("uid", deviceInfo.uid)
                }
                HeadlessTridentitySDK.getInstance().updateConsent(
                    context,
                    customerPayload, UpdateDeviceHandler(mViewModelRegistration)
                )
            }
            startTime = System.currentTimeMillis()
            val logStartTime = System.currentTimeMillis()
            // Logged right after the consent request is issued, as Initiated at Medium severity.
            logEvents(
                context, "SIM_Binding",
                "api_init_params",
                preferenceHelper.apiKey, preferenceHelper.uid, JsonObject().toString(),
                logStartTime.toString(), Severity.Medium.name, null, EventType.Info.name, null,
                Status.Initiated.name, null, null
            )
        }
    }

    /**
     * Polls the registration status again 3 s from now, timed from a fresh start time.
     */
    fun scheduleRetry() {
        startTime = System.currentTimeMillis()
        Timer().schedule(SimBindingTimerTask(this), 3000L)
    }

    companion object : SingletonHolder<SimBindingHelper>(::SimBindingHelper)
}

/**
 * The SIM-binding flow as its observers and tasks name it.
 */
typealias SimBindingManager = SimBindingHelper
