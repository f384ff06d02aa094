/*
 * Shows a consent dialog that must be accepted before registration goes on, or before a device
 * consent update is recorded. The consent texts come from a ConsentDetails object; when the
 * fragment is recreated, they come back as JSON from the saved state. onCreateView binds the
 * layout, and onViewCreated fills and styles the views and wires the checkbox and both buttons. A
 * local flag, set by the checkbox listener, is passed to buttonRegisterClickAction, which only
 * acts when it is 1. The action field picks the path: 0 opens registration, or the registered-user
 * screen for an already registered user, and any other value only records device consent.
 */
package com.elvevio.tridentity.sdk.ui.dialogs

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.method.ScrollingMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.viewbinding.ViewBindings

import com.google.gson.Gson
import com.elvevio.tridentity.sdk.BaseTridentSDK
import com.elvevio.tridentity.sdk.CustomLoaderActivity
import com.elvevio.tridentity.sdk.R
import com.elvevio.tridentity.sdk.RegisteredUserActivity
import com.elvevio.tridentity.sdk.RegistrationNavigator
import com.elvevio.tridentity.sdk.SdkConfigHolder
import com.elvevio.tridentity.sdk.TridentitySDK
import com.elvevio.tridentity.sdk.databinding.RegisterTncDialogBinding
import com.elvevio.tridentity.sdk.di.RegisterViewModelFactory
import com.elvevio.tridentity.sdk.theme.ThemeStyler
import com.elvevio.tridentity.sdk.ui.activity.register.RegisterActivity
import com.elvevio.tridentity.sdk.ui.activity.register.RegisterViewModel
import com.elvevio.tridentity.sdk.utils.ActivityProgressIndicator
import com.elvevio.tridentity.sdk.utils.ProgressIndicator
import com.elvevio.tridentity.sdk.utils.blockScreenshots
import com.elvevio.tridentity_headless.model.CallbackResponse
import com.elvevio.tridentity_headless.model.ConsentDetails
import com.elvevio.tridentity_headless.util.IPreferenceHelper
import com.elvevio.tridentity_headless.util.PrefsUtil

/**
 * Consent dialog for registration. Data and action are set by the two-argument constructor and
 * restored from the saved state when the dialog is recreated; while data is null, every text built
 * from it falls back to an empty string.
 */
class RegisterDialog() : DialogFragment() {
    /**
     * Stays null until the two-argument constructor sets it or onCreate restores it from the saved
     * state.
     */
    var data: ConsentDetails? = null
    /**
     * 0 selects the registration path in buttonRegisterClickAction; any other value only updates
     * device consent.
     */
    var action: Int = 0
    /**
     * Set in onCreateView and again in onViewCreated; isRegistered drives both the button labels
     * and which screen follows acceptance.
     */
    lateinit var prefsUtil: PrefsUtil

    lateinit var mViewModelRegistration: RegisterViewModel
    private lateinit var preferenceHelper: IPreferenceHelper
    private lateinit var progress: ProgressIndicator
    private lateinit var binding: RegisterTncDialogBinding

    /**
     * Keeps the values in fields, not arguments, so onSaveInstanceState must persist them for
     * recreation.
     */
    constructor(data: ConsentDetails, action: Int) : this() {
        this.data = data
        this.action = action
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores only when data is still null, which is the case after the system rebuilds the
        // fragment through the no-argument constructor. If KEY_ACTION is missing, the current
        // action is kept as the default.
        if (data == null && savedInstanceState != null) {
            savedInstanceState.getString(KEY_DATA)?.let {
                data = Gson().fromJson(it, ConsentDetails::class.java)
            }
            action = savedInstanceState.getInt(KEY_ACTION, action)
        }
    }

