/*
 * Shows a bottom sheet that the user cannot cancel. It sends the user to one system settings
 * screen: the app's permission page, fingerprint enrollment, or date and time. It reports through
 * onAction once the needed condition holds on return. The companion builds and shows the sheet.
 * onCreate registers one result launcher per settings screen, onCreateView binds the layout view
 * by view, and onViewCreated passes the binding, a BottomSheetConfig built from the public fields
 * and the open-settings lambdas to a CustomBottomSheetController. When a settings screen returns,
 * its handler rechecks the condition and either dismisses with success or leaves the sheet open; a
 * failed launch reports an SDK error and a failure action instead.
 */
package com.elvevio.tridentity.sdk.ui.dialogs

import android.Manifest
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.content.Intent
import android.content.pm.PackageManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ContextThemeWrapper
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.viewbinding.ViewBindings
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.elvevio.tridentity.sdk.R
import com.elvevio.tridentity.sdk.TridentitySDK
import com.elvevio.tridentity.sdk.databinding.BottomButtonsBinding
import com.elvevio.tridentity.sdk.databinding.ScreenDialogBinding
import com.elvevio.tridentity.sdk.databinding.StepItemBinding
import com.elvevio.tridentity.sdk.ui.dialogs.custombottomsheet.BottomSheetConfig
import com.elvevio.tridentity.sdk.ui.dialogs.custombottomsheet.ConditionBottomSheetUiBinder
import com.elvevio.tridentity.sdk.ui.dialogs.custombottomsheet.CustomBottomSheetController
import com.elvevio.tridentity.sdk.ui.dialogs.custombottomsheet.PermissionGuideType
import com.elvevio.tridentity.sdk.utils.BiometricUtil
import com.elvevio.tridentity.sdk.utils.SdkHelper
import com.elvevio.tridentity_headless.util.CODE_391
import com.elvevio.tridentity_headless.util.PrefsUtil

/**
 * The options live in plain mutable fields rather than fragment arguments, so they must be
 * assigned before onViewCreated runs, which is when they are copied into the controller's config.
 */
class OpenSettingsBottomSheet : BottomSheetDialogFragment() {

    companion object {
        private const val TAG = "OpenSettingsBottomSheet"
        /**
         * Lets callers write OpenSettingsBottomSheet(activity, ...) like a constructor; it only
         * creates the instance and copies options into its fields, so the caller still has to pass
         * the result to show.
         */
        operator fun invoke(
            activity: AppCompatActivity,
            title: String? = "",
            subtitle: String? = "",
            simLayout:Boolean=false,
            success: Boolean = false,
            permission: Boolean = false,
            biometric: Boolean = false,
            autoTimeEnabled: Boolean = false,
            regTimeOut: Long = 0L,
            txnTimeOut: Long = 0L,
            deferSimBindingForBiometric: Boolean = false,
            retainAfterPermissionGranted: Boolean = false,
            useMandatoryPermissionSkipError: Boolean = false,
            dismissOnlyOnSkip: Boolean = false,
            permissionGuideType: PermissionGuideType = PermissionGuideType.SMS,
            onAction: CustomBottomSheet.OnAction? = null
        ): OpenSettingsBottomSheet {
            val sheet = OpenSettingsBottomSheet()
            sheet.title = title
            sheet.subtitle = subtitle

            sheet.permission = permission
            sheet.biometric = biometric
            sheet.autoTimeEnabled = autoTimeEnabled
            sheet.regTimeOut = regTimeOut
            sheet.txnTimeOut = txnTimeOut
            sheet.retainAfterPermissionGranted = retainAfterPermissionGranted
            sheet.useMandatoryPermissionSkipError = useMandatoryPermissionSkipError
            sheet.dismissOnlyOnSkip = dismissOnlyOnSkip
            sheet.permissionGuideType = permissionGuideType
            sheet.onAction = onAction
            return sheet
        }

        /**
         * Adds the sheet to the activity's support fragment manager under a fixed tag; the sheet
         * appears asynchronously once the fragment transaction runs.
         */
        fun show(activity: FragmentActivity, sheet: OpenSettingsBottomSheet) {
            sheet.show(activity.supportFragmentManager, "OpenSettingsBottomSheet")
        }
    }

