/*
 * Shows a non-cancelable terms-and-conditions dialog whose title, content and version come from
 * the TncData passed in, or from the arguments bundle when that object is gone. newInstance fills
 * the bundle and the fields, onCreateView inflates the binding, and onViewCreated then styles the
 * views, fills the text and wires the buttons. When the enable_tnc_read_check resource is true,
 * the OK button starts disabled and is enabled once the content fits without scrolling or the user
 * reaches its bottom. Cancel writes a preference flag for registered users and may open
 * RegisteredUserActivity, while OK only dismisses.
 */
package com.elvevio.tridentity.sdk.ui.dialogs

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.elvevio.tridentity.sdk.R
import com.elvevio.tridentity.sdk.RegisteredUserActivity
import com.elvevio.tridentity.sdk.SdkConfigHolder
import com.elvevio.tridentity.sdk.SdkViewModel
import com.elvevio.tridentity.sdk.databinding.TncLayoutBinding
import com.elvevio.tridentity.sdk.theme.ThemeStyler
import com.elvevio.tridentity.sdk.utils.blockScreenshots
import com.elvevio.tridentity_headless.model.TncData
import com.elvevio.tridentity_headless.util.IPreferenceHelper
import com.elvevio.tridentity_headless.util.PrefsUtil

class TnCDialog() : DialogFragment() {

    private val tag = "TnCDialog"

    /**
     * Null after system recreation, in which case every text lookup below falls back to the
     * arguments bundle.
     */
    var data: TncData? = null

    var model: SdkViewModel? = null

    /**
     * A value of 1 makes the cancel button INVISIBLE, and a value of 2 makes cancel only dismiss;
     * null falls back to the bundle in onViewCreated.
     */
    var action: Int? = null
    /**
     * data, model and action live in fields; a system-recreated dialog built through the
     * no-arg constructor reads title, content, version and action from the arguments bundle.
     */
    constructor(data: TncData,model: SdkViewModel?,action:Int?) : this() {
        this.data = data
        this.model = model
        this.action = action
    }

    private lateinit var preferenceHelper: IPreferenceHelper


    private lateinit var binding: TncLayoutBinding

    /**
     * Latches to true the first time the bottom is reached and is never reset, so scrolling back
     * up keeps OK enabled.
     */
    private var hasScrolledToEnd: Boolean = false