    /**
     * data is written as JSON only when present, so a null data leaves KEY_DATA absent and
     * onCreate skips it. action is always written.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        data?.let { outState.putString(KEY_DATA, Gson().toJson(it)) }
        outState.putInt(KEY_ACTION, action)
    }

    /**
     * tnc is the checkbox state captured in onViewCreated: 1 when checked, 0 otherwise. Any value
     * other than 1 makes a register tap do nothing.
     */
    private fun buttonRegisterClickAction(tnc: Int) {
        if (tnc == 1) {
            if (action == 0) {
                // The dialog is dismissed before the next screen starts, so the dialog does not
                // stay over it.
                dismiss()
                if (prefsUtil.isRegistered) {
                    navigateRegisteredUser()

                } else {
                    val intent = Intent(
                        activity,
                        RegisterActivity::class.java
                    )
                    // NEW_TASK lets the registration screen start from this fragment's context as
                    // its own task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                }

            } else {
                // Consent is only recorded when a context exists; the dialog is dismissed either
                // way.
                context?.let { mViewModelRegistration.updateDeviceConsent(it) }
                dismiss()
            }
        }
    }

    /**
     * Records consent first. The next screen opens only when enableRegistrationWithHistory is
     * true; an unset setting counts as false.
     */
    private fun navigateRegisteredUser() {
        // Consent is recorded even when enableRegistrationWithHistory turns out to be false and no
        // screen opens.
        context?.let { mViewModelRegistration.updateDeviceConsent(it) }
        val logo = SdkConfigHolder.logo
        val regLoggedUserEnable: Boolean =
            SdkConfigHolder.config.enableRegistrationWithHistory == true

        if (regLoggedUserEnable) {
            // myClassInterface is declared as RegistrationNavigator and onCreateView assigns it,
            // so once set this check passes.
            if (myClassInterface is RegistrationNavigator) {
                val intent = Intent(
                    activity,
                    RegisteredUserActivity::class.java
                )
                startActivity(intent)

            }
        }
    }

    override fun onStart() {
        super.onStart()
        // A transparent window background lets the layout's own background define the dialog's
        // visible shape.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Full width, with height sized to the content.
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {


        // The layout is inflated by hand and each view is looked up by ID, in place of a generated
        // inflate call.
        val view = layoutInflater.inflate(R.layout.register_tandc_dialog_layout, null, false)
        val buttonCancel = ViewBindings.findChildViewById(view, R.id.buttonCancel) as Button?
        val buttonCancelTextView =
            ViewBindings.findChildViewById(view, R.id.buttonCancelTextView) as TextView?
        val buttonRegister =
            ViewBindings.findChildViewById(view, R.id.buttonRegister) as Button?
        val imageView = ViewBindings.findChildViewById(view, R.id.imageView) as ImageView?
        val imageView5 = ViewBindings.findChildViewById(view, R.id.imageView5) as ImageView?
        val radioButton = ViewBindings.findChildViewById(view, R.id.radioButton) as CheckBox?
        val tandc = ViewBindings.findChildViewById(view, R.id.tandc) as TextView?
        val textView = ViewBindings.findChildViewById(view, R.id.textView) as TextView?
        val textView2 = ViewBindings.findChildViewById(view, R.id.textView2) as TextView?
        val textView3 = ViewBindings.findChildViewById(view, R.id.textView3) as TextView?
        val textView4 = ViewBindings.findChildViewById(view, R.id.textView4) as TextView?
        val textView7 = ViewBindings.findChildViewById(view, R.id.textView7) as ScrollView?
        if (buttonCancel == null || buttonCancelTextView == null || buttonRegister == null || imageView == null || imageView5 == null || radioButton == null || tandc == null || textView == null || textView2 == null || textView3 == null || textView4 == null || textView7 == null) {
            // Only the first missing ID in the order of the checks is named. For example, with
            // both radioButton and tandc absent, the message names radioButton.
            throw NullPointerException(
                "Missing required view with ID: ".plus(
                    view.getResources().getResourceName(
                        when {
                            buttonCancel == null -> R.id.buttonCancel
                            buttonCancelTextView == null -> R.id.buttonCancelTextView
                            buttonRegister == null -> R.id.buttonRegister
                            imageView == null -> R.id.imageView
                            imageView5 == null -> R.id.imageView5
                            radioButton == null -> R.id.radioButton
                            tandc == null -> R.id.tandc
                            textView == null -> R.id.textView
                            textView2 == null -> R.id.textView2
                            textView3 == null -> R.id.textView3
                            textView4 == null -> R.id.textView4
                            else -> R.id.textView7
                        },
                    )
                ),
            )
        }
        // Only the views used later are passed in. buttonCancel, imageView, imageView5 and
        // textView7 are checked for presence but never stored.
        binding = RegisterTncDialogBinding(
            view as LinearLayout,
            buttonCancelTextView,
            buttonRegister,
            radioButton,
            tandc,
            textView,
            textView2,
            textView3,
            textView4
        )
        prefsUtil = PrefsUtil(activity as FragmentActivity)


        // Blocks screenshots of the dialog window, which shows the consent text.
        dialog?.window?.let { window ->
            window.blockScreenshots()
        }
        // Fails fast when the fragment is not attached to an activity
        requireActivity()
        // The navigator is created here so that navigateRegisteredUser can read it later.
        myClassInterface = RegisteredUserActivity()

        return binding.root

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        prefsUtil = PrefsUtil(activity as FragmentActivity)
        // Back and outside taps cannot close the dialog, so the user must pick one of the two
        // buttons.
        setCancelable(false)
        binding.textView3.setMovementMethod(ScrollingMovementMethod())

        // Make "Terms and Conditions" link in T&C text clickable and styled
        val tncLinkText = context?.resources?.getString(R.string.elvevio_label_terms_and_conditions) ?: "Terms and Conditions"
        val tncText = getString(R.string.tnc_text)
        val startIndex = tncText.indexOf(tncLinkText)
        val endIndex = startIndex + tncLinkText.length

        val spannable = SpannableString(tncText)
        val colorSpan = context?.let { ForegroundColorSpan(ContextCompat.getColor(it, R.color.progress)) }
        // colorSpan is null when there is no context; in that case setSpan gets a null span.
        spannable.setSpan(colorSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        spannable.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                // Show the terms and conditions dialog
                val activity = this@RegisterDialog.activity as FragmentActivity
                val fm = activity.supportFragmentManager
                // No dialog opens when the consent data has no terms and conditions.
                val tnc = data?.subParam?.termsAndCondition
                tnc?.let { TnCDialog.newInstance(it, null, 0).show(fm, "ConsentDialog") }
            }
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // Reuses the link colour from colorSpan, because the default ClickableSpan style
                // would apply the theme link colour and an underline.
                colorSpan?.foregroundColor?.let { ds.color = it }
                ds.isUnderlineText = false
            }
        }, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        binding.tandc.text = spannable
        // LinkMovementMethod is needed for the ClickableSpan to receive taps. A transparent
        // highlight hides the tap flash.
        binding.tandc.movementMethod = LinkMovementMethod.getInstance()
        binding.tandc.highlightColor = Color.TRANSPARENT
        binding.textView.text = data?.subParam?.consentData?.title ?: ""
        binding.textView2.text = data?.subParam?.consentData?.subTitle ?: ""

        val registerDescription = data?.subParam?.consentData?.body

        ThemeStyler.applyHeadingStyle(binding.textView, context)
        ThemeStyler.applySubHeadingStyle(binding.textView2, context)
        ThemeStyler.applySubHeadingStyle(binding.textView3, context)
        ThemeStyler.applySubHeadingStyle(binding.textView4, context)
        ThemeStyler.applySubHeadingStyle(binding.tandc, context)
        ThemeStyler.applyButtonStyle(binding.buttonRegister, context)
        ThemeStyler.applySubHeadingStyle(binding.buttonCancelTextView, context)
        // These customization texts are replaced just below for registered users.
        binding.buttonRegister.text = SdkConfigHolder.customization.textCustomization?.consentScreenConfiguration?.consentPopUpRegisterButtonText
        binding.buttonCancelTextView.text = SdkConfigHolder.customization.textCustomization?.consentScreenConfiguration?.consentPopUpSkipButtonText
        binding.buttonRegister.setBackgroundColor(ThemeStyler.getPrimaryButtonColorInt())
        var mResponseMessage = ""
        // Each body line is prefixed with a newline. For example, a body of ["a","b"] gives
        // "\na\nb", so textView3 shows the content, then three line breaks, then "a", then "b".
        if (registerDescription != null && registerDescription.isNotEmpty()) {
            for (r in registerDescription) {
                mResponseMessage += "\n$r"

            }
        }

        binding.textView3.text =
            "${data?.subParam?.consentData?.content ?: ""}\n\n$mResponseMessage"
        binding.textView4.text = "Version: ${data?.subParam?.consentData?.consentVersion ?: ""}"
        binding.textView3.movementMethod = ScrollingMovementMethod()
        if (prefsUtil.isRegistered) {
            // Registered users get a plain "Accept" label. INVISIBLE hides the skip option but
            // keeps its space in the layout.
            binding.buttonRegister.text = "Accept"
            binding.buttonCancelTextView.visibility = View.INVISIBLE
        }

        //action in case of register when requirement is to force tnc read check
        val enableTncReadCheck =context?.resources?.getBoolean(R.bool.enable_tnc_read_check)
        if (enableTncReadCheck == true) {
            // Under the forced-read setting, the checkbox starts disabled and grey until the terms
            // text is tapped.
            binding.radioButton.isEnabled = false
            binding.radioButton.buttonTintList =
                context?.getColorStateList(R.color.grey_dark)

            //the checkbox is enabled once the user opens the terms and conditions
            binding.tandc.setOnClickListener(View.OnClickListener {
                binding.radioButton.isEnabled = true
                binding.radioButton.buttonTintList =
                    context?.getColorStateList(R.color.progress)
            })
        }


        // The view model is scoped to this fragment, and its factory needs a context, so
        // requireContext() here throws if the fragment is detached.
        mViewModelRegistration =
            ViewModelProvider(
                this,
                RegisterViewModelFactory(requireContext())
            ).get(RegisterViewModel::class.java)

        preferenceHelper =
            PrefsUtil(requireContext())

        progress = ActivityProgressIndicator(activity as AppCompatActivity)
        // The register button starts greyed out, because tnc starts at 0 and the checkbox starts
        // unchecked.
        binding.buttonRegister.setBackgroundColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.grey_dark
            )
        )
        binding.buttonRegister.setTextColor(ContextCompat.getColor(requireContext(), R.color.grey_dark_text))

        // Captured by both listeners below: the checkbox listener writes it and the register click
        // reads it.
        var tnc = 0
        // This only runs when the forced-read check did not disable the checkbox. Otherwise the
        // tint applied when the terms are tapped stays in effect.
        if (binding.radioButton.isEnabled) {
            binding.radioButton.buttonTintList = ColorStateList.valueOf(ThemeStyler.getPrimaryButtonColorInt())
        }

        // Checking restores the primary style and sets tnc to 1. Unchecking greys the button again
        // and resets tnc to 0, so a register tap then does nothing.
        binding.radioButton.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                binding.buttonRegister.setBackgroundColor(
                    ThemeStyler.getPrimaryButtonColorInt()
                )
                ThemeStyler.applyButtonStyle(binding.buttonRegister, context)
                tnc = 1
            } else {
                binding.buttonRegister.setBackgroundColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.grey_dark
                    )
                )
                binding.buttonRegister.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.grey_dark_text
                    )
                )
                tnc = 0
            }

        }

        // Declining reports an error with code 401 as JSON to the registration status callback, if
        // one is set.
        binding.buttonCancelTextView.setOnClickListener(View.OnClickListener {
            val response = CallbackResponse()
            response.code = "401"
            response.message = "User denied initiateRegistration. Please try again"
            val registrationStatusCallback =
                TridentitySDK.getInstance().registrationStatusCallback
            registrationStatusCallback?.onError(Gson().toJson(response).toString())
            dismiss()
            // If a response callback is registered, it is cast to CustomLoaderActivity and
            // finished, which closes the loader screen behind the dialog.
            val responseCallBack = BaseTridentSDK.getInstance().responseCallBack
            responseCallBack?.let {
                (it as CustomLoaderActivity).finish()
            }

        })
        // The tnc value is read at tap time, so the latest checkbox state decides the outcome.
        binding.buttonRegister.setOnClickListener(View.OnClickListener {
            buttonRegisterClickAction(tnc)

        })



    }

    companion object {
        const val TAG = "RegisterDialog"

        private const val KEY_TITLE = "KEY_TITLE"
        private const val KEY_SUBTITLE = "KEY_SUBTITLE"
        private const val KEY_DATA = "KEY_DATA"
        private const val KEY_ACTION = "KEY_ACTION"

        /**
         * Title and subtitle go into the fragment arguments. data and action go through the
         * constructor, and onSaveInstanceState persists them.
         */
        fun newInstance(data: ConsentDetails, action: Int): RegisterDialog {
            val bundle = Bundle()
            bundle.putString(KEY_TITLE, data.subParam.consentData.title)
            bundle.putString(KEY_SUBTITLE, data.subParam.consentData.subTitle)

            val fragment = RegisterDialog(data, action)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Assigned in onCreateView; navigateRegisteredUser reads it to decide whether to open the
     * registered-user screen.
     */
    private lateinit var myClassInterface: RegistrationNavigator
    private val tagName = "RegisterDialog"


}
