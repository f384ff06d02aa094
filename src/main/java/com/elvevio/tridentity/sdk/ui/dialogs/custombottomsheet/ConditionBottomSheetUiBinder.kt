/*
 * Binds a condition-style bottom sheet layout, mainly the guided-setup screen with up to four
 * numbered steps, and hides the scroll content for success and failure screens. Any other screen
 * is only logged. initialize() sets co-brand visibility and the bank logo header. setEventListener
 * wires the two action buttons to the listener's allow and skip callbacks. The bank logo comes
 * from a cached bitmap or SdkDefaults.logo; otherwise it is fetched asynchronously and stored in
 * SdkDefaults.logo for later sheets. Progress and success transitions call their callback at once
 * without animating, and the SIM-related contract methods do nothing here.
 */
package com.elvevio.tridentity.sdk.ui.dialogs.custombottomsheet

import android.graphics.Bitmap
import android.graphics.Typeface
import android.util.Log
import android.view.View
import android.widget.GridView
import androidx.appcompat.app.AppCompatActivity
import com.elvevio.tridentity.sdk.R
import com.elvevio.tridentity.sdk.SdkDefaults
import com.elvevio.tridentity.sdk.databinding.ScreenDialogBinding
import com.elvevio.tridentity.sdk.theme.ThemeStyler
import com.elvevio.tridentity.sdk.utils.BitmapLoader
import com.elvevio.tridentity_headless.HeadlessTridentitySDK

