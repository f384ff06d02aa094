/*
 * Runs a registration bottom sheet. It chooses the first screen from the BottomSheetConfig flags,
 * builds guided-setup, success and failure screen models for the UI contract, and handles the
 * button events the UI sends back. For SIM binding it resets the shared SimBindingHelper singleton
 * and registers itself as that helper's callbacks and listeners. The helper then drives the flow
 * by calling back into showUI, smsStatus and takeAction. One CountDownTimer limits the session:
 * success and failure paths cancel it, and when it expires the sheet shows a timeout failure and
 * reports error 310 to the SDK callback five seconds later. onCreate must run once after
 * construction; onDismiss cancels the timer and detaches the helper's onCancel hook. All dismissal
 * goes through the dismissCallback lambda.
 */
package com.elvevio.tridentity.sdk.ui.dialogs.custombottomsheet

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.CountDownTimer
import android.provider.Settings
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.elvevio.tridentity.sdk.R
import com.elvevio.tridentity.sdk.SdkDefaults
import com.elvevio.tridentity.sdk.SdkFlags
import com.elvevio.tridentity.sdk.TridentitySDK
import com.elvevio.tridentity.sdk.adapter.SimGridAdapter
import com.elvevio.tridentity.sdk.di.ViewModelFactory
import com.elvevio.tridentity.sdk.ui.activity.register.RegisterActivityHolder
import com.elvevio.tridentity.sdk.ui.activity.register.RegisterViewModel
import com.elvevio.tridentity.sdk.ui.dialogs.CustomBottomSheet
import com.elvevio.tridentity.sdk.ui.dialogs.OpenSettingsBottomSheet
import com.elvevio.tridentity.sdk.utils.ActivityProgressIndicator
import com.elvevio.tridentity.sdk.utils.BiometricUtil
import com.elvevio.tridentity.sdk.utils.BottomSheetCallbacks
import com.elvevio.tridentity.sdk.utils.ConfirmationListener
import com.elvevio.tridentity.sdk.utils.DeviceInfoUtil
import com.elvevio.tridentity.sdk.utils.DialogDismissCallback
import com.elvevio.tridentity.sdk.utils.DialogUtils
import com.elvevio.tridentity.sdk.utils.EventLogUtil
import com.elvevio.tridentity.sdk.utils.PermissionClickListener
import com.elvevio.tridentity.sdk.utils.RegistrationAnalytics
import com.elvevio.tridentity.sdk.utils.SimBindingClickListener
import com.elvevio.tridentity.sdk.utils.SimBindingHelper
import com.elvevio.tridentity.sdk.utils.SimBindingTimerTask
import com.elvevio.tridentity_headless.HeadlessTridentitySDK
import com.elvevio.tridentity_headless.model.DeviceStatus
import com.elvevio.tridentity_headless.model.SIMCard
import com.elvevio.tridentity_headless.util.EventType
import com.elvevio.tridentity_headless.util.PrefsUtil
import com.elvevio.tridentity_headless.util.Severity
import com.elvevio.tridentity_headless.util.Status
import com.elvevio.tridentity_headless.util.combinedErrorMessage
import com.elvevio.tridentity_headless.util.registrationFailureContent
import java.util.Timer
import java.util.TimerTask
import org.json.JSONObject

/**
 * Implements all of the listener interfaces so one instance can be passed both to the UI contract
 * as its event listener and to SimBindingHelper. biometricAuthTimeOut is publicly writable and is
 * read only when smsStatus starts the biometric flow.
 */
