/*
 * Collects every view of the SIM-binding bottom sheet into one object. It covers the titles and
 * subtitles, the two-step stepper for SMS and fingerprint with its numbers, badges, check marks
 * and connector, and the SIM grid with its selection header, masked number and dual-SIM notes. It
 * also holds the register button and a general progress bar. Seven sub-layouts come wrapped in
 * their own bindings: the bank header, the payment nudge footer, the bottom buttons, the
 * processing row, the processing spinner, the fingerprint setup progress and the result screen.
 * bind checks views in one fixed order, and each sub-binding's bind runs at its place in that
 * order, so the first required view found absent is the one reported.
 */
package com.elvevio.tridentity.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.elvevio.tridentity.sdk.R;

/**
 * Binds layout/tridentity_simbinding_bottomsheet.
 */
public final class MainScreenBinding implements ViewBinding {
  /**
   * Kept private; callers reach the sheet root through getRoot.
   */
  private final LinearLayout rootView;

  public final FrameLayout badgeFingerprint;
  public final FrameLayout badgeSms;
  public final LinearLayout bottomConstraint;
  /**
   * These are this row's own buttons, separate from the same-named buttons inside
   * fingerprintSetupResultLayout.
   */
  public final BottomButtonsBinding bottomLayout;
  public final AppCompatButton buttonRegister;
  public final LinearLayout cardSimLayout;
  public final FrameLayout constraintMainContent;
  public final LinearLayout contentBelowStepper;
  public final ProgressBinding fingerprintSetup;
  /**
   * The result screen nested in the sheet, reached as fingerprintSetupResultLayout.textViewTitle
   * and the like.
   */
  public final LoadingScreenBinding fingerprintSetupResultLayout;
  public final GridView gridrViewSimLayout;
  public final AppCompatImageView imageViewStepFingerprintCheck;
  public final AppCompatImageView imageViewStepSmsCheck;
  public final BankHeaderBinding layoutBankHeader;
  /**
   * The footer binding; its layoutPaymentNudge is the very view found under layout_payment_nudge
   * in this sheet.
   */
  public final FooterBinding layoutPaymentNudge;
  public final LinearLayout layoutSimBottomActions;
  public final LinearLayout layoutSimSelectionHeader;
  public final ListItemBinding processingConstraint;
  public final SpinnerBinding processingSuccess;
  /**
   * The sheet's own progress bar under R.id.progress. It is separate from the bars inside
   * processingConstraint and fingerprintSetupResultLayout, which are reached through those
   * bindings.
   */
  public final ProgressBar progress;
  public final LinearLayout stepFingerprint;
  public final LinearLayout stepSms;
  public final FrameLayout successFailurePermissionLayoutLin;
  public final TextView textViewDualsim;
  /**
   * Typed ImageView: the view under textView_dualsim_icon must be an image view, or bind's
   * assignment throws ClassCastException.
   */
  public final ImageView textViewDualsimIcon;
  public final TextView textViewSimSelectionMaskedNumber;
  public final TextView textViewSimSelectionTitle;
  public final TextView textViewSmsDisclaimer;
  public final TextView textViewStepFingerprint;
  public final TextView textViewStepFingerprintNumber;
  public final TextView textViewStepSms;
  public final TextView textViewStepSmsNumber;
  public final TextView textViewSubtitle;
  public final TextView textViewSubtitleBiometric;
  public final LinearLayout titleLayout;
  /**
   * A plain View, so any view type under view_step_connector passes the check.
   */
  public final View viewStepConnector;

