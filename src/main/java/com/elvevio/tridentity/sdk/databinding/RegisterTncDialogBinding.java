/*
 * Binds the register terms dialog, exposing its LinearLayout root and eight required children: a
 * cancel text view, a register button, a checkbox and five text views. inflate loads the layout
 * unattached and passes the root to bind. bind builds the binding only when all eight children
 * exist; otherwise it throws a NullPointerException carrying the resource name of the first
 * missing id.
 */
package com.elvevio.tridentity.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.elvevio.tridentity.sdk.R;

/**
 * Binds layout/register_tandc_dialog_layout.
 */
public final class RegisterTncDialogBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final TextView buttonCancelTextView;
  public final Button buttonRegister;
  public final CheckBox radioButton;
  public final TextView tandc;
  public final TextView textView;
  public final TextView textView2;
  public final TextView textView3;
  public final TextView textView4;

  /**
   * The constructor is public, so callers may build an instance from views they already hold; null
   * and type checks happen only in bind.
   */
  public RegisterTncDialogBinding(LinearLayout rootView, TextView buttonCancelTextView, Button buttonRegister, CheckBox radioButton, TextView tandc, TextView textView, TextView textView2, TextView textView3, TextView textView4) {
    this.rootView = rootView;
    this.buttonCancelTextView = buttonCancelTextView;
    this.buttonRegister = buttonRegister;
    this.radioButton = radioButton;
    this.tandc = tandc;
    this.textView = textView;
    this.textView2 = textView2;
    this.textView3 = textView3;
    this.textView4 = textView4;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Equivalent to the three-argument overload with a null parent and no attaching.
   */
  public static RegisterTncDialogBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static RegisterTncDialogBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.register_tandc_dialog_layout, parent, false);
    if (attachToParent) parent.addView(root);
    return bind(root);
  }

  public static RegisterTncDialogBinding bind(View rootView) {
    int id;
    // With eight lookups in sequence, the reported id depends on order. If both radioButton and
    // textView4 are missing, only radioButton is named, because the break happens at the third
    // check.
    missingId: {
      id = R.id.buttonCancelTextView;
      TextView buttonCancelTextView = ViewBindings.findChildViewById(rootView, id);
      if (buttonCancelTextView == null) break missingId;
      id = R.id.buttonRegister;
      Button buttonRegister = ViewBindings.findChildViewById(rootView, id);
      if (buttonRegister == null) break missingId;
      // The view with this id must be a CheckBox or a subclass at runtime; otherwise the implicit
      // generic cast on assignment throws ClassCastException before the null check.
      id = R.id.radioButton;
      CheckBox radioButton = ViewBindings.findChildViewById(rootView, id);
      if (radioButton == null) break missingId;
      id = R.id.tandc;
      TextView tandc = ViewBindings.findChildViewById(rootView, id);
      if (tandc == null) break missingId;
      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) break missingId;
      id = R.id.textView2;
      TextView textView2 = ViewBindings.findChildViewById(rootView, id);
      if (textView2 == null) break missingId;
      id = R.id.textView3;
      TextView textView3 = ViewBindings.findChildViewById(rootView, id);
      if (textView3 == null) break missingId;
      id = R.id.textView4;
      TextView textView4 = ViewBindings.findChildViewById(rootView, id);
      if (textView4 == null) break missingId;
      return new RegisterTncDialogBinding((LinearLayout) rootView, buttonCancelTextView, buttonRegister, radioButton, tandc, textView, textView2, textView3, textView4);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
