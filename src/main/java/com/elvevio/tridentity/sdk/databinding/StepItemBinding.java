/*
 * Binds one step_item row: a LinearLayout root holding a step-number text view and a step-text
 * view. The constructor is private, so instances are created only through bind, which inflate also
 * calls. ScreenDialogBinding calls bind for each of its four included steps.
 */
package com.elvevio.tridentity.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.elvevio.tridentity.sdk.R;

public final class StepItemBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final LinearLayout rootLayout;
  public final TextView stepNumber;
  public final TextView stepText;

  private StepItemBinding(LinearLayout rootView, LinearLayout rootLayout, TextView stepNumber, TextView stepText) {
    this.rootView = rootView;
    this.rootLayout = rootLayout;
    this.stepNumber = stepNumber;
    this.stepText = stepText;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static StepItemBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static StepItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.step_item, parent, false);
    if (attachToParent) parent.addView(root);
    return bind(root);
  }

  public static StepItemBinding bind(View rootView) {
    int id;
    missingId: {
      // The cast runs before any lookup, so a root of another type fails with ClassCastException
      // instead of the missing-id error. rootLayout ends up as the same object as rootView.
      LinearLayout rootLayout = (LinearLayout) rootView;
      id = R.id.stepNumber;
      // stepNumber is checked first, so if both children are missing the message names stepNumber.
      TextView stepNumber = ViewBindings.findChildViewById(rootView, id);
      if (stepNumber == null) break missingId;
      id = R.id.stepText;
      TextView stepText = ViewBindings.findChildViewById(rootView, id);
      if (stepText == null) break missingId;
      return new StepItemBinding((LinearLayout) rootView, rootLayout, stepNumber, stepText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
