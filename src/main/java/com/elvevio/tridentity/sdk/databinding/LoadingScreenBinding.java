/*
 * Gives typed access to the result screen shown after fingerprint setup. It covers the fingerprint
 * image and its circle, the success progress, the status badge, the title, subtitle and error
 * badge texts, the content and footer areas, a status bar view and a nested row of action buttons.
 * inflate builds the layout and hands its root to bind, which looks up fifteen children in a fixed
 * order and wraps the button row through BottomButtonsBinding.bind. MainScreenBinding binds this
 * screen in place from its fingerprintSetupResultLayout view.
 */
package com.elvevio.tridentity.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.elvevio.tridentity.sdk.R;

public final class LoadingScreenBinding implements ViewBinding {
  /**
   * Kept private and reached only through getRoot.
   */
  private final ConstraintLayout rootView;

  public final ImageView imageViewFingerprint;
  public final FrameLayout innerCircle;
  public final ConstraintLayout layoutButton;
  public final ConstraintLayout layoutFailurePaymentSafe;
  public final ProgressBar progressBarSuccess;
  /**
   * Holds the nested button row; its buttons are reached as resultBottomLayout.btnPrimaryAction
   * and resultBottomLayout.btnSecondaryAction.
   */
  public final BottomButtonsBinding resultBottomLayout;
  public final ConstraintLayout resultContentContainer;
  public final LinearLayout resultFooter;
  public final ImageView statusBadgeContainer;
  public final FrameLayout successTaking;
  public final TextView successTakingText;
  public final TextView textViewFailureErrorBadge;
  public final TextView textViewSubtitle;
  public final TextView textViewTitle;
  public final View viewStatusBar;

  /**
   * Public, so a caller can assemble the binding from views it already holds; it does no checks of
   * its own.
   */
  public LoadingScreenBinding(ConstraintLayout rootView, ImageView imageViewFingerprint, FrameLayout innerCircle, ConstraintLayout layoutButton, ConstraintLayout layoutFailurePaymentSafe, ProgressBar progressBarSuccess, BottomButtonsBinding resultBottomLayout, ConstraintLayout resultContentContainer, LinearLayout resultFooter, ImageView statusBadgeContainer, FrameLayout successTaking, TextView successTakingText, TextView textViewFailureErrorBadge, TextView textViewSubtitle, TextView textViewTitle, View viewStatusBar) {
    this.rootView = rootView;
    this.imageViewFingerprint = imageViewFingerprint;
    this.innerCircle = innerCircle;
    this.layoutButton = layoutButton;
    this.layoutFailurePaymentSafe = layoutFailurePaymentSafe;
    this.progressBarSuccess = progressBarSuccess;
    this.resultBottomLayout = resultBottomLayout;
    this.resultContentContainer = resultContentContainer;
    this.resultFooter = resultFooter;
    this.statusBadgeContainer = statusBadgeContainer;
    this.successTaking = successTaking;
    this.successTakingText = successTakingText;
    this.textViewFailureErrorBadge = textViewFailureErrorBadge;
    this.textViewSubtitle = textViewSubtitle;
    this.textViewTitle = textViewTitle;
    this.viewStatusBar = viewStatusBar;
  }

  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static LoadingScreenBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * bind receives the inflated root because attach is false here; addView below does the attaching
   * when asked.
   */
  public static LoadingScreenBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.loading_screen, parent, false);
    if (attachToParent) parent.addView(root);
    return bind(root);
  }

  public static LoadingScreenBinding bind(View rootView) {
    int id;
    // id is set before every lookup so that, when a break leaves this block, it names the view
    // that was not found.
    missingId: {
      id = R.id.imageView_fingerprint;
      // findChildViewById is generic, so a view of the wrong type under this id fails with
      // ClassCastException at this assignment rather than with the missing-view error.
      ImageView imageViewFingerprint = ViewBindings.findChildViewById(rootView, id);
      if (imageViewFingerprint == null) break missingId;
      id = R.id.inner_circle;
      FrameLayout innerCircle = ViewBindings.findChildViewById(rootView, id);
      if (innerCircle == null) break missingId;
      id = R.id.layout_button;
      ConstraintLayout layoutButton = ViewBindings.findChildViewById(rootView, id);
      if (layoutButton == null) break missingId;
      id = R.id.layout_failure_payment_safe;
      ConstraintLayout layoutFailurePaymentSafe = ViewBindings.findChildViewById(rootView, id);
      if (layoutFailurePaymentSafe == null) break missingId;
      id = R.id.progress_bar_success;
      ProgressBar progressBarSuccess = ViewBindings.findChildViewById(rootView, id);
      if (progressBarSuccess == null) break missingId;
      id = R.id.resultBottomLayout;
      // Fetched as a plain View because it only serves as the root handed to
      // BottomButtonsBinding.bind.
      View resultBottomLayout = ViewBindings.findChildViewById(rootView, id);
      if (resultBottomLayout == null) break missingId;
      // A button absent from the row is reported by BottomButtonsBinding's own exception. That
      // exception stops this bind before result_content_container and the later ids are checked.
      BottomButtonsBinding binding_resultBottomLayout = BottomButtonsBinding.bind(resultBottomLayout);
      id = R.id.result_content_container;
      ConstraintLayout resultContentContainer = ViewBindings.findChildViewById(rootView, id);
      if (resultContentContainer == null) break missingId;
      id = R.id.result_footer;
      LinearLayout resultFooter = ViewBindings.findChildViewById(rootView, id);
      if (resultFooter == null) break missingId;
      id = R.id.status_badge_container;
      ImageView statusBadgeContainer = ViewBindings.findChildViewById(rootView, id);
      if (statusBadgeContainer == null) break missingId;
      id = R.id.successTaking;
      FrameLayout successTaking = ViewBindings.findChildViewById(rootView, id);
      if (successTaking == null) break missingId;
      id = R.id.successTakingText;
      TextView successTakingText = ViewBindings.findChildViewById(rootView, id);
      if (successTakingText == null) break missingId;
      id = R.id.textView_failure_error_badge;
      TextView textViewFailureErrorBadge = ViewBindings.findChildViewById(rootView, id);
      if (textViewFailureErrorBadge == null) break missingId;
      id = R.id.textView_subtitle;
      TextView textViewSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (textViewSubtitle == null) break missingId;
      id = R.id.textView_title;
      TextView textViewTitle = ViewBindings.findChildViewById(rootView, id);
      if (textViewTitle == null) break missingId;
      id = R.id.view_status_bar;
      View viewStatusBar = ViewBindings.findChildViewById(rootView, id);
      if (viewStatusBar == null) break missingId;
      // The nested binding, not the raw row view, is stored as resultBottomLayout.
      return new LoadingScreenBinding((ConstraintLayout) rootView, imageViewFingerprint, innerCircle, layoutButton, layoutFailurePaymentSafe, progressBarSuccess, binding_resultBottomLayout, resultContentContainer, resultFooter, statusBadgeContainer, successTaking, successTakingText, textViewFailureErrorBadge, textViewSubtitle, textViewTitle, viewStatusBar);
    }
    // If every view up to textView_title exists but view_status_bar does not, id is
    // R.id.view_status_bar here and the message ends in id/view_status_bar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
