/*
 * Hosts the SIM-binding registration bottom sheet as a fragment. It inflates a layout, wires its
 * views by hand into a binding graph, and passes that graph to a UI binder; a controller built
 * from a snapshot of the sheet's fields then drives the flow. When the sheet shows the SIM layout
 * or the permission page, phone and SMS permissions are requested first. On denial, one settings
 * guide sheet is shown per missing permission, and the controller starts only when none remain.
 * SDK callbacks are forwarded to the controller. controllerInitialized keeps the controller from
 * being built twice, readyNotified and onReady give a one-shot ready signal, and tsOnPause lets
 * onResume measure time spent in the background.
 */
package com.elvevio.tridentity.sdk.ui.dialogs

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.Barrier
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModelProvider
import androidx.viewbinding.ViewBindings
import com.elvevio.tridentity.sdk.R
import com.elvevio.tridentity.sdk.SdkDefaults
import com.elvevio.tridentity.sdk.TridentitySDK
import com.elvevio.tridentity.sdk.databinding.BankHeaderBinding
import com.elvevio.tridentity.sdk.databinding.BottomButtonsBinding
import com.elvevio.tridentity.sdk.databinding.FooterBinding
import com.elvevio.tridentity.sdk.databinding.ListItemBinding
import com.elvevio.tridentity.sdk.databinding.LoadingScreenBinding
import com.elvevio.tridentity.sdk.databinding.MainScreenBinding
import com.elvevio.tridentity.sdk.databinding.ProgressBinding
import com.elvevio.tridentity.sdk.databinding.SpinnerBinding
import com.elvevio.tridentity.sdk.di.ViewModelFactory
import com.elvevio.tridentity.sdk.ui.activity.register.RegisterViewModel
import com.elvevio.tridentity.sdk.ui.activity.register.UpdateRegStatusHandler
import com.elvevio.tridentity.sdk.ui.dialogs.custombottomsheet.BottomSheetConfig
import com.elvevio.tridentity.sdk.ui.dialogs.custombottomsheet.CustomBottomSheetController
import com.elvevio.tridentity.sdk.ui.dialogs.custombottomsheet.CustomBottomSheetUiContract
import com.elvevio.tridentity.sdk.ui.dialogs.custombottomsheet.PermissionGuideType
import com.elvevio.tridentity.sdk.ui.dialogs.custombottomsheet.SimbindingBottomSheetUiBinder
import com.elvevio.tridentity.sdk.utils.BottomSheetCallbacks
import com.elvevio.tridentity.sdk.utils.DialogDismissCallback
import com.elvevio.tridentity.sdk.utils.PermissionClickListener
import com.elvevio.tridentity.sdk.utils.PermissionRequester
import com.elvevio.tridentity.sdk.utils.SdkHelper
import com.elvevio.tridentity.sdk.utils.SimBindingClickListener
import com.elvevio.tridentity.sdk.utils.WindowChromeHelper
import com.elvevio.tridentity_headless.HeadlessTridentitySDK
import com.elvevio.tridentity_headless.model.DeviceStatus
import com.elvevio.tridentity_headless.model.SIMCard
import com.elvevio.tridentity_headless.util.PrefsUtil

