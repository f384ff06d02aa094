/*
 * Holds the payment nudge footer: the merchant logo, a progress bar, a nudge message, an amount
 * text and the root layout itself. bind takes the root as layoutPaymentNudge and looks the other
 * four up below it. MainScreenBinding finds this footer under R.id.layout_payment_nudge and hands
 * that view to bind.
 */
package com.elvevio.tridentity.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.elvevio.tridentity.sdk.R;

public final class FooterBinding implements ViewBinding {
  private final ConstraintLayout rootView;

  public final ImageView imageViewMerchantLogo;
  public final ConstraintLayout layoutPaymentNudge;
  public final ProgressBar progressPaymentNudge;
  public final TextView textViewPaymentNudge;
  public final TextView textViewPaymentNudgeAmount;

  /**
   * Public, so a caller already holding the views can build the binding without any lookup or
   * check.
   */
  public FooterBinding(ConstraintLayout rootView, ImageView imageViewMerchantLogo, ConstraintLayout layoutPaymentNudge, ProgressBar progressPaymentNudge, TextView textViewPaymentNudge, TextView textViewPaymentNudgeAmount) {
    this.rootView = rootView;
    this.imageViewMerchantLogo = imageViewMerchantLogo;
    this.layoutPaymentNudge = layoutPaymentNudge;
    this.progressPaymentNudge = progressPaymentNudge;
    this.textViewPaymentNudge = textViewPaymentNudge;
    this.textViewPaymentNudgeAmount = textViewPaymentNudgeAmount;
  }

  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static FooterBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static FooterBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent with attach false keeps the returned view the footer root,
    // which bind needs for its cast.
    View root = inflater.inflate(R.layout.footer, parent, false);
    if (attachToParent) parent.addView(root);
    return bind(root);
  }

  public static FooterBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.imageView_merchant_logo;
      ImageView imageViewMerchantLogo = ViewBindings.findChildViewById(rootView, id);
      if (imageViewMerchantLogo == null) break missingId;
      // findChildViewById searches only the root's descendants, so the root itself is used as
      // layoutPaymentNudge. It has no null check and can never cause the missing-view error.
      ConstraintLayout layoutPaymentNudge = (ConstraintLayout) rootView;
      id = R.id.progress_payment_nudge;
      ProgressBar progressPaymentNudge = ViewBindings.findChildViewById(rootView, id);
      if (progressPaymentNudge == null) break missingId;
      id = R.id.textView_payment_nudge;
      TextView textViewPaymentNudge = ViewBindings.findChildViewById(rootView, id);
      if (textViewPaymentNudge == null) break missingId;
      id = R.id.textView_payment_nudge_amount;
      TextView textViewPaymentNudgeAmount = ViewBindings.findChildViewById(rootView, id);
      if (textViewPaymentNudgeAmount == null) break missingId;
      return new FooterBinding((ConstraintLayout) rootView, imageViewMerchantLogo, layoutPaymentNudge, progressPaymentNudge, textViewPaymentNudge, textViewPaymentNudgeAmount);
    }
    // Suppose the merchant logo, progress bar and message are present but the amount text is not.
    // The checks stop at textView_payment_nudge_amount, and that name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