  /**
   * Public and unchecked: it stores the views as given, so only bind ensures they are all present.
   */
  public MainScreenBinding(LinearLayout rootView, FrameLayout badgeFingerprint, FrameLayout badgeSms, LinearLayout bottomConstraint, BottomButtonsBinding bottomLayout, AppCompatButton buttonRegister, LinearLayout cardSimLayout, FrameLayout constraintMainContent, LinearLayout contentBelowStepper, ProgressBinding fingerprintSetup, LoadingScreenBinding fingerprintSetupResultLayout, GridView gridrViewSimLayout, AppCompatImageView imageViewStepFingerprintCheck, AppCompatImageView imageViewStepSmsCheck, BankHeaderBinding layoutBankHeader, FooterBinding layoutPaymentNudge, LinearLayout layoutSimBottomActions, LinearLayout layoutSimSelectionHeader, ListItemBinding processingConstraint, SpinnerBinding processingSuccess, ProgressBar progress, LinearLayout stepFingerprint, LinearLayout stepSms, FrameLayout successFailurePermissionLayoutLin, TextView textViewDualsim, ImageView textViewDualsimIcon, TextView textViewSimSelectionMaskedNumber, TextView textViewSimSelectionTitle, TextView textViewSmsDisclaimer, TextView textViewStepFingerprint, TextView textViewStepFingerprintNumber, TextView textViewStepSms, TextView textViewStepSmsNumber, TextView textViewSubtitle, TextView textViewSubtitleBiometric, LinearLayout titleLayout, View viewStepConnector) {
    this.rootView = rootView;
    this.badgeFingerprint = badgeFingerprint;
    this.badgeSms = badgeSms;
    this.bottomConstraint = bottomConstraint;
    this.bottomLayout = bottomLayout;
    this.buttonRegister = buttonRegister;
    this.cardSimLayout = cardSimLayout;
    this.constraintMainContent = constraintMainContent;
    this.contentBelowStepper = contentBelowStepper;
    this.fingerprintSetup = fingerprintSetup;
    this.fingerprintSetupResultLayout = fingerprintSetupResultLayout;
    this.gridrViewSimLayout = gridrViewSimLayout;
    this.imageViewStepFingerprintCheck = imageViewStepFingerprintCheck;
    this.imageViewStepSmsCheck = imageViewStepSmsCheck;
    this.layoutBankHeader = layoutBankHeader;
    this.layoutPaymentNudge = layoutPaymentNudge;
    this.layoutSimBottomActions = layoutSimBottomActions;
    this.layoutSimSelectionHeader = layoutSimSelectionHeader;
    this.processingConstraint = processingConstraint;
    this.processingSuccess = processingSuccess;
    this.progress = progress;
    this.stepFingerprint = stepFingerprint;
    this.stepSms = stepSms;
    this.successFailurePermissionLayoutLin = successFailurePermissionLayoutLin;
    this.textViewDualsim = textViewDualsim;
    this.textViewDualsimIcon = textViewDualsimIcon;
    this.textViewSimSelectionMaskedNumber = textViewSimSelectionMaskedNumber;
    this.textViewSimSelectionTitle = textViewSimSelectionTitle;
    this.textViewSmsDisclaimer = textViewSmsDisclaimer;
    this.textViewStepFingerprint = textViewStepFingerprint;
    this.textViewStepFingerprintNumber = textViewStepFingerprintNumber;
    this.textViewStepSms = textViewStepSms;
    this.textViewStepSmsNumber = textViewStepSmsNumber;
    this.textViewSubtitle = textViewSubtitle;
    this.textViewSubtitleBiometric = textViewSubtitleBiometric;
    this.titleLayout = titleLayout;
    this.viewStepConnector = viewStepConnector;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the sheet root's XML layout params are not applied until it is
   * added somewhere.
   */
  public static MainScreenBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static MainScreenBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // Attach is false, so inflate returns the sheet root itself, which bind then casts to
    // LinearLayout. Asking to attach with a null parent throws at addView.
    View root = inflater.inflate(R.layout.tridentity_simbinding_bottomsheet, parent, false);
    if (attachToParent) parent.addView(root);
    return bind(root);
  }

