/*
 * Binds the SIM-binding bottom sheet layout: the SIM selection card with its grid and register
 * button, the SMS and fingerprint processing steps, the fingerprint setup page and the result page
 * used for guides, success and failure. showScreen shows one of these pages and hides the others.
 * The sheet's texts come from the theme's SIM binding and SIM binding processing configurations.
 * The register button reports onRegisterClicked; the bottom buttons report the skip and allow
 * actions of the page shown. Progress and success transitions fill the result page's progress bar
 * and call their callback when it ends.
 */
package com.elvevio.tridentity.sdk.ui.dialogs.custombottomsheet

import android.animation.ObjectAnimator
import android.util.Log
import android.view.View
import android.widget.GridView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import com.elvevio.tridentity.sdk.SdkDefaults
import com.elvevio.tridentity.sdk.databinding.MainScreenBinding
import com.elvevio.tridentity.sdk.theme.ThemeStyler

class SimbindingBottomSheetUiBinder(
    private val binding: MainScreenBinding,
    private val activity: AppCompatActivity
) : CustomBottomSheetUiContract {

    private val tag = "SimbindingBottomSheetUiBinder"

    private var eventListener: BottomSheetEventListener? = null

    /**
     * The result page's progress animation, kept so onDismiss can stop it.
     */
    private var resultAnimator: ObjectAnimator? = null

    /**
     * Whether the page shown is the SIM selection, whose bottom skip button ends SIM binding; on
     * the other pages it skips the guide.
     */
    private var simPageShown = false

    private val processingTexts
        get() = SdkDefaults.defaultTheme.textCustomization?.bottomSheetSimBindingProcessingPopupConfiguration

    /**
     * Texts are set as the theme gives them; the register button gets its text before styling, so
     * the theme's casing applies to it.
     */
    override fun initialize() {
        val simTexts = SdkDefaults.defaultTheme.textCustomization?.simBindingScreenConfiguration
        binding.textViewSubtitle.text = simTexts?.topHeaderText
        binding.textViewSubtitleBiometric.text = simTexts?.topSubHeaderText
        binding.buttonRegister.text = simTexts?.buttonTextForProceed
        binding.textViewSimSelectionTitle.text = processingTexts?.simSelectionHeaderText
        binding.fingerprintSetup.textViewTitle.text = processingTexts?.topHeaderText
        binding.fingerprintSetup.textViewSubtitle.text = processingTexts?.topSubHeaderText
        binding.processingConstraint.textViewVerifyTitle.text = processingTexts?.headerTextForContents
        binding.processingConstraint.textViewVerifySubtitle.text = processingTexts?.subTextForContents
        binding.textViewStepSms.text = processingTexts?.numberVerificationProcessingText
        binding.textViewStepFingerprint.text = processingTexts?.biometricSetupText
        ThemeStyler.stylePrimaryButton(binding.buttonRegister, activity)
        ThemeStyler.stylePrimaryButton(binding.bottomLayout.btnPrimaryAction, activity)
        ThemeStyler.styleSecondaryButton(binding.bottomLayout.btnSecondaryAction, activity)
    }

    override fun setEventListener(listener: BottomSheetEventListener) {
        this.eventListener = listener
        binding.buttonRegister.setOnClickListener { listener.onRegisterClicked() }
        binding.bottomLayout.btnPrimaryAction.setOnClickListener { listener.onAllowPermissionClicked() }
        binding.bottomLayout.btnSecondaryAction.setOnClickListener {
            if (simPageShown) listener.onSkipSimBindingClicked() else listener.onSkipPermissionClicked()
        }
    }

    override fun showScreen(screen: BottomSheetScreen) {
        when (screen) {
            BottomSheetScreen.SimBinding -> showPage(binding.cardSimLayout)
            BottomSheetScreen.FingerprintSetup -> showPage(binding.fingerprintSetup.root)
            is BottomSheetScreen.GuidedSetup -> showGuidedSetup(screen)
            // The success sub text may hold HTML tags such as <b>, shown as formatting.
            is BottomSheetScreen.Success -> showResult(screen.headerText,
                HtmlCompat.fromHtml(screen.subText.orEmpty(), HtmlCompat.FROM_HTML_MODE_LEGACY),
                screen.countdownText, screen.buttonText, success = true)
            is BottomSheetScreen.Failure ->
                showResult(screen.title, screen.subtitle, screen.countdownText, screen.buttonText, success = false)
            // These screens belong to the settings sheet, so the current page stays unchanged.
            BottomSheetScreen.Permission,
            is BottomSheetScreen.BiometricPermission,
            is BottomSheetScreen.AutoTimeSettings -> Log.w(tag, "Unexpected screen for SIM binding layout: $screen")
        }
    }

    override fun updateSimUi(update: BottomSheetSimUiUpdate) {
        when (update) {
            // The dual-SIM hint shows only when there is a choice to make.
            is BottomSheetSimUiUpdate.ShowSimCards -> {
                val visibility = if (update.simCards.size > 1) View.VISIBLE else View.GONE
                binding.textViewDualsim.visibility = visibility
                binding.textViewDualsimIcon.visibility = visibility
            }
            is BottomSheetSimUiUpdate.RegisterInProgress -> {
                setProceedButtonEnabled(false)
                binding.progress.visibility = View.VISIBLE
                showPage(binding.processingConstraint.root)
            }
            // The SMS step is done; the fingerprint step follows only when biometrics are on.
            is BottomSheetSimUiUpdate.SmsStatusUpdate -> {
                binding.imageViewStepSmsCheck.visibility = View.VISIBLE
                binding.textViewStepSmsNumber.visibility = View.GONE
                binding.textViewStepSms.text = processingTexts?.numberVerifiedText
                binding.progress.visibility = View.GONE
                showPage(if (update.biometricEnabled) binding.fingerprintSetup.root else binding.processingSuccess.root)
            }
        }
    }

    override fun getSimGridView(): GridView? = binding.gridrViewSimLayout

    override fun setProceedButtonEnabled(enabled: Boolean) {
        binding.buttonRegister.isEnabled = enabled
    }

    /**
     * Fills the result page's progress bar over RESULT_PROGRESS_MS; onComplete runs when it ends,
     * also when it is cancelled.
     */
    override fun startProgressAnimation(isSuccess: Boolean, onComplete: () -> Unit) {
        resultAnimator?.cancel()
        val progressBar = binding.fingerprintSetupResultLayout.progressBarSuccess
        progressBar.max = 100
        resultAnimator = ObjectAnimator.ofInt(progressBar, "progress", 0, 100).apply {
            duration = RESULT_PROGRESS_MS
            addListener(AnimateResultProgressBarListener(onComplete))
            start()
        }
    }

    override fun showRegistrationSuccessTransition(screen: BottomSheetScreen.Success, onComplete: () -> Unit) {
        binding.imageViewStepFingerprintCheck.visibility = View.VISIBLE
        binding.textViewStepFingerprint.text = processingTexts?.biometricVerifiedText
        showScreen(screen)
        startProgressAnimation(isSuccess = true, onComplete = onComplete)
    }

    override fun onDismiss() {
        resultAnimator?.removeAllListeners()
        resultAnimator?.cancel()
        resultAnimator = null
    }

    /**
     * Shows the guide's text on the result page with its two buttons; the secondary one only when
     * the guide asks for it.
     */
    private fun showGuidedSetup(screen: BottomSheetScreen.GuidedSetup) {
        showResult(screen.title, screen.subtitle, null, null, success = false)
        binding.fingerprintSetupResultLayout.imageViewFingerprint.setImageResource(screen.logoRes)
        binding.bottomLayout.btnPrimaryAction.text = screen.primaryButtonLabel
        binding.bottomLayout.btnSecondaryAction.text = screen.secondaryButtonLabel
        binding.bottomLayout.btnSecondaryAction.visibility =
            if (screen.showRetryButton) View.VISIBLE else View.GONE
        binding.bottomLayout.root.visibility = View.VISIBLE
        binding.bottomConstraint.visibility = View.GONE
    }

    /**
     * The status badge shows only on success. The page's own primary button shows only with a
     * non-blank buttonText, styled by the theme; its secondary button has no text and stays hidden.
     */
    private fun showResult(
        title: CharSequence?,
        subtitle: CharSequence?,
        countdownText: String?,
        buttonText: String?,
        success: Boolean
    ) {
        val result = binding.fingerprintSetupResultLayout
        result.textViewTitle.text = title
        result.textViewSubtitle.text = subtitle
        result.successTakingText.text = countdownText
        result.successTaking.visibility = if (countdownText != null) View.VISIBLE else View.GONE
        result.statusBadgeContainer.visibility = if (success) View.VISIBLE else View.GONE
        val resultButton = result.resultBottomLayout.btnPrimaryAction
        resultButton.text = buttonText
        ThemeStyler.stylePrimaryButton(resultButton, activity)
        resultButton.visibility = if (buttonText.isNullOrBlank()) View.GONE else View.VISIBLE
        result.resultBottomLayout.btnSecondaryAction.visibility = View.GONE
        binding.bottomLayout.root.visibility = View.GONE
        binding.bottomConstraint.visibility = View.GONE
        showPage(binding.successFailurePermissionLayoutLin)
    }

    /**
     * Shows one page of the sheet and hides the others; the register button stays only with the
     * SIM selection.
     */
    private fun showPage(page: View) {
        val pages = listOf(
            binding.cardSimLayout,
            binding.processingConstraint.root,
            binding.processingSuccess.root,
            binding.fingerprintSetup.root,
            binding.successFailurePermissionLayoutLin
        )
        pages.forEach { it.visibility = if (it == page) View.VISIBLE else View.GONE }
        simPageShown = page == binding.cardSimLayout
        binding.bottomConstraint.visibility = if (simPageShown) View.VISIBLE else View.GONE
    }

    private companion object {
        const val RESULT_PROGRESS_MS = 5000L
    }
}