    var title: String? = ""
    var subtitle: String? = ""

    var permission: Boolean = false
    var biometric: Boolean = false
    var autoTimeEnabled: Boolean = false
    var regTimeOut: Long = 0L
    var txnTimeOut: Long = 0L
    var retainAfterPermissionGranted: Boolean = false
    var useMandatoryPermissionSkipError: Boolean = false
    var dismissOnlyOnSkip: Boolean = false
    var permissionGuideType: PermissionGuideType = PermissionGuideType.SMS

    /**
     * Receives (true, false, 0) when the required setting or permission is in place after
     * returning from settings, and (false, true, 0) when no settings screen could be launched.
     */
    var onAction: CustomBottomSheet.OnAction? = null

    /**
     * Non-null only between onCreateView and onDestroyView; reading binding outside that window
     * throws a NullPointerException.
     */
    private var _binding: ScreenDialogBinding? = null
    private val binding get() = _binding!!
    /**
     * Created in onViewCreated and released in onDestroyView, so it never outlives the view
     * hierarchy it drives through its adapter.
     */
    private var controller: CustomBottomSheetController? = null
    /**
     * These launchers must be registered in onCreate, because the Activity Result API rejects
     * registration once the fragment has started; they are lateinit for that reason.
     */
    private lateinit var appSettingsLauncher: androidx.activity.result.ActivityResultLauncher<Intent>
    private lateinit var biometricEnrollmentLauncher: androidx.activity.result.ActivityResultLauncher<Intent>
    private lateinit var autoTimeSettingsLauncher: androidx.activity.result.ActivityResultLauncher<Intent>

