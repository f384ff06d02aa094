/*
 * Shows a non-cancelable prompt that asks the user to enable notifications or device biometrics,
 * or to accept terms, and then routes the user's choice. `newInstance` passes title, subtitle and
 * action both to the secondary constructor and into the arguments bundle, and `onCreate` reads
 * them back from the bundle so they survive recreation. The view model is not in the bundle, so it
 * is fetched again from the activity scope. `onViewCreated` picks the button labels and visibility
 * from the title and action, then `setupClickListeners` wires Skip to consent requests through
 * `HeadlessTridentitySDK` and the main button to system settings. Failures are reported as JSON
 * `CallbackResponse` strings through `registrationStatusCallback`.
 */
package com.elvevio.tridentity.sdk.ui.dialogs

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import com.google.gson.Gson
import com.elvevio.tridentity.sdk.ConsentCallbackHandler
import com.elvevio.tridentity.sdk.ConsentEligibilityCallback
import com.elvevio.tridentity.sdk.R
import com.elvevio.tridentity.sdk.RegisteredUserActivity
import com.elvevio.tridentity.sdk.SdkViewModel
import com.elvevio.tridentity.sdk.TridentitySDK
import com.elvevio.tridentity.sdk.databinding.RegisterDialogBinding
import com.elvevio.tridentity.sdk.di.ViewModelFactory
import com.elvevio.tridentity.sdk.utils.BiometricUtil
import com.elvevio.tridentity.sdk.utils.blockScreenshots
import com.elvevio.tridentity_headless.HeadlessTridentitySDK
import com.elvevio.tridentity_headless.model.CallbackResponse
import com.elvevio.tridentity_headless.util.IPreferenceHelper
import com.elvevio.tridentity_headless.util.PrefsUtil

/**
 * The no-argument constructor lets the framework recreate the fragment; the secondary constructor
 * only fills fields for a fresh instance.
 */
class ConsentDialog() : DialogFragment() {
    var title: String = ""
    var subtitle: String = ""
    var content: String = ""
    var model: SdkViewModel?=null
    /**
     * Null unless it is set by the constructor or the arguments. The listeners compare it against
     * 0, 1, 2 and 3; any other value, null included, matches none of those checks.
     */
    var action:Int?=null
    private lateinit var preferenceHelper: IPreferenceHelper