class CustomBottomSheet : Fragment,
    BottomSheetCallbacks,
    PermissionClickListener,
    SimBindingClickListener,
    DialogDismissCallback {

    /**
     * Set by the secondary constructor or the setter. When it is null, the activity getter falls
     * back to requireActivity() cast to AppCompatActivity, which throws if the fragment is
     * detached or the host is not an AppCompatActivity.
     */
    private var _activity: AppCompatActivity? = null

    /**
     * These flags are read only by buildConfig and the permission checks. Changing them has no
     * effect on a running controller until initializeController builds a new one.
     */
    var title: String? = ""
    var subtitle: String? = ""
    var simLayout = false
    var success = false
    var permission = false
    var biometric = false
    var autoTimeEnabled = false
    var regTimeOut: Long = 0
    var txnTimeOut: Long = 0
    var deferSimBindingForBiometric = false
    var retainAfterPermissionGranted = false
    /**
     * One-shot callback: notifyReadyIfNeeded clears it before scheduling it, so it runs at most
     * once per assignment.
     */
    var onReady: (() -> Unit)? = null
    private var onAction: OnAction? = null
    /**
     * Reset to false by continueRegistrationFlow so a new onReady can fire after the mode switch.
     */
    private var readyNotified = false

    var activity: AppCompatActivity
        get() = _activity ?: (requireActivity() as AppCompatActivity)
        set(value) {
            _activity = value
        }

    lateinit var prefsUtil: PrefsUtil
    /**
     * Passed to the controller as biometricAuthTimeoutMs, so it must be set before
     * initializeController runs.
     */
    var BiometricAuthTimeOut = 0L

    /**
     * Stays null until initializeController builds it, so every delegating call below is a no-op
     * before then.
     */
    private var controller: CustomBottomSheetController? = null
    private lateinit var uiBinder: CustomBottomSheetUiContract
    
    // Used to report app toggling during registration
    private lateinit var mRegisterViewModel: RegisterViewModel

    private lateinit var permissionRequester: PermissionRequester

    /**
     * Guards initializeController against building a second controller. The retained
     * permission-only path returns without setting it, so each call on that path reports success
     * again.
     */
    private var controllerInitialized = false

    /**
     * Zero means the fragment has not paused yet; onResume treats that as no time spent away.
     */
    private var tsOnPause: Long = 0

    /**
     * In this file the sheet itself only reports (allowed = true, isSkipped = false, timeOut = 0),
     * for a permission-only sheet whose permissions are all granted.
     */
    fun interface OnAction {
        fun getAction(permission: Boolean, skip: Boolean, timeLeft: Long)
    }

    /**
     * The framework needs a no-argument constructor to recreate a fragment. An instance made this
     * way keeps every field at its default and has no explicit activity or onAction.
     */
    constructor()

    constructor(
        activity: AppCompatActivity,
        title: String? = "",
        subtitle: String? = "",
        simLayout: Boolean,
        success: Boolean,
        permission: Boolean,
        biometric: Boolean = false,
        autoTimeEnabled: Boolean = false,
        regTimeOut: Long = 0,
        txnTimeOut: Long = 0,
        deferSimBindingForBiometric: Boolean = false,
        retainAfterPermissionGranted: Boolean = false,
        onAction: OnAction? = null
    ) : this() {
        this._activity = activity
        this.title = title
        this.subtitle = subtitle
        this.simLayout = simLayout
        this.success = success
        this.permission = permission
        this.biometric = biometric
        this.autoTimeEnabled = autoTimeEnabled
        this.regTimeOut = regTimeOut
        this.txnTimeOut = txnTimeOut
        this.deferSimBindingForBiometric = deferSimBindingForBiometric
        this.retainAfterPermissionGranted = retainAfterPermissionGranted
        this.onAction = onAction
    }

    companion object {
        /**
         * Single tag shared by show and findExisting, so at most one sheet is kept under it.
         */
        private const val FRAGMENT_TAG = "CustomBottomSheet"

        /**
         * Applies the block to a fresh transaction, then commits normally. If the manager has
         * already saved state, it uses commitAllowingStateLoss instead, because a plain commit
         * would throw IllegalStateException at that point.
         */
        private fun commitFragmentTransaction(
            fragmentManager: FragmentManager,
            block: FragmentTransaction.() -> Unit
        ) {
            val transaction = fragmentManager.beginTransaction().apply(block)
            if (!fragmentManager.isStateSaved) {
                transaction.commit()
            } else {
                transaction.commitAllowingStateLoss()
            }
        }

        fun findExisting(activity: FragmentActivity): CustomBottomSheet? {
            return activity.supportFragmentManager.findFragmentByTag(FRAGMENT_TAG) as? CustomBottomSheet
        }

        /**
         * Removes any fragment under the tag and adds the new one in the same transaction, so the
         * old and new sheets are never both present under that tag. The sheet goes into the
         * activity's content view, where it overlays the host content.
         */
        fun show(activity: FragmentActivity, fragment: CustomBottomSheet) {
            val manager = activity.supportFragmentManager
            val tag = FRAGMENT_TAG
            val existing = manager.findFragmentByTag(tag)
            commitFragmentTransaction(manager, {
                if (existing != null) remove(existing)
                add(android.R.id.content, fragment, tag)
            })
        }
    }

    /**
     * Snapshot of the current fields. permissionGuideType keeps its default unless a caller copies
     * the config with another value.
     */
    private fun buildConfig(): BottomSheetConfig = BottomSheetConfig(
        title = title,
        subtitle = subtitle,
        simLayout = simLayout,
        success = success,
        permission = permission,
        biometric = biometric,
        autoTimeEnabled = autoTimeEnabled,
        regTimeOut = regTimeOut,
        txnTimeOut = txnTimeOut,
        deferSimBindingForBiometric = deferSimBindingForBiometric,
        retainAfterPermissionGranted = retainAfterPermissionGranted
    )

    /**
     * Phone and SMS permissions are requested before the controller starts
     * when the sheet shows the SIM layout or the permission page.
     */
    private fun shouldRequestPhoneAndSmsPermissions(): Boolean = simLayout || permission

    /**
     * Recomputes the missing permissions on the UI thread rather than trusting the denial result.
     * If the list turns out empty, it goes straight on to the controller; otherwise it starts the
     * guide chain at the first entry.
     */
    internal fun showPermissionDeniedOpenSettingsSheet() {
        activity.runOnUiThread {
            val guides = getRequiredPermissionGuides()

            if (guides.isEmpty()) {
                initializeController(phoneAndSmsGranted = true)
                return@runOnUiThread
            }

            showPermissionGuideAt(guides, 0)
        }
    }

    /**
     * Shows one settings guide sheet. After an "allowed" result, it recomputes the remaining
     * guides instead of moving to index + 1, so a permission granted some other way is skipped.
     * Example: with PHONE and SMS missing, PHONE is shown; granting it leaves [SMS], which is
     * shown next; granting that leaves none and starts the controller. A skip dismisses this
     * sheet, and a result that is neither allowed nor skipped does nothing.
     */
    private fun showPermissionGuideAt(guides: List<PermissionGuideType>, index: Int) {
        if (index >= guides.size) {
            return
        }
        val guideType = guides[index]
        val newSheet = OpenSettingsBottomSheet(
            activity = activity,
            permission = true,
            retainAfterPermissionGranted = retainAfterPermissionGranted,
            permissionGuideType = guideType,
            onAction = { allowed, isSkipped, _ ->
                if (isSkipped) {
                    safeDismiss()
                } else if (allowed) {
                    val remaining = getRequiredPermissionGuides()
                    if (remaining.isNotEmpty()) {
                        showPermissionGuideAt(remaining, 0)
                    } else {
                        initializeController(phoneAndSmsGranted = true)
                    }
                }
            }
        )
        OpenSettingsBottomSheet.show(activity, newSheet)
    }

    /**
     * Get required permission guides for missing permissions.
     * Returns list of guides for permissions that are denied/not granted.
     */
    private fun getRequiredPermissionGuides(): List<PermissionGuideType> {
        // Needs the fragment attached, since requireContext() throws otherwise.
        val ctx = requireContext()
        val guides = mutableListOf<PermissionGuideType>()

        // Check phone state permission
        if (isPermissionMissing(ctx, android.Manifest.permission.READ_PHONE_STATE)) {
            // PHONE is checked before SMS, and that order fixes the order in which the guides are
            // shown.
            guides.add(PermissionGuideType.PHONE)
        }

        // Check SMS permission
        if (isPermissionMissing(ctx, android.Manifest.permission.SEND_SMS)) {
            guides.add(PermissionGuideType.SMS)
        }

        // An empty list means neither permission counts as missing.
        return guides
    }

    /**
     * Check if a specific permission is missing/denied
     */
    private fun isPermissionMissing(ctx: Context, permission: String): Boolean {
        // Both conditions must hold, so a permission is reported missing only when
        // SdkHelper.hasPermission is true and the runtime check is not PERMISSION_GRANTED.
        return SdkHelper.hasPermission(ctx, permission) &&
               ContextCompat.checkSelfPermission(ctx, permission) != PackageManager.PERMISSION_GRANTED
    }

    /**
     * Has three outcomes. A permission-only sheet with permissions granted reports success and
     * either dismisses or stays. A SIM sheet with permissions missing builds a controller
     * configured for a permission page. Every other case builds a controller from the plain
     * config. prefsUtil and uiBinder are set in onCreateView, so reaching the controller build
     * before that throws UninitializedPropertyAccessException.
     */
    internal fun initializeController(phoneAndSmsGranted: Boolean = true) {
        if (controllerInitialized) {
            return
        }
        // Example: permission = true and simLayout = false with everything granted. No controller
        // is built; the caller only receives getAction(true, false, 0).
        if (phoneAndSmsGranted && permission && !simLayout) {
            // Permission-only sheet with all permissions granted: report success to the caller.
            if (!retainAfterPermissionGranted) {
                onAction?.getAction(true, false, 0)
                safeDismiss()
                controllerInitialized = true
                return
            } else {
                // retainAfterPermissionGranted: keep the sheet and report on the UI thread
                activity.runOnUiThread {
                    // This branch leaves controllerInitialized false, so the sheet stays open and
                    // a later call reaches this branch again.
                    onAction?.getAction(true, false, 0)
                }
                return
            }
        }
        // Set before the controller is built, so a re-entrant call during its onCreate returns
        // early.
        controllerInitialized = true
        // Permissions missing on the SIM-selection path: show the guide for the first missing permission.
        val configForController = if (!phoneAndSmsGranted && simLayout) {
            // Swaps the SIM page for a permission page that shows the first missing guide. It
            // falls back to SMS when the recomputed list is empty.
            val missingSmsGuide = getRequiredPermissionGuides().firstOrNull() ?: PermissionGuideType.SMS
            buildConfig().copy(
                simLayout = false,
                permission = true,
                permissionGuideType = missingSmsGuide
            )
        } else {
            buildConfig()
        }
        controller = CustomBottomSheetController(
            activity = activity,
            prefsUtil = prefsUtil,
            config = configForController,
            uiContract = uiBinder,
            onAction = onAction,
            viewModelStoreOwner = this,
            biometricAuthTimeOut = BiometricAuthTimeOut,
            dismissCallback = { safeDismiss() }
        )
        // The controller starts only after its construction, and the ready signal is attempted
        // only after the controller has started.
        controller?.onCreate()
        notifyReadyIfNeeded()
    }

    /**
     * Returns without setting the flag when there is no callback or the fragment is not added, so
     * a later call, such as the one in onResume, can still deliver it.
     */
    private fun notifyReadyIfNeeded() {
        if (readyNotified) return
        if (onReady == null || !isAdded) return
        readyNotified = true
        val cb = onReady
        onReady = null
        (cb?.let { onReady ->
            Runnable {
                onReady()
            }
        })?.let { safeRunnable ->
            val view = view
            if (view != null) {
                // Posting to the view runs the callback after the current message, once the view
                // is in place. Without a view, it falls back to the activity's UI thread.
                view.post(safeRunnable)
            } else {
                activity.runOnUiThread(safeRunnable)
            }
        }
    }

    /**
     * Enabled from creation. It is registered in onCreate with this fragment as lifecycle owner,
     * so it intercepts back presses only while the fragment is started.
     */
    private val backPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            this@CustomBottomSheet.onOsBackPressed()
        }
    }

    /**
     * The UI binder gets first refusal. Otherwise the callback turns itself off, re-dispatches the
     * press so the next handler or the activity default acts, and then turns back on. Without
     * disabling it first, the dispatch would come straight back here.
     */
    private fun onOsBackPressed() {
        if (::uiBinder.isInitialized && uiBinder.onBackPressed()) {
            // Handled by the UI binder
            return
        }
        backPressedCallback.isEnabled = false
        activity.onBackPressedDispatcher.onBackPressed()
        backPressedCallback.isEnabled = true
    }

    /**
     * Safely dismiss the bottom sheet.
     * Removes this fragment through parentFragmentManager, allowing state loss
     * when the state is already saved.
     */
    private fun safeDismiss() {
        // A no-op when the fragment is not added or the activity is finishing. The window chrome
        // is restored before the fragment is removed.
        if (!isAdded || activity.isFinishing) return
        WindowChromeHelper.restoreChrome(activity)
        commitFragmentTransaction(parentFragmentManager) {
            remove(this@CustomBottomSheet)
        }
    }

    /**
     * Continue registration flow after biometric — switch to SIM selection page.
     * Called when biometric completes in deferSimBindingForBiometric mode.
     *
     * @param onBottomSheetReady Callback invoked when bottom sheet is ready and visible
     */
    fun continueRegistrationFlow(regTimeOut: Long = 0, deferSimBindingForBiometric: Boolean = false, onBottomSheetReady: (() -> Unit)? = null) {
        // Forces the SIM selection path with no permission page. The fields must be set before
        // initializeController, because buildConfig reads them.
        this.simLayout = true
        this.permission = false  // Skip the permissions page
        this.regTimeOut = regTimeOut
        this.deferSimBindingForBiometric = deferSimBindingForBiometric
        this.onReady = onBottomSheetReady
        this.readyNotified = false

        // Clean up existing controller/handlers before switching modes
        controller?.onDismiss()
        controllerInitialized = false

        // Re-initialize the controller with the new config
        initializeController(phoneAndSmsGranted = true)
        // Usually a no-op, because initializeController has already tried to notify. It still
        // covers an early return there, for example when the fragment is not added.
        notifyReadyIfNeeded()
    }

    /**
     * Start SIM binding after biometric completes in deferSimBindingForBiometric mode.
     *
     * @param regTimeOut Registration timeout
     */
    fun startSimBindingAfterBiometric(regTimeOut: Long) {
        // A no-op when no controller exists yet.
        controller?.startSimBindingAfterBiometric(regTimeOut)
    }

    /**
     * A subclass overriding this must supply every id that createUiBinder looks up, or creating
     * the view throws.
     */
    open fun getLayoutResId(): Int = R.layout.tridentity_simbinding_bottomsheet

    // Finds a required child view or throws the view binding's missing-view error.
    private fun <T : View> View.childView(id: Int): T {
        // Lookups search below the given view, so the same id inside different included layouts
        // resolves to the right child.
        return ViewBindings.findChildViewById<T>(this, id)
            ?: throw NullPointerException("Missing required view with ID: " + resources.getResourceName(id))
    }

    /**
     * Builds the binding graph by hand. Lookups whose result is dropped still throw when their
     * view is absent, so they enforce the layout's shape. Root casts such as view as LinearLayout
     * throw ClassCastException if the layout uses another type.
     */
    open fun createUiBinder(view: View, activity: AppCompatActivity): CustomBottomSheetUiContract {
        val badgeFingerprint: FrameLayout = view.childView(R.id.badge_fingerprint)
        val badgeSms: FrameLayout = view.childView(R.id.badge_sms)
        val bottomConstraint: LinearLayout = view.childView(R.id.bottomConstraint)
        val bottomLayout = BottomButtonsBinding.bind(view.childView<View>(R.id.bottomLayout))
        val buttonRegister: AppCompatButton = view.childView(R.id.buttonRegister)
        val cardSimLayout: LinearLayout = view.childView(R.id.cardSimLayout)
        val constraintMainContent: FrameLayout = view.childView(R.id.constraint_main_content)
        val contentBelowStepper: LinearLayout = view.childView(R.id.content_below_stepper)

        // The fingerprint step views are searched only inside this sub-view, so its
        // imageView_fingerprint is not confused with the one in the result layout.
        val fingerprintSetupView: View = view.childView(R.id.fingerprintSetup)
        val fingerprintImage: ImageView = fingerprintSetupView.childView(R.id.imageView_fingerprint)
        val fingerprintProgressBar: ProgressBar = fingerprintSetupView.childView(R.id.progressBar)
        fingerprintSetupView.childView<FrameLayout>(R.id.progress_container)
        val fingerprintSubtitle: TextView = fingerprintSetupView.childView(R.id.textView_subtitle)
        val fingerprintTitle: TextView = fingerprintSetupView.childView(R.id.textView_title)
        val fingerprintSetup = ProgressBinding(
            fingerprintSetupView as ConstraintLayout,
            fingerprintImage,
            fingerprintProgressBar,
            fingerprintSubtitle,
            fingerprintTitle
        )

        // Children of the result layout are looked up under resultView, so ids such as
        // textView_title and textView_subtitle resolve inside it rather than elsewhere in the
        // sheet.
        val resultView: View = view.childView(R.id.fingerprintSetupResultLayout)
        resultView.childView<View>(R.id.button_progress)
        resultView.childView<FrameLayout>(R.id.icon_container)
        val resultImage: ImageView = resultView.childView(R.id.imageView_fingerprint)
        val resultInnerCircle: FrameLayout = resultView.childView(R.id.inner_circle)
        val resultLayoutButton: ConstraintLayout = resultView.childView(R.id.layout_button)
        val resultPaymentSafe: ConstraintLayout = resultView.childView(R.id.layout_failure_payment_safe)
        val resultProgressBar: ProgressBar = resultView.childView(R.id.progress_bar_success)
        val resultBottomLayout = BottomButtonsBinding.bind(resultView.childView<View>(R.id.resultBottomLayout))
        val resultContentContainer: ConstraintLayout = resultView.childView(R.id.result_content_container)
        val resultFooter: LinearLayout = resultView.childView(R.id.result_footer)
        val statusBadgeContainer: ImageView = resultView.childView(R.id.status_badge_container)
        val resultRoot = resultView as ConstraintLayout
        val successTaking: FrameLayout = resultView.childView(R.id.successTaking)
        val successTakingText: TextView = resultView.childView(R.id.successTakingText)
        resultView.childView<TextView>(R.id.textView_button)
        val failureErrorBadge: TextView = resultView.childView(R.id.textView_failure_error_badge)
        resultView.childView<TextView>(R.id.textView_failure_payment_safe_message)
        resultView.childView<TextView>(R.id.textView_failure_payment_safe_title)
        val resultSubtitle: TextView = resultView.childView(R.id.textView_subtitle)
        val resultTitle: TextView = resultView.childView(R.id.textView_title)
        val resultStatusBar: View = resultView.childView(R.id.view_status_bar)
        // Arguments are positional, so their order must match the LoadingScreenBinding
        // constructor's parameter order.
        val fingerprintSetupResult = LoadingScreenBinding(
            resultRoot,
            resultImage,
            resultInnerCircle,
            resultLayoutButton,
            resultPaymentSafe,
            resultProgressBar,
            resultBottomLayout,
            resultContentContainer,
            resultFooter,
            statusBadgeContainer,
            successTaking,
            successTakingText,
            failureErrorBadge,
            resultSubtitle,
            resultTitle,
            resultStatusBar
        )

        val gridViewSimLayout: GridView = view.childView(R.id.gridrViewSimLayout)
        view.childView<Barrier>(R.id.header_barrier)
        val stepFingerprintCheck: AppCompatImageView = view.childView(R.id.imageView_step_fingerprint_check)
        val stepSmsCheck: AppCompatImageView = view.childView(R.id.imageView_step_sms_check)

        // The bank header is an included layout whose root must be a ConstraintLayout.
        val bankHeaderView: View = view.childView(R.id.layout_bank_header)
        val bankHeaderRoot = bankHeaderView as ConstraintLayout
        val ivHeaderBack: ImageView = bankHeaderView.childView(R.id.ivHeaderBack)
        val ivHeaderBankLogo: ImageView = bankHeaderView.childView(R.id.ivHeaderBankLogo)
        val ivHeaderNetworkLogo: ImageView = bankHeaderView.childView(R.id.ivHeaderNetworkLogo)
        val tvHeaderBankName: TextView = bankHeaderView.childView(R.id.tvHeaderBankName)
        val bankHeader = BankHeaderBinding(
            bankHeaderRoot,
            ivHeaderBack,
            ivHeaderBankLogo,
            ivHeaderNetworkLogo,
            tvHeaderBankName
        )

        val paymentNudgeView: View = view.childView(R.id.layout_payment_nudge)
        val merchantLogo: ImageView = paymentNudgeView.childView(R.id.imageView_merchant_logo)
        val paymentNudgeRoot = paymentNudgeView as ConstraintLayout
        paymentNudgeView.childView<Barrier>(R.id.payment_nudge_start_barrier)
        val paymentNudgeProgress: ProgressBar = paymentNudgeView.childView(R.id.progress_payment_nudge)
        val paymentNudgeText: TextView = paymentNudgeView.childView(R.id.textView_payment_nudge)
        val paymentNudgeAmount: TextView = paymentNudgeView.childView(R.id.textView_payment_nudge_amount)
        val layoutPaymentNudge = FooterBinding(
            paymentNudgeRoot,
            merchantLogo,
            paymentNudgeRoot,
            paymentNudgeProgress,
            paymentNudgeText,
            paymentNudgeAmount
        )

        val simBottomActions: LinearLayout = view.childView(R.id.layout_sim_bottom_actions)
        val simSelectionHeader: LinearLayout = view.childView(R.id.layout_sim_selection_header)
        view.childView<ConstraintLayout>(R.id.layout_stepper)

        // The processing and success sub-views share ids such as progressBar, so each one is
        // searched only within its own root.
        val processingView: View = view.childView(R.id.processingConstraint)
        processingView.childView<ImageView>(R.id.imageView_sms_icon)
        val processingProgressBar: ProgressBar = processingView.childView(R.id.progressBar)
        processingView.childView<FrameLayout>(R.id.progress_container)
        val verifySubtitle: TextView = processingView.childView(R.id.textView_verify_subtitle)
        val verifyTitle: TextView = processingView.childView(R.id.textView_verify_title)
        val processingConstraint = ListItemBinding(
            processingView as ConstraintLayout,
            processingProgressBar,
            verifySubtitle,
            verifyTitle
        )

        val successView: View = view.childView(R.id.processingSuccess)
        successView.childView<ImageView>(R.id.imageView_sms_icon)
        val successProgressBar: ProgressBar = successView.childView(R.id.progressBar)
        successView.childView<FrameLayout>(R.id.progress_container)
        successView.childView<TextView>(R.id.textView_success_subtitle)
        successView.childView<TextView>(R.id.textView_success_title)
        val processingSuccess = SpinnerBinding(successView as ConstraintLayout, successProgressBar)

        val progress: ProgressBar = view.childView(R.id.progress)
        val stepFingerprint: LinearLayout = view.childView(R.id.step_fingerprint)
        val stepSms: LinearLayout = view.childView(R.id.step_sms)
        val successFailurePermissionLayout: FrameLayout = view.childView(R.id.successFailurePermissionLayoutLin)
        val textViewDualsim: TextView = view.childView(R.id.textView_dualsim)
        val textViewDualsimIcon: ImageView = view.childView(R.id.textView_dualsim_icon)
        val maskedNumber: TextView = view.childView(R.id.textView_sim_selection_masked_number)
        val simSelectionTitle: TextView = view.childView(R.id.textView_sim_selection_title)
        val smsDisclaimer: TextView = view.childView(R.id.textView_sms_disclaimer)
        val textViewStepFingerprint: TextView = view.childView(R.id.textView_step_fingerprint)
        val textViewStepFingerprintNumber: TextView = view.childView(R.id.textView_step_fingerprint_number)
        val textViewStepSms: TextView = view.childView(R.id.textView_step_sms)
        val textViewStepSmsNumber: TextView = view.childView(R.id.textView_step_sms_number)
        val textViewSubtitle: TextView = view.childView(R.id.textView_subtitle)
        val textViewSubtitleBiometric: TextView = view.childView(R.id.textView_subtitle_biometric)
        val titleLayout: LinearLayout = view.childView(R.id.title_layout)
        val viewStepConnector: View = view.childView(R.id.view_step_connector)

        // Positional arguments; reordering the views or the constructor parameters would bind
        // views to the wrong fields without any compile error when the types match.
        val binding = MainScreenBinding(
            view as LinearLayout,
            badgeFingerprint,
            badgeSms,
            bottomConstraint,
            bottomLayout,
            buttonRegister,
            cardSimLayout,
            constraintMainContent,
            contentBelowStepper,
            fingerprintSetup,
            fingerprintSetupResult,
            gridViewSimLayout,
            stepFingerprintCheck,
            stepSmsCheck,
            bankHeader,
            layoutPaymentNudge,
            simBottomActions,
            simSelectionHeader,
            processingConstraint,
            processingSuccess,
            progress,
            stepFingerprint,
            stepSms,
            successFailurePermissionLayout,
            textViewDualsim,
            textViewDualsimIcon,
            maskedNumber,
            simSelectionTitle,
            smsDisclaimer,
            textViewStepFingerprint,
            textViewStepFingerprintNumber,
            textViewStepSms,
            textViewStepSmsNumber,
            textViewSubtitle,
            textViewSubtitleBiometric,
            titleLayout,
            viewStepConnector
        )
        return SimbindingBottomSheetUiBinder(binding, activity)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created in onCreate so it exists before onCreateView uses it to request permissions.
        permissionRequester = PermissionRequester(this)
        // Tied to this fragment's lifecycle, so the callback is removed automatically when the
        // fragment is destroyed.
        activity.onBackPressedDispatcher.addCallback(this, backPressedCallback)
    }

    override fun onStart() {
        super.onStart()

        // Applied on every start. onDestroyView clears FLAG_SECURE again when blockSSandSM is set.
        SdkHelper.applyScreenshotBlock(activity.window)

        // The view can be null here, in which case the other chrome is left unchanged.
        view?.let { WindowChromeHelper.hideOthersForOverlay(it, activity) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Not attached to the container; the layout params are then set so the sheet fills its
        // parent.
        val v = inflater.inflate(getLayoutResId(), container, /* attachToRoot = */ false)
        v.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // prefsUtil and uiBinder must be ready before initializeController, which can run from the
        // permission callback below.
        prefsUtil = PrefsUtil(activity)
        uiBinder = createUiBinder(v, activity)
        uiBinder.initialize()
        // A feature config with no dynamic-code value stores false.
        prefsUtil.setDynamicCodeEnabled(SdkDefaults.featureConfig.enableDynamicCode == true)
        // Scoped to this fragment and used only by onResume to report status.
        mRegisterViewModel = ViewModelProvider(this, ViewModelFactory(requireActivity()))[RegisterViewModel::class.java]

        // Request phone + SMS permissions before starting the controller when the sheet needs them.
        if (shouldRequestPhoneAndSmsPermissions()) {
            // True only for a permission-only sheet that is not retained, which is the case in
            // which initializeController reports success and dismisses at once.
            val immediateIfAlreadyGranted = permission && !simLayout && !retainAfterPermissionGranted
            permissionRequester.requestPermissions(
                listOf(
                    android.Manifest.permission.READ_PHONE_STATE,
                    android.Manifest.permission.SEND_SMS
                ),
                immediateIfAlreadyGranted
            ) { granted ->
                if (granted) {
                    initializeController(phoneAndSmsGranted = true)
                } else {
                    showPermissionDeniedOpenSettingsSheet()
                }
            }
        } else {
            // Example: simLayout = false and permission = false. No permission request is made,
            // and the controller is built from the plain config.
            initializeController()
        }

        return v
    }

    /**
     * Public entry point to the same guarded removal used internally.
     */
    fun dismiss() = safeDismiss()

    /**
     * Programmatically show failure screen.
     */
    fun showFailureScreen(title: String, message: String) {
        // Reads _activity rather than the getter, so it returns silently instead of throwing when
        // no activity was passed in.
        val act = _activity ?: return
        act.runOnUiThread {
            if (isAdded) {
                controller?.showFailureWithMessage(title, message)
            }
        }
    }

    /* Delegate callbacks to controller */

    override fun showUI(simCard: ArrayList<SIMCard>) {
        // These SDK callbacks are forwarded to the controller and are ignored until it exists.
        controller?.showUI(simCard)
    }

    override fun smsStatus() {
        controller?.smsStatus()
    }

    override fun takeAction(deviceStatus: DeviceStatus) {
        controller?.takeAction(deviceStatus)
    }

    override fun dismissDialog() {
        controller?.dismissDialog()
    }

    override fun onDestroyView() {
        // Chrome and the secure flag are restored, and the controller is shut down, before the
        // view goes away.
        WindowChromeHelper.restoreChrome(activity)
        val window = activity.window
        if (window != null && TridentitySDK.getInstance().configParams.blockSSandSM) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
        controller?.onDismiss()
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        // Overwritten on every pause, so onResume always measures from the latest pause.
        tsOnPause = System.currentTimeMillis()
    }

    override fun onResume() {
        super.onResume()
        // Retries a ready signal that was skipped because the fragment was not yet added.
        if (controllerInitialized) notifyReadyIfNeeded()
        val resumeTs = System.currentTimeMillis()
        val pauseTs = tsOnPause
        val config = TridentitySDK.getInstance().configParams
        // Whole seconds from integer division. Example: a pause at 10000 ms and a resume at 12500
        // ms gives 2, which is reported; 11999 ms gives 1, which is not.
        val tsTimeDiff = if (pauseTs == 0L) 0L else (resumeTs - pauseTs) / 1000

        if (config.appToggling && tsTimeDiff >= 2) {
            val status = "registration_eval_fail"
            val msg = "App Toggling"
            // Progress is flagged first, then the status update goes out with a handler bound to
            // the same view model.
            mRegisterViewModel.progressLiveData.postValue(true)
            HeadlessTridentitySDK.getInstance().updateStatus(status, msg, UpdateRegStatusHandler(mRegisterViewModel))
        }
    }
}