    /**
     * Tries the enrollment screen first, then the general security settings, and only when both
     * launches throw does it give up with an error and a failure action.
     */
    private fun openBiometricEnrollmentSettings() {
        try {
            biometricEnrollmentLauncher.launch(buildBiometricEnrollmentIntent())
        } catch (_: Exception) {
            try {
                biometricEnrollmentLauncher.launch(
                    Intent(Settings.ACTION_SECURITY_SETTINGS)
                )
            } catch (_: Exception) {
                // The registration callback may be unset, hence the safe call; after it, the sheet
                // dismisses and onAction receives the failure flags.
                TridentitySDK.getInstance().registrationStatusCallback?.onError(
                    CODE_391.toInt(), "Required permissions not granted. Please allow access in settings and try again."
                )
                dismiss()
                onAction?.getAction(false, true, 0L)
            }
        }
    }
    /**
     * On API 28 and above the fingerprint enrollment action exists; older releases fall back to
     * the security settings screen, where fingerprints are managed.
     */
    private fun buildBiometricEnrollmentIntent(): Intent {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Intent(Settings.ACTION_FINGERPRINT_ENROLL)
            } else {
                Intent(Settings.ACTION_SECURITY_SETTINGS)
            }
        } catch (_: Exception) {
            Intent(Settings.ACTION_SECURITY_SETTINGS)
        }
    }

    /**
     * Runs when the enrollment screen returns, whatever its result code, so success is decided
     * only by whether a fingerprint is usable now.
     */
    private fun handleReturnFromBiometricSettings() {
        val activity = requireActivity() as AppCompatActivity
        if (BiometricUtil.isFingerprintAvailable(activity)) {
            dismiss()
            onAction?.getAction(true, false, 0L)
        }
        // else: user returned from settings without enrolling — the sheet stays open.
    }

    /**
     * Opens the system date and time screen, where the user can turn on network-provided time; a
     * launch failure ends the flow the same way as the other openers.
     */
    private fun openAutoTimeSettings() {
        try {
            autoTimeSettingsLauncher.launch(Intent(Settings.ACTION_DATE_SETTINGS))
        } catch (_: Exception) {
            TridentitySDK.getInstance().registrationStatusCallback?.onError(
                CODE_391.toInt(), "Required permissions not granted. Please allow access in settings and try again."
            )
            dismiss()
            onAction?.getAction(false, true, 0L)
        }
    }

    /**
     * AUTO_TIME is read with a default of 0, so a missing setting counts as disabled and keeps the
     * sheet open.
     */
    private fun handleReturnFromAutoTimeSettings() {
        val context = requireContext()
        val isAutoTimeEnabled = Settings.Global.getInt(
            context.contentResolver,
            Settings.Global.AUTO_TIME,
            0
        ) == 1
        if (isAutoTimeEnabled) {
            dismiss()
            onAction?.getAction(true, false, 0L)
        }
        // else: user returned without enabling — stay on screen, no callback, UI stays unchanged.
    }

    /**
     * A "package" URI with the app's own package name opens that app's details page, where its
     * runtime permissions can be toggled.
     */
    private fun openAppSettingsForPermissions() {
        try {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(
                Uri.fromParts("package", requireContext().packageName, null)
            )
            appSettingsLauncher.launch(intent)
        } catch (_: Exception) {
            TridentitySDK.getInstance().registrationStatusCallback?.onError(
                CODE_391.toInt(), "Required permissions not granted. Please allow access in settings and try again."
            )
            dismiss()
            onAction?.getAction(false, true, 0L)
        }
    }

    private fun handleReturnFromAppSettings() {
        // PHONE needs only the phone-state permission, while SMS needs both phone state and
        // SEND_SMS and also tells the SDK instance that permissions were granted, after onAction.
        // Other guide types never dismiss from here, so the sheet stays open.
        when (permissionGuideType) {
            PermissionGuideType.PHONE -> {
                if (isPhonePermissionGranted()) {
                    dismiss()
                    onAction?.getAction(true, false, 0L)
                }
            }
            PermissionGuideType.SMS -> {
                if (areRequiredPermissionsGranted()) {
                    dismiss()
                    onAction?.getAction(true, false, 0L)
                    TridentitySDK.getInstance().onPermissionGranted()
                }
            }
            else -> {}
        }
    }

    /**
     * The filter keeps only permissions for which SdkHelper.hasPermission returns true, and all()
     * on an empty list is true. If the check rejects READ_PHONE_STATE, nothing is left to test,
     * and this returns true without consulting the runtime grant.
     */
    private fun isPhonePermissionGranted(): Boolean {
        val context = requireContext()
        val permissions = listOf(Manifest.permission.READ_PHONE_STATE)
        val requiredPermissions = permissions.filter { permission ->
            SdkHelper.hasPermission(context, permission)
        }
        return requiredPermissions.all { permission ->
            ContextCompat.checkSelfPermission(context, permission) ==
                    PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Same filter-then-check shape as the phone variant; for example, if only SEND_SMS passes the
     * filter, only SEND_SMS must be granted for this to return true.
     */
    private fun areRequiredPermissionsGranted(): Boolean {
        val context = requireContext()
        val permissions = listOf(
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.SEND_SMS
        )
        val requiredPermissions = permissions.filter { permission ->
            SdkHelper.hasPermission(context, permission)
        }
        return requiredPermissions.all { permission ->
            ContextCompat.checkSelfPermission(context, permission) ==
                    PackageManager.PERMISSION_GRANTED
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stops the back button from dismissing the sheet; onStart also blocks outside touches, so
        // the sheet closes only through the controller's actions or the handlers above.
        isCancelable = false
        appSettingsLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
            // A result can arrive after the fragment has been removed; without this guard, the
            // handlers' requireContext or requireActivity calls would throw.
            if (!isAdded) return@registerForActivityResult
            handleReturnFromAppSettings()
        }
        biometricEnrollmentLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
            if (!isAdded) return@registerForActivityResult
            handleReturnFromBiometricSettings()
        }
        autoTimeSettingsLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
            if (!isAdded) return@registerForActivityResult
            handleReturnFromAutoTimeSettings()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Cloning the inflater with the SDK theme makes the sheet's views take SDK styling
        // regardless of the host activity's theme.
        val themedInflater = inflater.cloneInContext(
            ContextThemeWrapper(requireContext(), R.style.MySDKDefaultTheme)
        )
        val root = themedInflater.inflate(R.layout.tridentity_bottomsheet_open_settings, container, false)

        // Look up every required child; on the first missing one, its id is reported below.
        var missingId = R.id.bottomSheetScrim
        // The do/while(false) runs exactly once and works as a breakable block: any failed lookup
        // breaks out, skipping the return and reaching the throw with missingId still naming that
        // view.
        do {
            val bottomSheetScrim = ViewBindings.findChildViewById<View>(root, missingId) ?: break
            missingId = R.id.btnPrimaryAction
            val btnPrimaryAction = ViewBindings.findChildViewById<MaterialButton>(root, missingId) ?: break
            missingId = R.id.btnSecondaryAction
            val btnSecondaryAction = ViewBindings.findChildViewById<MaterialButton>(root, missingId) ?: break
            missingId = R.id.conditionIcon
            val conditionIcon = ViewBindings.findChildViewById<ImageView>(root, missingId) ?: break
            missingId = R.id.conditionInstruction
            val conditionInstruction = ViewBindings.findChildViewById<TextView>(root, missingId) ?: break
            missingId = R.id.conditionTitle
            val conditionTitle = ViewBindings.findChildViewById<TextView>(root, missingId) ?: break
            missingId = R.id.disclaimerContainer
            // Looked up only to confirm the view exists; the result is not kept, because the
            // binding has no slot for it.
            ViewBindings.findChildViewById<ConstraintLayout>(root, missingId) ?: break
            missingId = R.id.disclaimerIcon
            ViewBindings.findChildViewById<ImageView>(root, missingId) ?: break
            missingId = R.id.disclaimerText
            val disclaimerText = ViewBindings.findChildViewById<TextView>(root, missingId) ?: break
            missingId = R.id.guidedBottomLayout
            val guidedBottomLayout = ViewBindings.findChildViewById<View>(root, missingId) ?: break
            // Included layouts are wrapped in their own generated binding, which checks that
            // layout's children in turn.
            val guidedBottomBinding = BottomButtonsBinding.bind(guidedBottomLayout)
            missingId = R.id.guidedSetupContent
            ViewBindings.findChildViewById<ConstraintLayout>(root, missingId) ?: break
            missingId = R.id.guidedSetupScroll
            val guidedSetupScroll = ViewBindings.findChildViewById<ScrollView>(root, missingId) ?: break
            missingId = R.id.light_maroon_background
            ViewBindings.findChildViewById<LinearLayout>(root, missingId) ?: break
            missingId = R.id.step1
            val step1 = ViewBindings.findChildViewById<View>(root, missingId) ?: break
            val step1Binding = StepItemBinding.bind(step1)
            missingId = R.id.step2
            val step2 = ViewBindings.findChildViewById<View>(root, missingId) ?: break
            val step2Binding = StepItemBinding.bind(step2)
            missingId = R.id.step3
            val step3 = ViewBindings.findChildViewById<View>(root, missingId) ?: break
            val step3Binding = StepItemBinding.bind(step3)
            missingId = R.id.step4
            val step4 = ViewBindings.findChildViewById<View>(root, missingId) ?: break
            val step4Binding = StepItemBinding.bind(step4)
            missingId = R.id.stepsContainer
            ViewBindings.findChildViewById<ConstraintLayout>(root, missingId) ?: break

            // The root is cast to ConstraintLayout, so changing the layout's root type would fail
            // here with a ClassCastException rather than a missing-view error.
            _binding = ScreenDialogBinding(
                root as ConstraintLayout,
                bottomSheetScrim,
                btnPrimaryAction,
                btnSecondaryAction,
                conditionIcon,
                conditionInstruction,
                conditionTitle,
                disclaimerText,
                guidedBottomBinding,
                guidedSetupScroll,
                step1Binding,
                step2Binding,
                step3Binding,
                step4Binding
            )
            return binding.rootLayout
        } while (false)

        // getResourceName returns the full "package:type/entry" name, so the exception message
        // points to the exact missing id.
        val resourceName = root.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    /**
     * Supplies the dialog style used when the BottomSheetDialogFragment creates its dialog.
     */
    override fun getTheme(): Int {
        return R.style.OpenSettingsBottomSheetTheme
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = requireActivity() as AppCompatActivity

        // The divider is always hidden on this sheet, before the controller configures the rest of
        // the views.
        binding.divider.visibility = View.GONE

        val adapter = ConditionBottomSheetUiBinder(
            binding = binding,
            activity = activity
        )
        // success is always false here; every other flag comes from the fields that invoke copied
        // in.
        val config = BottomSheetConfig(
            title = title,
            subtitle = subtitle,
            success = false,
            permission = permission,
            biometric = biometric,
            autoTimeEnabled = autoTimeEnabled,
            regTimeOut = regTimeOut,
            txnTimeOut = txnTimeOut,
            retainAfterPermissionGranted = retainAfterPermissionGranted,
            useMandatoryPermissionSkipError = useMandatoryPermissionSkipError,
            dismissOnlyOnSkip = dismissOnlyOnSkip,
            permissionGuideType = permissionGuideType
        )
        val prefsUtil = PrefsUtil(activity)

        // The permission opener is always wired up, but the biometric and auto-time openers are
        // passed only when their flags are set, and null otherwise. The secondary action just
        // dismisses without calling onAction from this class.
        controller = CustomBottomSheetController(
            activity = activity,
            prefsUtil = prefsUtil,
            config = config,
            uiContract = adapter,
            onAction = onAction,
            viewModelStoreOwner = this,
            dismissCallback = { dismiss() },
            onOpenPermissionSettings = { openAppSettingsForPermissions() },
            onOpenBiometricSettings = if (biometric) {
                { openBiometricEnrollmentSettings() }
            } else {
                null
            },
            onOpenAutoTimeSettings = if (autoTimeEnabled) {
                { openAutoTimeSettings() }
            } else {
                null
            }
        )

        // The controller must be constructed before onCreate is called; this is its only start
        // call, matched by onDismiss in onDestroyView.
        controller!!.onCreate()
    }

    override fun onStart() {
        super.onStart()
        // If the dialog is not a BottomSheetDialog, or its sheet container is absent, sizing and
        // state are left at their defaults.
        val dialog = dialog as? BottomSheetDialog ?: return
        dialog.setCanceledOnTouchOutside(false)
        // design_bottom_sheet is the Material container that BottomSheetDialog wraps around this
        // fragment's view, and its behavior controls expansion.
        val bottomSheet = dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
            ?: return
        // Let the sheet wrap its content and open fully expanded.
        bottomSheet.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        val behavior = BottomSheetBehavior.from(bottomSheet)
        // Starting fully expanded with skipCollapsed means a downward drag goes from expanded to
        // hidden without stopping at a peek height.
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        behavior.skipCollapsed = true
    }

    override fun onDestroyView() {
        // The controller keeps the binding through its adapter, so it is released here together
        // with the binding, before the view hierarchy is torn down.
        controller?.onDismiss()   // ✅ cleanup controller
        controller = null

        _binding = null
        super.onDestroyView()
    }

}
