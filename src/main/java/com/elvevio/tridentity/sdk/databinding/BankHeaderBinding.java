/*
 * Gives typed handles to the bank header's back icon, bank logo, network logo and bank name.
 * inflate builds the header layout and passes its root to bind, which looks each child up once.
 * MainScreenBinding calls bind directly on a header already placed inside the SIM-binding sheet.
 */
package com.elvevio.tridentity.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.elvevio.tridentity.sdk.R;

public final class BankHeaderBinding implements ViewBinding {
  private final ConstraintLayout rootView;

  public final ImageView ivHeaderBack;
  public final ImageView ivHeaderBankLogo;
  public final ImageView ivHeaderNetworkLogo;
  public final TextView tvHeaderBankName;

  public BankHeaderBinding(ConstraintLayout rootView, ImageView ivHeaderBack, ImageView ivHeaderBankLogo, ImageView ivHeaderNetworkLogo, TextView tvHeaderBankName) {
    this.rootView = rootView;
    this.ivHeaderBack = ivHeaderBack;
    this.ivHeaderBankLogo = ivHeaderBankLogo;
    this.ivHeaderNetworkLogo = ivHeaderNetworkLogo;
    this.tvHeaderBankName = tvHeaderBankName;
  }

  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the XML layout params of the root are not applied and the header
   * stays detached.
   */
  public static BankHeaderBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static BankHeaderBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // Attach is false even when attaching, so the parent only supplies layout params and the
    // inflated root, not the parent, is returned. addView then attaches it; a true flag with a
    // null parent throws NullPointerException.
    View root = inflater.inflate(R.layout.bank_header, parent, false);
    if (attachToParent) parent.addView(root);
    return bind(root);
  }

  public static BankHeaderBinding bind(View rootView) {
    int id;
    // Each lookup sets id first, so a break out of this block leaves id naming the first view that
    // was not found.
    missingId: {
      id = R.id.ivHeaderBack;
      ImageView ivHeaderBack = ViewBindings.findChildViewById(rootView, id);
      if (ivHeaderBack == null) break missingId;
      id = R.id.ivHeaderBankLogo;
      ImageView ivHeaderBankLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivHeaderBankLogo == null) break missingId;
      id = R.id.ivHeaderNetworkLogo;
      ImageView ivHeaderNetworkLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivHeaderNetworkLogo == null) break missingId;
      id = R.id.tvHeaderBankName;
      TextView tvHeaderBankName = ViewBindings.findChildViewById(rootView, id);
      if (tvHeaderBankName == null) break missingId;
      return new BankHeaderBinding((ConstraintLayout) rootView, ivHeaderBack, ivHeaderBankLogo, ivHeaderNetworkLogo, tvHeaderBankName);
    }
    // With only the bank name absent, id is R.id.tvHeaderBankName here and the message ends with
    // id/tvHeaderBankName as getResourceName resolves it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