  /**
   * Takes a sheet root already in hand, as inflate does; the root must be a LinearLayout or the
   * final cast throws ClassCastException.
   */
  public static MainScreenBinding bind(View rootView) {
    int id;
    // A break from any check below jumps past the return with id still set to the lookup that
    // failed.
    missingId: {
      id = R.id.badge_fingerprint;
      // Each lookup's generic result is cast by its assignment, so a view of the wrong type throws
      // ClassCastException here rather than the missing-view error.
      FrameLayout badgeFingerprint = ViewBindings.findChildViewById(rootView, id);
      if (badgeFingerprint == null) break missingId;
      id = R.id.badge_sms;
      FrameLayout badgeSms = ViewBindings.findChildViewById(rootView, id);
      if (badgeSms == null) break missingId;
      id = R.id.bottomConstraint;
      LinearLayout bottomConstraint = ViewBindings.findChildViewById(rootView, id);
      if (bottomConstraint == null) break missingId;
      id = R.id.bottomLayout;
      // Include roots are fetched as plain Views and handed to their own binding's bind, which
      // checks the views inside them.
      View bottomLayout = ViewBindings.findChildViewById(rootView, id);
      if (bottomLayout == null) break missingId;
      // A bottom row lacking btnSecondaryAction fails here with that id, before buttonRegister or
      // any later sheet id is checked.
      BottomButtonsBinding binding_bottomLayout = BottomButtonsBinding.bind(bottomLayout);
      id = R.id.buttonRegister;
      AppCompatButton buttonRegister = ViewBindings.findChildViewById(rootView, id);
      if (buttonRegister == null) break missingId;
      id = R.id.cardSimLayout;
      LinearLayout cardSimLayout = ViewBindings.findChildViewById(rootView, id);
      if (cardSimLayout == null) break missingId;
      id = R.id.constraint_main_content;
      FrameLayout constraintMainContent = ViewBindings.findChildViewById(rootView, id);
      if (constraintMainContent == null) break missingId;
      id = R.id.content_below_stepper;
      LinearLayout contentBelowStepper = ViewBindings.findChildViewById(rootView, id);
      if (contentBelowStepper == null) break missingId;
      id = R.id.fingerprintSetup;
      View fingerprintSetup = ViewBindings.findChildViewById(rootView, id);
      if (fingerprintSetup == null) break missingId;
      ProgressBinding binding_fingerprintSetup = ProgressBinding.bind(fingerprintSetup);
      id = R.id.fingerprintSetupResultLayout;
      View fingerprintSetupResultLayout = ViewBindings.findChildViewById(rootView, id);
      if (fingerprintSetupResultLayout == null) break missingId;
      // The result screen's fifteen lookups all run here, in the middle of the sheet's own, so a
      // gap inside it is reported before gridrViewSimLayout is looked for.
      LoadingScreenBinding binding_fingerprintSetupResultLayout = LoadingScreenBinding.bind(fingerprintSetupResultLayout);
      id = R.id.gridrViewSimLayout;
      GridView gridrViewSimLayout = ViewBindings.findChildViewById(rootView, id);
      if (gridrViewSimLayout == null) break missingId;
      id = R.id.imageView_step_fingerprint_check;
      AppCompatImageView imageViewStepFingerprintCheck = ViewBindings.findChildViewById(rootView, id);
      if (imageViewStepFingerprintCheck == null) break missingId;
      id = R.id.imageView_step_sms_check;
      AppCompatImageView imageViewStepSmsCheck = ViewBindings.findChildViewById(rootView, id);
      if (imageViewStepSmsCheck == null) break missingId;
      id = R.id.layout_bank_header;
      View layoutBankHeader = ViewBindings.findChildViewById(rootView, id);
      if (layoutBankHeader == null) break missingId;
      // BankHeaderBinding.bind casts this view to ConstraintLayout, so the view under
      // layout_bank_header must have that type.
      BankHeaderBinding binding_layoutBankHeader = BankHeaderBinding.bind(layoutBankHeader);
      id = R.id.layout_payment_nudge;
      View layoutPaymentNudge = ViewBindings.findChildViewById(rootView, id);
      if (layoutPaymentNudge == null) break missingId;
      // This view becomes the footer binding's layoutPaymentNudge, because FooterBinding takes its
      // root for that field.
      FooterBinding binding_layoutPaymentNudge = FooterBinding.bind(layoutPaymentNudge);
      id = R.id.layout_sim_bottom_actions;
      LinearLayout layoutSimBottomActions = ViewBindings.findChildViewById(rootView, id);
      if (layoutSimBottomActions == null) break missingId;
      id = R.id.layout_sim_selection_header;
      LinearLayout layoutSimSelectionHeader = ViewBindings.findChildViewById(rootView, id);
      if (layoutSimSelectionHeader == null) break missingId;
      id = R.id.processingConstraint;
      View processingConstraint = ViewBindings.findChildViewById(rootView, id);
      if (processingConstraint == null) break missingId;
      // ListItemBinding.bind casts this view to ConstraintLayout and looks up progressBar,
      // textView_verify_subtitle and textView_verify_title below it.
      ListItemBinding binding_processingConstraint = ListItemBinding.bind(processingConstraint);
      id = R.id.processingSuccess;
      View processingSuccess = ViewBindings.findChildViewById(rootView, id);
      if (processingSuccess == null) break missingId;
      SpinnerBinding binding_processingSuccess = SpinnerBinding.bind(processingSuccess);
      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) break missingId;
      id = R.id.step_fingerprint;
      LinearLayout stepFingerprint = ViewBindings.findChildViewById(rootView, id);
      if (stepFingerprint == null) break missingId;
      id = R.id.step_sms;
      LinearLayout stepSms = ViewBindings.findChildViewById(rootView, id);
      if (stepSms == null) break missingId;
      id = R.id.successFailurePermissionLayoutLin;
      FrameLayout successFailurePermissionLayoutLin = ViewBindings.findChildViewById(rootView, id);
      if (successFailurePermissionLayoutLin == null) break missingId;
      id = R.id.textView_dualsim;
      TextView textViewDualsim = ViewBindings.findChildViewById(rootView, id);
      if (textViewDualsim == null) break missingId;
      id = R.id.textView_dualsim_icon;
      ImageView textViewDualsimIcon = ViewBindings.findChildViewById(rootView, id);
      if (textViewDualsimIcon == null) break missingId;
      id = R.id.textView_sim_selection_masked_number;
      TextView textViewSimSelectionMaskedNumber = ViewBindings.findChildViewById(rootView, id);
      if (textViewSimSelectionMaskedNumber == null) break missingId;
      id = R.id.textView_sim_selection_title;
      TextView textViewSimSelectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (textViewSimSelectionTitle == null) break missingId;
      id = R.id.textView_sms_disclaimer;
      TextView textViewSmsDisclaimer = ViewBindings.findChildViewById(rootView, id);
      if (textViewSmsDisclaimer == null) break missingId;
      id = R.id.textView_step_fingerprint;
      TextView textViewStepFingerprint = ViewBindings.findChildViewById(rootView, id);
      if (textViewStepFingerprint == null) break missingId;
      id = R.id.textView_step_fingerprint_number;
      TextView textViewStepFingerprintNumber = ViewBindings.findChildViewById(rootView, id);
      if (textViewStepFingerprintNumber == null) break missingId;
      id = R.id.textView_step_sms;
      TextView textViewStepSms = ViewBindings.findChildViewById(rootView, id);
      if (textViewStepSms == null) break missingId;
      id = R.id.textView_step_sms_number;
      TextView textViewStepSmsNumber = ViewBindings.findChildViewById(rootView, id);
      if (textViewStepSmsNumber == null) break missingId;
      id = R.id.textView_subtitle;
      // textView_subtitle is also an id inside fingerprintSetupResultLayout. findChildViewById
      // walks the root's children in order and returns the first match it meets, so which of the
      // two this field holds follows the order of the views in the layout.
      TextView textViewSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (textViewSubtitle == null) break missingId;
      id = R.id.textView_subtitle_biometric;
      TextView textViewSubtitleBiometric = ViewBindings.findChildViewById(rootView, id);
      if (textViewSubtitleBiometric == null) break missingId;
      id = R.id.title_layout;
      LinearLayout titleLayout = ViewBindings.findChildViewById(rootView, id);
      if (titleLayout == null) break missingId;
      id = R.id.view_step_connector;
      View viewStepConnector = ViewBindings.findChildViewById(rootView, id);
      if (viewStepConnector == null) break missingId;
      // Seven of the arguments are sub-bindings, passed in place of the raw include views found
      // above.
      return new MainScreenBinding((LinearLayout) rootView, badgeFingerprint, badgeSms, bottomConstraint, binding_bottomLayout, buttonRegister, cardSimLayout, constraintMainContent, contentBelowStepper, binding_fingerprintSetup, binding_fingerprintSetupResultLayout, gridrViewSimLayout, imageViewStepFingerprintCheck, imageViewStepSmsCheck, binding_layoutBankHeader, binding_layoutPaymentNudge, layoutSimBottomActions, layoutSimSelectionHeader, binding_processingConstraint, binding_processingSuccess, progress, stepFingerprint, stepSms, successFailurePermissionLayoutLin, textViewDualsim, textViewDualsimIcon, textViewSimSelectionMaskedNumber, textViewSimSelectionTitle, textViewSmsDisclaimer, textViewStepFingerprint, textViewStepFingerprintNumber, textViewStepSms, textViewStepSmsNumber, textViewSubtitle, textViewSubtitleBiometric, titleLayout, viewStepConnector);
    }
    // getResourceName turns the failing id back into its resource name, for example one ending in
    // id/view_step_connector when the connector is the first view absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