    constructor(title:String,subtitle:String,content:String,model: SdkViewModel?,action:Int?) : this() {
        this.title= title
        this.subtitle=subtitle
        this.content=content
        this.model=model
        this.action = action
    }
    private lateinit var binding: RegisterDialogBinding
    lateinit var fm:FragmentManager
    companion object {
        const val TAG = "ConsentDialog"
        private const val KEY_TITLE="KEY_TITLE"
        private const val KEY_SUBTITLE="KEY_SUBTITLE"
        private const val KEY_ACTION="KEY_ACTION"
        /**
         * `content` is always empty here and is not written to the bundle, so after recreation it
         * keeps its default empty value.
         */
        fun newInstance(
            title: String, subTitle: String,mViewModel:SdkViewModel?,action:Int
        ):ConsentDialog {
            val args = Bundle()
            args.putString(KEY_TITLE, title)
            args.putString(KEY_SUBTITLE, subTitle)
            args.putInt(KEY_ACTION, action)
            val fragment = ConsentDialog(title, subTitle,"",mViewModel,action)
            fragment.arguments = args
            return fragment
        }
    }
    /**
     * A bundle value replaces the field, and a missing key leaves the field's current value in
     * place.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            title = it.getString(KEY_TITLE, title)
            subtitle = it.getString(KEY_SUBTITLE, subtitle)
            if (it.containsKey(KEY_ACTION)) action = it.getInt(KEY_ACTION)
        }
        // A recreated fragment loses the constructor's model, so the activity-scoped instance is
        // used. On a first creation with a null model it stays null, and the `model?.let` blocks
        // in the listeners then do nothing.
        if (model == null && savedInstanceState != null) {
            model = ViewModelProvider(requireActivity(), ViewModelFactory(requireContext()))[SdkViewModel::class.java]
        }
    }
    /**
     * Makes the window background transparent so the layout's own background is what shows. The
     * window fills the width and wraps its content in height.
     */
    override fun onStart() {
        super.onStart()
        dialog?.window?.setBackgroundDrawable(
            ColorDrawable(
                Color.TRANSPARENT
            )
        )
        dialog?.window?.setLayout(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated with no parent, so the root's XML layout params are not applied; the size comes
        // from `onStart` instead.
        val rootView: View = layoutInflater.inflate(R.layout.register_dialog_layout, null, false)
        binding = RegisterDialogBinding.bind(rootView)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Back press and outside touches do not close the dialog; only the two buttons do.
        isCancelable=false
        preferenceHelper = PrefsUtil(requireActivity())
       // Kept so that Skip can show a follow-up dialog after this one is dismissed. The cast
       // requires the host to be a `FragmentActivity`.
       fm=(activity as FragmentActivity).supportFragmentManager
        dialog?.window?.apply {
            blockScreenshots()
        }
        binding.buttonRegister.text=getString(R.string.open_settings)
        binding.buttonCancel.text=getString(R.string.elvevio_label_skip)
        // Terms mode is chosen by exact match on the localized title and leaves a single OK
        // button.
        if(title==getString(R.string.elvevio_label_terms_and_conditions)){
            binding.buttonCancel.visibility=View.GONE
            binding.imageView5.visibility=View.GONE
            binding.buttonRegister.text=getString(R.string.elvevio_label_ok)
        }
        // INVISIBLE hides Skip but keeps its space in the layout, unlike the GONE used in terms
        // mode.
        if(action==1)
        {
            binding.buttonCancel.visibility=View.INVISIBLE
        }
        binding.buttonCancel.setTextColor(ContextCompat.getColor(requireContext(), R.color.grey_dark_bg_color))
        binding.textView.text=title
        binding.textView3.text=subtitle
        setupClickListeners()
    }

    private fun setupClickListeners() {
        var className: Class<*> = RegisteredUserActivity::class.java
        // A single response object is shared by both listeners; each path sets its code and
        // message again before serializing it.
        val errorRes= CallbackResponse()

        // Read once when the listeners are set up. If there is no activity, this is null, and
        // `consent==true` fails, so the plain activity launch is used.
        val consent=activity?.resources?.getBoolean(R.bool.enable_consent_for_txn)
        binding.buttonCancel.setOnClickListener {
            if (action == 2) {
                dismiss()
            } else {
                // For a registered user whose preferences enable biometrics but no fingerprint is
                // available, a new dialog with action 3 is shown and nothing else runs.
                if (preferenceHelper.isRegistered) {
                    dismiss()
                    context?.let { ctx ->
                        if (!BiometricUtil.isFingerprintAvailable(ctx)) {
                            if (preferenceHelper.biometricEnabled()) {
                                newInstance(
                                    "Consent Required",
                                    "Please enable Device Biometrics (Fingerprint) to authenticate",
                                    model,
                                    3
                                ).show(fm, TAG)
                                return@setOnClickListener
                            }

                        }
                    }
                    // Action 3 or 0 either checks eligibility, with the loading flag set, or opens
                    // `RegisteredUserActivity`, depending on the resource flag. Other actions just
                    // dismiss.
                    if (action == 3 || action == 0) {
                        if(consent==true) {
                            context?.let { ctx ->
                                model?.let { viewModel ->
                                    viewModel.loading.postValue(true)
                                    HeadlessTridentitySDK.getInstance()
                                        .consentEligibility(ConsentEligibilityCallback(viewModel))
                                }
                            }
                        }else{
                            startActivity(Intent(activity,className))
                        }
                    }
                } else {

                    dismiss()
                    // Action 3 requests consent straight away and skips the biometric check. A
                    // dialog opened by the biometric prompt therefore does not open itself again.
                    if(action==3){
                        context?.let { ctx ->
                            model?.let { viewModel ->
                                viewModel.loading.postValue(true)
                                HeadlessTridentitySDK.getInstance()
                                    .getConsent(ctx, ConsentCallbackHandler(viewModel,ctx))
                            }
                        }
                    }else {
                        // Showing the biometric prompt skips the consent request but still reports the error below
                        run consentRequest@{
                            context?.let { ctx ->
                                if (!BiometricUtil.isFingerprintAvailable(ctx)) {
                                    if (preferenceHelper.biometricEnabled()) {
                                        newInstance(
                                            "Consent Required",
                                            "Please enable Device Biometrics (Fingerprint) to authenticate",
                                            model,
                                            3
                                        ).show(fm, TAG)
                                        return@consentRequest
                                    }

                                }
                            }
                            // Reached only when a fingerprint is available, or when biometrics are
                            // disabled in preferences.
                            context?.let { ctx ->
                                model?.let { viewModel ->
                                    viewModel.loading.postValue(true)
                                    HeadlessTridentitySDK.getInstance()
                                        .getConsent(ctx, ConsentCallbackHandler(viewModel,ctx))
                                }
                            }
                        }
                    }
                    // Runs on every unregistered Skip, including action 3, immediately after the
                    // consent request is started.
                    errorRes.code="401"
                    errorRes.message="User denied permissions. Please try again"
                    TridentitySDK.getInstance().registrationStatusCallback?.onError(
                        Gson().toJson(errorRes).toString())
                }
            }
            }

        // Every path dismisses first. Which settings screen opens is decided by substring checks
        // on the subtitle, and then on the title.
        binding.buttonRegister.setOnClickListener {
            dismiss()
            // This matches the subtitle used by the biometric prompts above. On API 30 and higher
            // the biometric enrollment screen opens; on older versions the general security
            // settings open.
            if(subtitle.contains("Biometrics")) {
                val enrollAction = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Settings.ACTION_BIOMETRIC_ENROLL else Settings.ACTION_SECURITY_SETTINGS
                startActivity(Intent(enrollAction))
                errorRes.code = "401"
                errorRes.message = "Please enable Biometric. Please try again"
                TridentitySDK.getInstance().registrationStatusCallback?.onError(
                    Gson().toJson(errorRes).toString())
            }  else if(title.contains("Terms")){
                // `dismiss` was already called above, so the terms path only closes the dialog and
                // reports nothing.
                dismiss()
            } else{
                // The notification settings screen for this app is chosen through the package
                // extra, and it starts in a new task.
                val intent = Intent()
                intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS

                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity?.packageName)

                startActivity(intent)
                // The error is reported right after the settings screen is launched, without
                // waiting to see whether the user enables anything.
                errorRes.code = "401"
                errorRes.message="Please enable Notification. Please try again"
                TridentitySDK.getInstance().registrationStatusCallback?.onError(
                    Gson().toJson(errorRes).toString())
            }
        }
    }
}