    companion object {
        const val TAG = "TnCDialog"
        /**
         * Title, subtitle, content, version and action go into the arguments bundle; the model
         * is passed through the constructor only.
         */
        fun newInstance(data: TncData,mViewModel: SdkViewModel?,action:Int): TnCDialog {
            val args = Bundle()
            args.putString("KEY_TITLE", data.title)
            args.putString("KEY_SUBTITLE", data.subTitle)
            args.putString("KEY_CONTENT", data.content)
            args.putString("KEY_VERSION", data.tncVersion)
            // action is a non-null Int here, so every dialog built through newInstance carries
            // KEY_ACTION.
            args.putInt("KEY_ACTION", action)

            val fragment = TnCDialog(data,mViewModel,action)

            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Touches binding, so it may run only after onCreateView; with no attached activity the tint
     * becomes null.
     */
    private fun disableOkBtn(){
        binding.buttonRegister.isEnabled = false
        binding.buttonRegister.backgroundTintList = activity?.let {
            ContextCompat.getColorStateList(it, R.color.grey_dark)
        }
    }

    private fun enableOkBtn(){
        binding.buttonRegister.isEnabled = true
        binding.buttonRegister.backgroundTintList = activity?.let {
            ContextCompat.getColorStateList(it, R.color.progress)
        }
    }

    /**
     * The transparent window background lets the layout's own background show; the dialog spans
     * the full width and wraps its height.
     */
    override fun onStart() {
        super.onStart()

        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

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
        // Inflate the layout for this fragment
        binding = TncLayoutBinding.inflate(layoutInflater)
        return binding.root
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Back presses and outside touches no longer close the dialog, so only the two buttons can
        // dismiss it.
        isCancelable = false
        preferenceHelper = PrefsUtil(requireActivity())
        // Apply the window style to the dialog
        if (activity != null) {
            // The !! throws if the dialog or its window is null at this point.
            dialog?.window!!.blockScreenshots()
        }

        binding.buttonCancel.visibility = View.GONE
        binding.imageView5.visibility = View.GONE

        ThemeStyler.applyButtonStyle(binding.buttonRegister, context)
        // If any part of the configuration chain is null, the button is left with no text.
        binding.buttonRegister.text = SdkConfigHolder.customizationHolder.textCustomization?.tncScreenConfiguration?.tncPopUpOkButtonText
        ThemeStyler.applyHeadingStyle(binding.textView, context)
        ThemeStyler.applySubHeadingStyle(binding.textView3, context)
        ThemeStyler.applySubHeadingStyle(binding.textView4, context)
        binding.buttonRegister.setBackgroundColor(ThemeStyler.getPrimaryButtonColorInt())
        // The field wins; the bundle is read only when it holds KEY_ACTION, otherwise action stays
        // null.
        if (action == null) action = arguments?.takeIf { it.containsKey("KEY_ACTION") }?.getInt("KEY_ACTION")
        if (action != null && action == 1) {
            binding.buttonCancel.visibility = View.INVISIBLE
        }
        binding.buttonCancel.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.grey_dark_bg_color
            )
        )

        binding.textView.apply {
            // The order is field, then bundle, then empty text, so a recreated dialog still shows
            // the stored title.
            text = data?.title ?: arguments?.getString("KEY_TITLE") ?: ""
        }
        binding.textView3.apply {
            text = data?.content ?: arguments?.getString("KEY_CONTENT") ?: ""
        }
        binding.textView4.apply {
            // For example, a tncVersion of "2.1" gives "Version: 2.1", and no version at all gives
            // just "Version: ".
            text = "Version: ".plus (data?.tncVersion ?: arguments?.getString("KEY_VERSION") ?: "")
        }

        val context = this.context
        val res = context?.getResources()
        // The read check runs only when the boolean resource is true; otherwise OK stays enabled
        // from the start.
        if (context != null && res != null && res.getBoolean(R.bool.enable_tnc_read_check)) {
            val scrollView = binding.textView7
            disableOkBtn()
            // This will trigger when layout is ready
            scrollView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Remove the listener to avoid repeated calls
                    scrollView.viewTreeObserver.removeOnGlobalLayoutListener(this)

                    val scrollViewHeight = scrollView.height
                    // Assumes the scroll view holds exactly one child that carries the full
                    // content height.
                    val contentHeight = scrollView.getChildAt(0).height

                    // Check if content smaller than scroll view
                    if (contentHeight <= scrollViewHeight) {
                        enableOkBtn()
                    }
                }
            })
            scrollView.setOnScrollChangeListener { _, _, scrollY, _, _ ->
                val scrollViewHeight = scrollView.height
                val contentHeight = scrollView.getChildAt(0).height
                // For example, content of 1500 px in a 600 px view gives endPosition 900, so OK
                // becomes enabled once scrollY reaches 900.
                val endPosition = contentHeight - scrollViewHeight

                if (scrollY >= (contentHeight - scrollViewHeight)) {
                    hasScrolledToEnd = true
                }

                // Enable button if:
                // 1. User has scrolled to end at some point (hasScrolledToEnd = true)
                // 2. OR user is currently at the end
                if (hasScrolledToEnd || scrollY >= endPosition) {
                    enableOkBtn()
                } else {
                    disableOkBtn()
                }
            }
        }

        setupClickListeners()
    }

    private fun setupClickListeners() {
        binding.buttonCancel.setOnClickListener {
            // Any action except 2 goes through the registration check; action 2 closes the dialog
            // with no side effects.
            if (action == null || action != 2) {
                if (preferenceHelper.isRegistered) {
                    // Written before dismiss, so the flag is stored even if the follow-up activity
                    // is not started.
                    preferenceHelper.setJailbreak(true)
                    dismiss()
                    requireActivity()

                    // An unset enableRegistrationWithHistory counts as false.
                    if (SdkConfigHolder.configHolder.enableRegistrationWithHistory == true) {
                        // Opened only for registered users when enableRegistrationWithHistory is
                        // true.
                        val intent = Intent(this@TnCDialog.activity, RegisteredUserActivity::class.java)
                        activity?.startActivity(intent)
                    }
                } else {
                    dismiss()
                }
            }
            else{
                dismiss()
            }
        }

        binding.buttonRegister.setOnClickListener {
            // OK only closes the dialog and reports nothing to model or action from here.
            dismiss()
        }
    }


}
