/*
 * Binds the co-brand header: a bank logo, a divider view beside it and an inner LinearLayout.
 * inflate builds the layout and hands its root to bind. bind finds the three children once and
 * fails with the name of the first one it cannot find.
 */
package com.elvevio.tridentity.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.elvevio.tridentity.sdk.R;

public final class CoBrandHeaderBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final ImageView bankLogo;
  public final View bankLogoDivider;
  public final LinearLayout coBrandLayout;

  private CoBrandHeaderBinding(LinearLayout rootView, ImageView bankLogo, View bankLogoDivider, LinearLayout coBrandLayout) {
    this.rootView = rootView;
    this.bankLogo = bankLogo;
    this.bankLogoDivider = bankLogoDivider;
    this.coBrandLayout = coBrandLayout;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static CoBrandHeaderBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static CoBrandHeaderBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // attachToParent is applied by hand after inflation, so bind always gets the inflated header
    // root rather than the parent.
    View root = inflater.inflate(R.layout.co_brand_header, parent, false);
    if (attachToParent) parent.addView(root);
    return bind(root);
  }

  public static CoBrandHeaderBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.bankLogo;
      ImageView bankLogo = ViewBindings.findChildViewById(rootView, id);
      if (bankLogo == null) break missingId;
      id = R.id.bankLogoDivider;
      // The divider is held as a plain View, so any view type under that id passes the check.
      View bankLogoDivider = ViewBindings.findChildViewById(rootView, id);
      if (bankLogoDivider == null) break missingId;
      id = R.id.coBrandLayout;
      LinearLayout coBrandLayout = ViewBindings.findChildViewById(rootView, id);
      if (coBrandLayout == null) break missingId;
      return new CoBrandHeaderBinding((LinearLayout) rootView, bankLogo, bankLogoDivider, coBrandLayout);
    }
    // Reached only through a break; id still holds the id whose lookup came back null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
