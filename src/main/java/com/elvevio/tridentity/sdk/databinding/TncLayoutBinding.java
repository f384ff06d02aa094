/*
 * Binds tnc_layout, keeping its LinearLayout root and seven required children: two buttons, an
 * image, three text views, and a ScrollView held in textView7. The private constructor leaves bind
 * as the only factory, and inflate loads the layout without attaching and delegates to it. bind
 * either returns a fully populated binding or throws a NullPointerException naming the first id
 * not found.
 */
package com.elvevio.tridentity.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.elvevio.tridentity.sdk.R;

public final class TncLayoutBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final Button buttonCancel;
  public final Button buttonRegister;
  public final ImageView imageView5;
  public final TextView textView;
  public final TextView textView3;
  public final TextView textView4;
  /**
   * The field is typed as ScrollView despite its name, matching the view type bind expects for
   * R.id.textView7.
   */
  public final ScrollView textView7;

  private TncLayoutBinding(LinearLayout rootView, Button buttonCancel, Button buttonRegister, ImageView imageView5, TextView textView, TextView textView3, TextView textView4, ScrollView textView7) {
    this.rootView = rootView;
    this.buttonCancel = buttonCancel;
    this.buttonRegister = buttonRegister;
    this.imageView5 = imageView5;
    this.textView = textView;
    this.textView3 = textView3;
    this.textView4 = textView4;
    this.textView7 = textView7;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static TncLayoutBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static TncLayoutBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached; attachToParent true with a null parent fails at addView, so
    // pass a parent whenever attaching.
    View root = inflater.inflate(R.layout.tnc_layout, parent, false);
    if (attachToParent) parent.addView(root);
    return bind(root);
  }

  public static TncLayoutBinding bind(View rootView) {
    int id;
    // The seven lookups run in sequence. For example, if textView3 and textView7 are both absent,
    // the break after the fifth check reports textView3, and textView7 is never searched.
    missingId: {
      id = R.id.buttonCancel;
      Button buttonCancel = ViewBindings.findChildViewById(rootView, id);
      if (buttonCancel == null) break missingId;
      id = R.id.buttonRegister;
      Button buttonRegister = ViewBindings.findChildViewById(rootView, id);
      if (buttonRegister == null) break missingId;
      id = R.id.imageView5;
      ImageView imageView5 = ViewBindings.findChildViewById(rootView, id);
      if (imageView5 == null) break missingId;
      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) break missingId;
      id = R.id.textView3;
      TextView textView3 = ViewBindings.findChildViewById(rootView, id);
      if (textView3 == null) break missingId;
      id = R.id.textView4;
      TextView textView4 = ViewBindings.findChildViewById(rootView, id);
      if (textView4 == null) break missingId;
      id = R.id.textView7;
      // A view with this id that is not a ScrollView makes the assignment throw ClassCastException
      // rather than reaching the null check.
      ScrollView textView7 = ViewBindings.findChildViewById(rootView, id);
      if (textView7 == null) break missingId;
      return new TncLayoutBinding((LinearLayout) rootView, buttonCancel, buttonRegister, imageView5, textView, textView3, textView4, textView7);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