internal class CustomBottomSheetController(
    private val activity: AppCompatActivity,
    private val prefsUtil: PrefsUtil,
    private val config: BottomSheetConfig,
    private val uiContract: CustomBottomSheetUiContract,
    private val onAction: CustomBottomSheet.OnAction?,
    private val viewModelStoreOwner: ViewModelStoreOwner,
    var biometricAuthTimeOut: Long = 0L,
    private val dismissCallback: () -> Unit,
    private val onOpenPermissionSettings: (() -> Unit)? = null,
    private val onOpenBiometricSettings: (() -> Unit)? = null,
    private val onOpenAutoTimeSettings: (() -> Unit)? = null
) : BottomSheetEventListener, BottomSheetCallbacks, PermissionClickListener, SimBindingClickListener,
    DialogDismissCallback {

    private val tag = "CustomBottomSheetController"
    /**
     * There is at most one live countdown at a time, because startRegistrationTimer cancels any
     * previous timer before replacing it.
     */
    private var timer: CountDownTimer? = null
    /**
     * Holds the whole seconds left, truncated from the last tick's milliseconds. It is passed to
     * onAction so the host sees the remaining time, and it stays 0 if no timer was ever started.
     */
    var timeLeft: Long = 0L
        private set

    /**
     * The listener is set before the first screen is shown, so events from that screen reach this
     * controller. The timer starts before the screen appears, except in deferred-biometric mode,
     * where startTimeoutTimerIfNeeded returns at once.
     */
    fun onCreate() {
        uiContract.initialize()
        uiContract.setEventListener(this)
        startTimeoutTimerIfNeeded()
        showInitialScreen()
    }

    /**
     * Clearing onCancel stops the singleton helper from invoking a lambda that captures this
     * sheet's activity and UI after the sheet is gone.
     */
    fun onDismiss() {
        timer?.cancel()
        uiContract.onDismiss()
        SimBindingHelper.getInstance().onCancel = null
    }

    /**
     * The first matching flag wins. For example, with simLayout and permission both true, SIM
     * binding starts and no permission guide is shown. With every flag false, the failure screen
     * is shown. In deferred mode only the fingerprint setup screen is shown; SIM binding starts
     * later through startSimBindingAfterBiometric.
     */
    private fun showInitialScreen() {
        when {
            config.simLayout && config.deferSimBindingForBiometric -> {
                uiContract.showScreen(BottomSheetScreen.FingerprintSetup)
            }
            config.simLayout -> {
                startSimBinding()
            }
            config.permission -> {
                uiContract.showScreen(buildPermissionGuide())
            }
            config.biometric -> {
                uiContract.showScreen(buildBiometricGuide())
            }
            config.autoTimeEnabled -> {
                uiContract.showScreen(buildAutoTimeGuide())
            }
            config.success -> {
                showSuccessScreen()
            }
            else -> {
                showFailureScreen()
            }
        }
    }

    /**
     * Returns the merchant name when it is non-null and non-empty, otherwise the fallback resource
     * string. The result is used as the format argument in the guide steps.
     */
    private fun getAppDisplayName(): String {
        return prefsUtil.getMerchantName().takeIf { !it.isNullOrEmpty() }
            ?: activity.getString(R.string.elvevio_permission_guide_app_fallback)
    }

    /**
     * This when is exhaustive over PermissionGuideType, so adding an enum value will not compile
     * until it gets a branch here.
     */
    private fun buildPermissionGuide(): BottomSheetScreen.GuidedSetup {
        return when (config.permissionGuideType) {
            PermissionGuideType.SMS -> buildSmsPermissionGuide()
            PermissionGuideType.PHONE -> buildPhonePermissionGuide()
        }
    }

    /**
     * Differs from the SMS guide only in logo, title, subtitle and third step. Both guides use the
     * SMS privacy disclaimer.
     */
    private fun buildPhonePermissionGuide(): BottomSheetScreen.GuidedSetup {
        val appName = getAppDisplayName()
        return BottomSheetScreen.GuidedSetup(
            logoRes = R.drawable.tridentity_ic_phone_permssion,
            title = activity.getString(R.string.elvevio_phone_access_denied),
            subtitle = activity.getString(R.string.elvevio_phone_permission_setup_instruction),
            steps = listOf(
                activity.getString(R.string.elvevio_step_tap_open_settings),
                activity.getString(R.string.elvevio_step_open_apps_select_app, appName),
                activity.getString(R.string.elvevio_step_tap_permissions_enable_phone),
                activity.getString(R.string.elvevio_step_return_to_app, appName)
            ),
            disclaimer = activity.getString(R.string.elvevio_sms_privacy_disclaimer),
            primaryButtonLabel = activity.getString(R.string.elvevio_label_open_settings),
            secondaryButtonLabel = activity.getString(R.string.elvevio_continue_without_registration)
        )
    }

    private fun buildSmsPermissionGuide(): BottomSheetScreen.GuidedSetup {
        val appName = getAppDisplayName()
        return BottomSheetScreen.GuidedSetup(
            logoRes = R.drawable.tridentity_ic_sms_denied,
            title = activity.getString(R.string.elvevio_sms_access_denied),
            subtitle = activity.getString(R.string.elvevio_sms_permission_setup_instruction),
            steps = listOf(
                activity.getString(R.string.elvevio_step_tap_open_settings),
                activity.getString(R.string.elvevio_step_open_apps_select_app, appName),
                activity.getString(R.string.elvevio_step_tap_permissions_allow_sms),
                activity.getString(R.string.elvevio_step_return_to_app, appName)
            ),
            disclaimer = activity.getString(R.string.elvevio_sms_privacy_disclaimer),
            primaryButtonLabel = activity.getString(R.string.elvevio_label_open_settings),
            secondaryButtonLabel = activity.getString(R.string.elvevio_continue_without_registration)
        )
    }

    /**
     * An empty config title or subtitle is treated like null and replaced by the resource default;
     * a blank one such as " " is kept. Button labels from the theme customization replace the
     * defaults whenever they are non-null, even if empty.
     */
    private fun buildBiometricGuide(): BottomSheetScreen.GuidedSetup {
        val appName = getAppDisplayName()
        val textCustomization =
            SdkDefaults.defaultTheme.textCustomization
        val permissionCustomization =
            textCustomization?.bottomSheetPermissionPopupConfiguration
        val title =
            config.title?.ifEmpty { null }
                ?: activity.getString(R.string.elvevio_fingerprint_unavailable)
        val subtitle =
            config.subtitle?.ifEmpty { null }
                ?: activity.getString(R.string.elvevio_fingerprint_setup_instruction)
        return BottomSheetScreen.GuidedSetup(
            logoRes = R.drawable.tridentity_ic_fingerprint_solid_maroon,
            title = title,
            subtitle = subtitle,
            steps = listOf(
                activity.getString(R.string.elvevio_step_tap_open_settings),
                activity.getString(R.string.elvevio_step_open_face_id_passcode),
                activity.getString(R.string.elvevio_step_enable_face_id_for_app, appName),
                activity.getString(R.string.elvevio_step_return_to_app, appName)
            ),
            disclaimer = activity.getString(R.string.elvevio_fingerprint_privacy_disclaimer),
            primaryButtonLabel = permissionCustomization?.buttonTextForAllowPermissions
                ?: activity.getString(R.string.elvevio_label_open_settings),
            secondaryButtonLabel = permissionCustomization?.buttonTextForSkipPermissions
                ?: activity.getString(R.string.elvevio_continue_without_registration)
        )
    }

    /**
     * Uses the same empty-to-default rule for title and subtitle as the biometric guide, and hides
     * the retry button.
     */
    private fun buildAutoTimeGuide(): BottomSheetScreen.GuidedSetup {
        val appName = getAppDisplayName()
        val title =
            config.title?.ifEmpty { null }
                ?: activity.getString(R.string.elvevio_label_could_not_verify_biometric)
        val subtitle =
            config.subtitle?.ifEmpty { null }
                ?: activity.getString(R.string.elvevio_auto_time_setup_instruction)
        return BottomSheetScreen.GuidedSetup(
            logoRes = R.drawable.tridentity_ic_fingerprint_denied,
            title = title,
            subtitle = subtitle,
            steps = listOf(
                activity.getString(R.string.elvevio_step_tap_open_settings),
                activity.getString(R.string.elvevio_step_open_date_time_settings),
                activity.getString(R.string.elvevio_step_enable_automatic_date_time),
                activity.getString(R.string.elvevio_step_return_to_app, appName)
            ),
            disclaimer = activity.getString(R.string.elvevio_fingerprint_privacy_disclaimer),
            primaryButtonLabel = activity.getString(R.string.elvevio_label_open_settings),
            secondaryButtonLabel = activity.getString(R.string.elvevio_continue_without_registration),
            showRetryButton = false
        )
    }

    /**
     * Used in deferred mode, where onCreate started no timer. The timer starts first so the
     * binding time counts against the session; a timeout of 0 starts none.
     */
    fun startSimBindingAfterBiometric(regTimeOut: Long) {
        startRegistrationTimer(regTimeOut)
        startSimBinding()
    }

    /**
     * Shows the SIM screen, then rebuilds the shared helper's wiring every time it runs, so state
     * from an earlier binding attempt does not carry over.
     */
    private fun startSimBinding() {
        uiContract.showScreen(BottomSheetScreen.SimBinding)
        // Cancellation may arrive off the main thread, so re-enabling the proceed button is posted
        // to the UI thread.
        SimBindingHelper.getInstance().onCancel = {
            activity.runOnUiThread {
                uiContract.setProceedButtonEnabled(true)
            }
        }
        // Reset the shared helper's state and wire it to this controller.
        val simBindingHelper = SimBindingHelper.getInstance()
        simBindingHelper.bottomSheetCallbacks = this
        simBindingHelper.sheetHolder = this
        simBindingHelper.callbackHolder = this
        simBindingHelper.dialogHolder = this
        simBindingHelper.context = activity
        // -1 means no SIM is selected yet; onRegisterClicked rejects any value of -1 or lower.
        simBindingHelper.selectedSubscriptionId = -1
        simBindingHelper.activity = activity
        simBindingHelper.isFlowActive = false
        simBindingHelper.deviceInfo = DeviceInfoUtil(activity)
        simBindingHelper.progress = ActivityProgressIndicator(activity)
        simBindingHelper.prefsUtil = PrefsUtil(activity)
        simBindingHelper.preferenceHelper = PrefsUtil(activity)
        SimGridAdapter.clickListener = simBindingHelper
        RegisterActivityHolder.setClickListener(simBindingHelper)
        // The view model is scoped to viewModelStoreOwner, so repeated calls for the same owner
        // get the same RegisterViewModel instance.
        simBindingHelper.mViewModelRegistration =
            ViewModelProvider(viewModelStoreOwner, ViewModelFactory(activity))
                .get(RegisterViewModel::class.java)
        simBindingHelper.observeRetryState()
        simBindingHelper.observeSimSelection()
        simBindingHelper.observeRegistrationStatus()
        simBindingHelper.observeLoadingState()

        // The explicit == false and == true checks mean that exactly one of the two branches runs
        // when the flag is set, and neither runs when it is null.
        if (SdkDefaults.featureConfig.enableDeviceBinding == false) {
            // Set before consent is submitted without a SIM choice.
            simBindingHelper.selectedSubscriptionId = -2
            simBindingHelper.submitConsent(activity)
        }
        // startTime is recorded here, after the consent submitted in the disabled-binding branch
        // above.
        simBindingHelper.startTime = System.currentTimeMillis()
        if (SdkDefaults.featureConfig.enableDeviceBinding == true) {
            simBindingHelper.mViewModelRegistration.showSimSelector(activity)
        }
    }

    /**
     * regTimeOut takes precedence over txnTimeOut. For example, regTimeOut 0 and txnTimeOut 60
     * give a 60-second timer; both 0 give no timer.
     */
    private fun startTimeoutTimerIfNeeded() {
        if (config.deferSimBindingForBiometric) {
            return
        }
        val timeoutSeconds = when {
            config.regTimeOut.toInt() != 0 -> config.regTimeOut
            config.txnTimeOut.toInt() != 0 -> config.txnTimeOut
            else -> return
        }
        startRegistrationTimer(timeoutSeconds)
    }

    /**
     * The timeout is in seconds and converted to milliseconds, with a tick every 2 s. A timeout of
     * 0, or a config that is already a success, starts nothing.
     */
    private fun startRegistrationTimer(regTimeOut: Long) {
        if (regTimeOut == 0L || config.success) return
        timer?.cancel()
        timer = object : CountDownTimer(regTimeOut * 1000, 2000) {
            override fun onTick(millisUntilFinished: Long) {
                timeLeft = millisUntilFinished / 1000
                // The warning appears only if a tick's remaining time truncates to exactly 4
                // seconds, which depends on how the 2-second ticks line up. For example, 4500 ms
                // gives 4, but 3999 ms gives 3, and then no toast is shown.
                if (timeLeft.toInt() == 4) {
                    Toast.makeText(
                        activity,
                        activity.resources.getString(
                            R.string.elvevio_label_seconds_remaining,
                            timeLeft.toString()
                        ),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            override fun onFinish() {
                // smsStatus checks this flag, so once the session has expired it no longer starts
                // the biometric flow.
                SdkFlags.initialized = true
                timer?.cancel()
                // Both other sheets are closed first so neither stays on top of the timeout
                // failure screen.
                dismissOpenSettingsBottomSheetIfOpen()
                uiContract.closeExitBottomDialog()
                // timeLeft here is the value from the last tick, not necessarily 0.
                onAction?.getAction(permission = false, skip = true, timeLeft = timeLeft)
                // Only the on-screen title and text depend on autoTimeEnabled; the callback below
                // always gets the same session-timeout message.
                val content =
                    if (config.autoTimeEnabled)
                        "Biometric authentication has timed out. Redirecting to OTP authentication"
                    else
                        "Please try again later"
                val title =
                    if (config.autoTimeEnabled)
                        activity.getString(R.string.elvevio_label_could_not_verify_biometric)
                    else
                        "Session timed out"
                // The error callback runs five seconds later on a java.util.Timer background
                // thread, not on the main thread.
                Timer().schedule(object : TimerTask() {
                    override fun run() {
                        val errorCode = "310"
                        TridentitySDK.getInstance().registrationStatusCallback?.onError(
                            Integer.parseInt(errorCode),
                            combinedErrorMessage("Session timed out", "Please try again later")
                        )
                    }
                }, 5000)
                // showFailureWithMessage cancels the timer again and posts the screen to the UI
                // thread, so it can run from this callback.
                showFailureWithMessage(
                    title = title,
                    message = content,
                    analyticsMap = mapOf(
                        "error_code" to "310",
                        "error_displayed" to content,
                        "failure_reason" to "310_timeout",
                        "drop_off_step" to "biometric",
                    ),
                )
            }
        }
        timer?.start()
    }

    private fun dismissOpenSettingsBottomSheetIfOpen() {
        // Returns silently when no fragment has the tag or the fragment is not a DialogFragment.
        val settingsSheet = activity.supportFragmentManager
            .findFragmentByTag(OPEN_SETTINGS_BOTTOM_SHEET_TAG)
            ?: return
        val dialogFragment = when (settingsSheet) {
            is OpenSettingsBottomSheet -> settingsSheet as? DialogFragment
            else -> settingsSheet as? DialogFragment
        } ?: return
        // State loss is allowed because the timeout can fire after the activity has saved its
        // state, when a normal dismiss would throw.
        dialogFragment.dismissAllowingStateLoss()
    }

    /**
     * The success screen dismisses the sheet through its progress animation's completion callback,
     * with no button press needed.
     */
    private fun showSuccessScreen() {
        val success = buildSuccessScreen()
        uiContract.showScreen(success)
        uiContract.startProgressAnimation(true) {
            dismissDialog()
        }
    }

    private fun buildSuccessScreen(): BottomSheetScreen.Success {
        val textCustomization =
            SdkDefaults.defaultTheme.textCustomization
        val successCustomization =
            textCustomization?.bottomSheetRegistrationSuccessfulPopupConfiguration
        // Blank customized header or sub text falls back to the built-in strings. buttonText is
        // passed on as is and may be null.
        val headerText =
            successCustomization?.headerTextForContents?.takeIf { it.isNotBlank() }
                ?: "Fingerprint Enabled!"
        val subText =
            successCustomization?.subTextForContents?.takeIf { it.isNotBlank() }
                ?: "You're all set. Pay with just your Fingerprint next time, no OTP ever again."
        return BottomSheetScreen.Success(
            headerText = headerText,
            subText = subText,
            buttonText = successCustomization?.buttonText,
            countdownText = getReturningToMerchantText()
        )
    }

    private fun getReturningToMerchantText(): String {
        prefsUtil.getMerchantName()
        return  activity.getString(R.string.elvevio_returning_to_merchant)
    }

    private fun showFailureScreen() {
        showFailureWithMessage()
    }

    /**
     * Callable from any thread: the timer is cancelled on the caller's thread and all UI work is
     * posted with runOnUiThread. Defaults of a null title and an empty message make
     * buildFailureScreen use the config or resource text.
     */
    fun showFailureWithMessage(
        title: String? = null,
        message: String = "",
        analyticsMap: Map<String, Any>? = null
    ) {
        timer?.cancel()
        activity.runOnUiThread {
            uiContract.showScreen(buildFailureScreen(message, title, null, analyticsMap))
            uiContract.startProgressAnimation(false) {
                dismissDialog()
            }
        }
    }

    /**
     * Text precedence is explicit argument, then config, then resource string. For example,
     * message "" with config.subtitle "X" gives subtitle "X", and a null title with an empty
     * config title gives the failed-title resource.
     */
    private fun buildFailureScreen(
        message: String?,
        title: String? = null,
        deviceStatus: DeviceStatus? = null,
        analyticsMap: Map<String, Any>? = null
    ): BottomSheetScreen.Failure {
        val subtitle = when {
            message.isNullOrEmpty() ->
                config.subtitle?.takeIf { it.isNotEmpty() }
                    ?: activity.getString(R.string.elvevio_fingerprint_failed_subtitle)
            else -> message
        }
        val resolvedTitle = when {
            !title.isNullOrEmpty() -> title
            !config.title.isNullOrEmpty() -> config.title!!
            else -> activity.getString(R.string.elvevio_fingerprint_failed_title)
        }
        return BottomSheetScreen.Failure(
            title = resolvedTitle,
            subtitle = subtitle,
            buttonText = null,
            countdownText = activity.getString(R.string.elvevio_returning_to_order),
            deviceStatus = deviceStatus,
            analyticsMap = analyticsMap,
        )
    }

    override fun onRegisterClicked() {
        // Values of -1 or lower mean no SIM was chosen, so the user gets a toast and the flow
        // stays on this screen.
        if (SimBindingHelper.getInstance().selectedSubscriptionId <= -1) {
            Toast.makeText(
                activity,
                activity.getString(R.string.elvevio_label_select_a_sim),
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        // After consent is submitted, the session timeout no longer applies. The UI switches to
        // its in-progress state before the helper starts work.
        timer?.cancel()
        uiContract.updateSimUi(BottomSheetSimUiUpdate.RegisterInProgress)
        SimBindingHelper.getInstance().submitConsent(activity)
    }

    override fun onSkipSimBindingClicked() {
        // Reports error 374 to the SDK callback before dismissing.
        val errorCode = "374"
        TridentitySDK.getInstance().registrationStatusCallback?.onError(
            Integer.parseInt(errorCode),
            "Registration cancelled by the user "
        )
        dismissDialog()
    }

    override fun onAllowPermissionClicked() {
        // Precedence is biometric, then permission, then auto-time, then the generic path. When
        // the host supplies a settings lambda for the matching case, it replaces all further
        // handling, so this controller neither dismisses nor notifies onAction.
        if (config.biometric) {
            val openBiometricSettings = onOpenBiometricSettings
            if (openBiometricSettings != null) {
                openBiometricSettings()
                return
            }
            // Without a host lambda, the sheet opens fingerprint settings, dismisses unless told
            // to stay, and reports permission=true.
            BiometricUtil.openFingerprintSettings(activity)
            if (!config.retainAfterPermissionGranted) {
                dismissDialog()
            }
            onAction?.getAction(permission = true, skip = false, timeLeft = timeLeft)
            return
        }
        if (config.permission) {
            val openPermissionSettings = onOpenPermissionSettings
            if (openPermissionSettings != null) {
                openPermissionSettings()
                return
            }
            openAppSettingsForPermissions()
            return
        }
        if (config.autoTimeEnabled) {
            val openAutoTimeSettings = onOpenAutoTimeSettings
            if (openAutoTimeSettings != null) {
                openAutoTimeSettings()
                return
            }
            return
        }
        // Reached only when none of the three flags is set.
        if (!config.retainAfterPermissionGranted) {
            dismissDialog()
        }
        onAction?.getAction(permission = true, skip = false, timeLeft = timeLeft)
    }

    /**
     * There are three skip paths. dismissOnlyOnSkip dismisses and notifies the host without an
     * error callback. useMandatoryPermissionSkipError reports error 391 at once, without asking.
     * Otherwise a confirmation dialog runs first, and error 374 is reported only if the user
     * confirms.
     */
    override fun onSkipPermissionClicked() {
        if (config.dismissOnlyOnSkip) {
            dismissDialog()
            onAction?.getAction(permission = false, skip = true, timeLeft = timeLeft)
            return
        }
        if (config.useMandatoryPermissionSkipError) {
            dismissDialog()
            val errorCode = "391"
            TridentitySDK.getInstance().registrationStatusCallback?.onError(
                Integer.parseInt(errorCode),
                "Required permissions not granted. Please allow access in settings and try again."
            )
            onAction?.getAction(permission = false, skip = true, timeLeft = timeLeft)
            return
        }
        showSkipConfirmation {
            dismissDialog()
            val errorCode = "374"
            TridentitySDK.getInstance().registrationStatusCallback?.onError(
                Integer.parseInt(errorCode),
                "Registration cancelled by the user "
            )
            onAction?.getAction(permission = false, skip = true, timeLeft = timeLeft)
        }
    }

    /**
     * Opens this app's details page in system settings. If starting the activity throws, for
     * example because nothing handles the intent, error 391 is reported. The dismissal and the
     * permission=true notification below still happen in both cases.
     */
    private fun openAppSettingsForPermissions() {
        try {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = Uri.fromParts("package", activity.packageName, null)
            activity.startActivity(intent)
        } catch (e: Exception) {
            val errorCode = "391"
            TridentitySDK.getInstance().registrationStatusCallback?.onError(
                Integer.parseInt(errorCode),
                "Required permissions not granted. Please allow access in settings and try again."
            )
        }
        if (!config.retainAfterPermissionGranted) {
            dismissDialog()
        }
        onAction?.getAction(permission = true, skip = false, timeLeft = timeLeft)
    }

    override fun showUI(simCard: java.util.ArrayList<SIMCard>) {
        // Called by the helper, possibly off the main thread, so all work is posted to the UI
        // thread.
        activity.runOnUiThread {
            val simAdapter: SimGridAdapter
            uiContract.updateSimUi(BottomSheetSimUiUpdate.ShowSimCards(simCard))
            val isBindingRegistered =
                HeadlessTridentitySDK.getInstance().bindingType.equals("01", ignoreCase = false)
            // With exactly one SIM, or when the headless SDK's binding type equals "01"
            // (case-sensitive), consent is submitted without asking the user to choose. With two
            // SIMs a selection grid is shown; any other count only displays the cards.
            if (simCard.size == 1 || isBindingRegistered) {
                SimBindingHelper.getInstance().submitConsent(activity)
            } else if (simCard.size == 2) {
                // The grid is filled from the helper's own simCard list, not from the simCard
                // argument. If the UI has no grid view, nothing more happens.
                val simPlaceholder = uiContract.getSimGridView() ?: return@runOnUiThread
                simAdapter = SimGridAdapter(
                    context = activity,
                    data = SimBindingHelper.getInstance().simCards
                )
                simPlaceholder.adapter = simAdapter
            }
        }
    }

    /**
     * Without biometrics, the helper's start time is reset and SimBindingTimerTask runs once after
     * 3 s on a background Timer. With biometrics, the biometric flow starts only when the
     * SIM-binding biometric feature flag is off and the session timer has not expired, since
     * SdkFlags.initialized is set in onFinish.
     */
    override fun smsStatus() {
        uiContract.updateSimUi(
            BottomSheetSimUiUpdate.SmsStatusUpdate(biometricEnabled = prefsUtil.biometricEnabled())
        )
        if (!prefsUtil.biometricEnabled()) {
            SimBindingHelper.getInstance().apply {
                startTime = System.currentTimeMillis()
                val timerTask = SimBindingTimerTask(this)
                Timer().schedule(timerTask, 3000)
            }
        } else {
            if (!SdkDefaults.featureConfig.enableBiometricWithSIMBindingFlow!!
                && !SdkFlags.initialized
            ) {
                SimBindingHelper.getInstance()
                    .startBiometricFlow(activity, biometricAuthTimeOut, null, false)
            }
        }
    }

    /**
     * There are three outcomes. A SIM-layout success plays the success transition, then dismisses
     * and reports success with the DeviceStatus turned into JSON through Gson. A SIM-layout
     * failure shows the failure screen with analytics. Without the SIM layout, this sheet is
     * dismissed and a separate DialogUtils sheet shows the result.
     */
    override fun takeAction(deviceStatus: DeviceStatus) {
        if (deviceStatus.code == 200 && config.simLayout) {
            timer?.cancel()
            logRegistrationSuccessScreenViewed()
            uiContract.showRegistrationSuccessTransition(buildSuccessScreen()) {
                dismissDialog()
                TridentitySDK.getInstance().registrationStatusCallback?.onSuccess(
                    TridentitySDK.getInstance().responseToClient(
                        JSONObject(Gson().toJson(deviceStatus).toString())
                    )
                )
            }
            return
        }
        // The success case has already returned, so any SIM-layout status reaching here is a
        // failure.
        if (config.simLayout && deviceStatus.code != 200) {
            timer?.cancel()
            // The first value of the pair becomes the title and the second the subtitle, both here
            // and in the non-SIM failure branch.
            val failureContent = registrationFailureContent(deviceStatus.subParam)
            uiContract.showScreen(
                buildFailureScreen(
                    message = failureContent.second,
                    title = failureContent.first,
                    deviceStatus = deviceStatus,
                    analyticsMap = deviceStatusFailureAnalyticsMap(deviceStatus)
                )
            )
            uiContract.startProgressAnimation(false) {
                dismissDialog()
            }
            return
        }
        dismissDialog()
        if (deviceStatus.code == 200) {
            logRegistrationSuccessScreenViewed()
            DialogUtils.showBottomSheet(
                activity.getString(R.string.elvevio_label_registration_completed),
                activity.getString(R.string.congrats_your_registration_is_successful),
                activity, true
            )
            timer?.cancel()
            // In the non-SIM path, success is reported five seconds after the result sheet
            // appears, on a background Timer thread.
            Timer().schedule(object : TimerTask() {
                override fun run() {
                    TridentitySDK.getInstance().registrationStatusCallback?.onSuccess(
                        TridentitySDK.getInstance().responseToClient(
                            JSONObject(Gson().toJson(deviceStatus).toString())
                        )
                    )
                }
            }, 5000)
        } else {
            logRegistrationFailureScreenViewed(deviceStatus)
            val failureContent = registrationFailureContent(deviceStatus.subParam)
            DialogUtils.showBottomSheet(
                failureContent.first, failureContent.second,
                activity, false
            )
            timer?.cancel()
        }
    }

    /**
     * Every dismissal from this controller goes through the host's lambda; this method does not
     * cancel the timer itself.
     */
    override fun dismissDialog() {
        dismissCallback()
    }

    /**
     * Only a proceed answer of true runs onConfirmed; the AlertDialog overload of mDismiss does
     * nothing.
     */
    private fun showSkipConfirmation(onConfirmed: () -> Unit) {
        val proceedCancel = activity.getString(R.string.elvevio_label_are_you_sure_you_want_to_skip_registration)
        DialogUtils.showSkipConfirmationDialog(proceedCancel, activity, object : ConfirmationListener {
            override fun mDismiss(dialog: AlertDialog) {
            }

            override fun mDismiss(isProceedCancellation: Boolean) {
                if (isProceedCancellation) {
                    onConfirmed()
                }
            }
        })
    }

    /**
     * Logs a high-severity info event with an empty JSON object as otherParams and no additional
     * parameters.
     */
    private fun logRegistrationSuccessScreenViewed() {
        EventLogUtil.logEvent(
            context = activity,
            type = "Registration",
            eventDescription = "registration_success_screen_viewed",
            appId = prefsUtil.getApiKey(),
            logId = prefsUtil.getUID(),
            details = JsonObject().toString(),
            duration = System.currentTimeMillis().toString(),
            severity = Severity.High.name,
            eventType = EventType.Info.name,
            eventStatus = Status.Success.name,
            optionalParams = emptyMap()
        )
    }

    private fun logRegistrationFailureScreenViewed(deviceStatus: DeviceStatus) {
        RegistrationAnalytics.logFailureScreenViewed(
            context = activity,
            apiKey = prefsUtil.getApiKey(),
            uid = prefsUtil.getUID(),
            analyticsMap = deviceStatusFailureAnalyticsMap(deviceStatus),
            deviceStatus = deviceStatus
        )
    }

    /**
     * Matching runs in order and ignores case, so "SMS timeout" counts as sms. For example, remark
     * "Token expired" gives failure_reason registration_eval_fail and step sms_verification. Code
     * 203 with remark "x" gives failure_reason "x" and step sms_verification. A null remark with
     * code 500 adds no failure_reason key and gives step sim_binding.
     */
    private fun deviceStatusFailureAnalyticsMap(deviceStatus: DeviceStatus): Map<String, Any> {
        val responseFailedRemark = deviceStatus.subParam.customerStatus
        val failureReason = when {
            responseFailedRemark?.contains("sms", ignoreCase = true) == true ->
                "registration_comm_l2_fail"
            responseFailedRemark?.contains("token", ignoreCase = true) == true ->
                "registration_eval_fail"
            responseFailedRemark?.contains("timeout", ignoreCase = true) == true ->
                "timeout"
            else -> responseFailedRemark
        }
        val dropOffStep = when {
            responseFailedRemark?.contains("sms", ignoreCase = true) == true ->
                "sms_verification"
            responseFailedRemark?.contains("token", ignoreCase = true) == true ->
                "sms_verification"
            deviceStatus.code == 203 || deviceStatus.code == 205 ->
                "sms_verification"
            else -> "sim_binding"
        }
        // A non-null theme override of the failure sub text replaces the text from
        // registrationFailureContent.
        val errorDisplayed = SdkDefaults.defaultTheme.textCustomization
            ?.bottomSheetFailureScreenConfiguration?.subTextForContents
            ?: registrationFailureContent(deviceStatus.subParam).second
        // The map holds non-null Any values, so keys whose value is null are left out instead of
        // being stored as null.
        return buildMap<String, Any> {
            put("error_code", deviceStatus.code.toString())
            if (errorDisplayed != null) put("error_displayed", errorDisplayed)
            if (failureReason != null) put("failure_reason", failureReason)
            put("drop_off_step", dropOffStep)
        }
    }

    companion object {
        /**
         * Must match the tag under which the settings sheet is added, or
         * dismissOpenSettingsBottomSheetIfOpen will not find it.
         */
        const val OPEN_SETTINGS_BOTTOM_SHEET_TAG = "OpenSettingsBottomSheet"
    }
}
