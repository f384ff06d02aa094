/*
 * Wraps a row of two MaterialButtons, the primary and the secondary action, behind one
 * ViewBinding. The SIM-binding sheet and the result screen each bind their own copy of this row.
 * Each bind searches only below the root it is given, so the same button ids resolve to that
 * copy's buttons.
 */
package com.elvevio.tridentity.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.elvevio.tridentity.sdk.R;
import com.google.android.material.button.MaterialButton;

public final class BottomButtonsBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final MaterialButton btnPrimaryAction;
  public final MaterialButton btnSecondaryAction;

  private BottomButtonsBinding(LinearLayout rootView, MaterialButton btnPrimaryAction, MaterialButton btnSecondaryAction) {
    this.rootView = rootView;
    this.btnPrimaryAction = btnPrimaryAction;
    this.btnSecondaryAction = btnSecondaryAction;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static BottomButtonsBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static BottomButtonsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout params; the next line does the attaching when asked.
    View root = inflater.inflate(R.layout.bottom_buttons, parent, false);
    if (attachToParent) parent.addView(root);
    return bind(root);
  }

  public static BottomButtonsBinding bind(View rootView) {
    int id;
    // The primary button is checked before the secondary, so when both are gone the error names
    // btnPrimaryAction.
    missingId: {
      id = R.id.btnPrimaryAction;
      MaterialButton btnPrimaryAction = ViewBindings.findChildViewById(rootView, id);
      if (btnPrimaryAction == null) break missingId;
      id = R.id.btnSecondaryAction;
      MaterialButton btnSecondaryAction = ViewBindings.findChildViewById(rootView, id);
      if (btnSecondaryAction == null) break missingId;
      // The cast throws ClassCastException if the row root is not a LinearLayout.
      return new BottomButtonsBinding((LinearLayout) rootView, btnPrimaryAction, btnSecondaryAction);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