class ConditionBottomSheetUiBinder(
    private val binding: ScreenDialogBinding,
    private val activity: AppCompatActivity
) : CustomBottomSheetUiContract {

    private val tag = "ConditionBottomSheetUiBinder"

    private var eventListener: BottomSheetEventListener? = null

    override fun initialize() {
        applyCustomizationImages()
    }

    override fun setEventListener(listener: BottomSheetEventListener) {
        this.eventListener = listener
        
        // Calling setEventListener again replaces both click handlers, so only the latest listener
        // receives clicks.
        binding.btnPrimaryAction.setOnClickListener {
            listener.onAllowPermissionClicked()
        }
        
        binding.btnSecondaryAction.setOnClickListener {
            listener.onSkipPermissionClicked()
        }
    }

    override fun showScreen(screen: BottomSheetScreen) {
        when (screen) {
            is BottomSheetScreen.GuidedSetup -> showGuidedSetup(screen)
            is BottomSheetScreen.Success -> showSuccessLayout(screen)
            is BottomSheetScreen.Failure -> showFailureLayout(screen)
            // These screens belong to other layouts, so they are logged and the current views stay
            // unchanged.
            BottomSheetScreen.SimBinding,
            BottomSheetScreen.Permission,
            is BottomSheetScreen.BiometricPermission,
            is BottomSheetScreen.AutoTimeSettings,
            BottomSheetScreen.FingerprintSetup -> Log.w(tag, "Unexpected screen for condition layout: $screen")
        }
    }

    override fun updateSimUi(update: BottomSheetSimUiUpdate) {
        // No SIM UI in ConditionBottomSheetUiBinder
    }

    /**
     * Null tells callers that this layout has no SIM grid.
     */
    override fun getSimGridView(): GridView? = null

    override fun setProceedButtonEnabled(enabled: Boolean) {
    }

    /**
     * Hides the scroll content, then completes right away, because showProgressSuccess invokes
     * onComplete synchronously.
     */
    override fun showRegistrationSuccessTransition(screen: BottomSheetScreen.Success, onComplete: () -> Unit) {
        showSuccessLayout(screen)
        startProgressAnimation(isSuccess = true, onComplete = onComplete)
    }

    override fun onDismiss() {
        // Nothing to clean up
    }

    /**
     * Both branches call onComplete synchronously, so the caller's completion code runs before
     * this method returns.
     */
    override fun startProgressAnimation(isSuccess: Boolean, onComplete: () -> Unit) {
        if (isSuccess) {
            showProgressSuccess(onComplete)
        } else {
            showProgress(onComplete)
        }
    }


    private fun showGuidedSetup(screen: BottomSheetScreen.GuidedSetup) {
        binding.scrollView.visibility = android.view.View.VISIBLE
        binding.iconView.setImageResource(screen.logoRes)
        binding.messageView.text = screen.title
        binding.titleView.text = screen.subtitle
        binding.footerView.text = screen.disclaimer

        binding.btnPrimaryAction.text = screen.primaryButtonLabel
        binding.btnSecondaryAction.text = screen.secondaryButtonLabel
        binding.btnSecondaryAction.visibility = if (screen.showRetryButton) android.view.View.VISIBLE else android.view.View.GONE

        // Steps must be filled in before applyGuidedSetupStyles runs, because it styles only the
        // step rows that are already visible.
        populateSteps(screen.steps)
        // The guided setup screen always hides the co-brand area, whatever the co-brand setting.
        binding.header.coBrandLayout.visibility = android.view.View.GONE
        applyGuidedSetupStyles()
    }

    /**
     * Fills the four fixed step rows in order, ignores strings beyond the fourth and hides unused
     * rows. For example, three steps show rows numbered 1, 2 and 3 and hide the fourth, while an
     * empty list hides all four.
     */
    private fun populateSteps(steps: List<String>) {
        val stepItems = listOf(binding.stepOne, binding.stepTwo, binding.stepThree, binding.stepFour)
        stepItems.forEachIndexed { index, stepBinding ->
            if (index < steps.size) {
                stepBinding.rootLayout.visibility = android.view.View.VISIBLE
                stepBinding.stepNumber.text = (index + 1).toString()
                stepBinding.stepText.text = steps[index]
            } else {
                stepBinding.rootLayout.visibility = android.view.View.GONE
            }
        }
    }

    private fun applyGuidedSetupStyles() {
        val styler = ThemeStyler

        SdkDefaults.defaultTheme
            .uiCustomization?.labelCustomization?.headingCustomization?.fontName?.let {
                binding.messageView.typeface = ThemeStyler.loadFont(activity, it)
            }
        // Bold is applied on top of the current typeface, so it keeps the heading font if one was
        // loaded and otherwise bolds the default font.
        binding.messageView.setTypeface(binding.messageView.typeface, Typeface.BOLD)

        ThemeStyler.stylePrimaryButton(binding.btnPrimaryAction, activity)
        ThemeStyler.styleSecondaryButton(binding.btnSecondaryAction, activity)

        // Style visible step items
        val stepItems = listOf(binding.stepOne, binding.stepTwo, binding.stepThree, binding.stepFour)
        stepItems.forEach { stepBinding ->
            if (stepBinding.rootLayout.visibility == android.view.View.VISIBLE) {
                applyStepItemStyles(stepBinding, styler)
            }
        }
    }

    private fun applyStepItemStyles(stepBinding: com.elvevio.tridentity.sdk.databinding.StepItemBinding, styleUtil: ThemeStyler) {
        // Step numbers use the heading font and step text uses the sub-heading font; either one
        // stays unchanged when the theme gives no font name for it.
        SdkDefaults.defaultTheme
            .uiCustomization?.labelCustomization?.headingCustomization?.fontName?.let {
                stepBinding.stepNumber.typeface = ThemeStyler.loadFont(activity, it)
            }
        SdkDefaults.defaultTheme
            .uiCustomization?.labelCustomization?.subHeadingCustomization?.fontName?.let {
                stepBinding.stepText.typeface = ThemeStyler.loadFont(activity, it)
            }
        stepBinding.stepNumber.setTextColor(activity.getColor(R.color.elvevio_color_41464E))
    }

    /**
     * Only hides the scroll content; none of the screen's data is displayed by this binder.
     */
    private fun showSuccessLayout(screen: BottomSheetScreen.Success) {
        binding.scrollView.visibility = android.view.View.GONE
    }

    private fun showFailureLayout(screen: BottomSheetScreen.Failure) {
        binding.scrollView.visibility = android.view.View.GONE
    }

    private fun applyCustomizationImages() {
        // When the config is co-branded, the co-brand layout keeps the visibility the layout file
        // gives it.
        if (!HeadlessTridentitySDK.getInstance().configParams.isCoBranded) {
            binding.header.coBrandLayout.visibility = android.view.View.GONE
        }

        val bankLogoUrl = HeadlessTridentitySDK.getInstance().configParams.bankLogo
        // SdkDefaults.logo serves as a shared cache, so a logo fetched earlier is reused when
        // loadBitmap returns null.
        val cachedFooter = BitmapLoader.getCachedBitmap(bankLogoUrl) ?: SdkDefaults.logo

        if (cachedFooter != null) {
            showFooterLogo(cachedFooter)
        } else {
            // Hides the logo and its divider until the async fetch returns, so the header shows no
            // empty slot meanwhile.
            showFooterLogo(null)
            // Requests the logo at 40 dp height, caches the result in SdkDefaults.logo and then
            // shows it.
            BitmapLoader.loadBitmap(bankLogoUrl, FOOTER_BANK_LOGO_HEIGHT_DP) { footerLogo ->
                SdkDefaults.logo = footerLogo
                showFooterLogo(footerLogo)
            }
        }
    }

    private fun showFooterLogo(bitmap: Bitmap?) {
        // The logo and the divider share one visibility, so the divider never appears without a
        // logo.
        val visibility = if (bitmap != null) View.VISIBLE else View.GONE
        binding.header.bankLogo.visibility = visibility
        binding.header.bankLogoDivider.visibility = visibility
        if (bitmap != null) {
            binding.header.bankLogo.setImageBitmap(bitmap)
        }
    }

    private fun showProgressSuccess(onComplete: () -> Unit) {
        onComplete()
    }

    private fun showProgress(onComplete: () -> Unit) {
        onComplete()
    }

    private companion object {
        const val FOOTER_BANK_LOGO_HEIGHT_DP = 40
    }
}
