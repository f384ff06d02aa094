/*
 * Binds the open-settings bottom sheet: the ConstraintLayout root, a scrim view, two material
 * buttons, an icon, three text views, a scroll view, a nested bottom-buttons binding and four
 * nested step bindings. bind resolves each required view by id in order. Included layouts are
 * bound immediately with their own binding classes, so a failure inside a nested layout surfaces
 * from that class rather than from here. The constructor then sets three more fields that bind
 * does not check: rootLayout, which is the root itself, and divider and header, both found with
 * findViewById on the root.
 */
package com.elvevio.tridentity.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.elvevio.tridentity.sdk.R;
import com.google.android.material.button.MaterialButton;

/**
 * Binds layout/tridentity_bottomsheet_open_settings. Fields carry the names their readers use:
 * iconView = conditionIcon, titleView = conditionInstruction, messageView = conditionTitle,
 * footerView = disclaimerText, scrollView = guidedSetupScroll, stepOne..stepFour = step1..step4.
 */
public final class ScreenDialogBinding implements ViewBinding {
  private final ConstraintLayout rootView;

  public final View bottomSheetScrim;
  public final MaterialButton btnPrimaryAction;
  public final MaterialButton btnSecondaryAction;
  public final ImageView iconView;
  public final TextView titleView;
  public final TextView messageView;
  public final TextView footerView;
  public final BottomButtonsBinding guidedBottomLayout;
  public final ScrollView scrollView;
  public final StepItemBinding stepOne;
  public final StepItemBinding stepTwo;
  public final StepItemBinding stepThree;
  public final StepItemBinding stepFour;
  public final ConstraintLayout rootLayout;
  public final View divider;
  public final CoBrandHeaderBinding header;

  public ScreenDialogBinding(ConstraintLayout rootView, View bottomSheetScrim, MaterialButton btnPrimaryAction, MaterialButton btnSecondaryAction, ImageView iconView, TextView titleView, TextView messageView, TextView footerView, BottomButtonsBinding guidedBottomLayout, ScrollView scrollView, StepItemBinding stepOne, StepItemBinding stepTwo, StepItemBinding stepThree, StepItemBinding stepFour) {
    this.rootView = rootView;
    this.bottomSheetScrim = bottomSheetScrim;
    this.btnPrimaryAction = btnPrimaryAction;
    this.btnSecondaryAction = btnSecondaryAction;
    this.iconView = iconView;
    this.titleView = titleView;
    this.messageView = messageView;
    this.footerView = footerView;
    this.guidedBottomLayout = guidedBottomLayout;
    this.scrollView = scrollView;
    this.stepOne = stepOne;
    this.stepTwo = stepTwo;
    this.stepThree = stepThree;
    this.stepFour = stepFour;
    // rootLayout and getRoot return the same ConstraintLayout instance.
    this.rootLayout = rootView;
    // Unlike the bind lookups, findViewById also matches the root itself and is not null-checked,
    // so divider is null when the layout has no view with this id.
    this.divider = rootView.findViewById(R.id.divider);
    // The header is resolved during construction, so building an instance directly also binds the
    // header from whatever findViewById returns for that id.
    this.header = CoBrandHeaderBinding.bind(rootView.findViewById(R.id.header));
  }

  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static ScreenDialogBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ScreenDialogBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.tridentity_bottomsheet_open_settings, parent, false);
    if (attachToParent) parent.addView(root);
    return bind(root);
  }

  /**
   * Checks run in the order below. For example, with only step3 missing, steps one and two are
   * already bound when the break reports <package>:id/step3.
   */
  public static ScreenDialogBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.bottomSheetScrim;
      View bottomSheetScrim = ViewBindings.findChildViewById(rootView, id);
      if (bottomSheetScrim == null) break missingId;
      id = R.id.btnPrimaryAction;
      MaterialButton btnPrimaryAction = ViewBindings.findChildViewById(rootView, id);
      if (btnPrimaryAction == null) break missingId;
      id = R.id.btnSecondaryAction;
      MaterialButton btnSecondaryAction = ViewBindings.findChildViewById(rootView, id);
      if (btnSecondaryAction == null) break missingId;
      id = R.id.conditionIcon;
      ImageView iconView = ViewBindings.findChildViewById(rootView, id);
      if (iconView == null) break missingId;
      id = R.id.conditionInstruction;
      TextView titleView = ViewBindings.findChildViewById(rootView, id);
      if (titleView == null) break missingId;
      id = R.id.conditionTitle;
      TextView messageView = ViewBindings.findChildViewById(rootView, id);
      if (messageView == null) break missingId;
      id = R.id.disclaimerText;
      TextView footerView = ViewBindings.findChildViewById(rootView, id);
      if (footerView == null) break missingId;
      id = R.id.guidedBottomLayout;
      // An included layout is fetched as a plain View, and BottomButtonsBinding.bind turns it into
      // a typed binding before the next lookup.
      View guidedBottomLayout = ViewBindings.findChildViewById(rootView, id);
      if (guidedBottomLayout == null) break missingId;
      BottomButtonsBinding binding_guidedBottomLayout = BottomButtonsBinding.bind(guidedBottomLayout);
      id = R.id.guidedSetupScroll;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) break missingId;
      id = R.id.step1;
      View stepOne = ViewBindings.findChildViewById(rootView, id);
      if (stepOne == null) break missingId;
      // StepItemBinding.bind casts the included root to LinearLayout and requires stepNumber and
      // stepText inside it. If either is missing it throws its own NullPointerException, which
      // propagates from here unchanged.
      StepItemBinding binding_stepOne = StepItemBinding.bind(stepOne);
      id = R.id.step2;
      View stepTwo = ViewBindings.findChildViewById(rootView, id);
      if (stepTwo == null) break missingId;
      StepItemBinding binding_stepTwo = StepItemBinding.bind(stepTwo);
      id = R.id.step3;
      View stepThree = ViewBindings.findChildViewById(rootView, id);
      if (stepThree == null) break missingId;
      StepItemBinding binding_stepThree = StepItemBinding.bind(stepThree);
      id = R.id.step4;
      View stepFour = ViewBindings.findChildViewById(rootView, id);
      if (stepFour == null) break missingId;
      StepItemBinding binding_stepFour = StepItemBinding.bind(stepFour);
      // The nested bindings are passed in place of the raw included views, and the cast requires a
      // ConstraintLayout root.
      return new ScreenDialogBinding((ConstraintLayout) rootView, bottomSheetScrim, btnPrimaryAction, btnSecondaryAction, iconView, titleView, messageView, footerView, binding_guidedBottomLayout, scrollView, binding_stepOne, binding_stepTwo, binding_stepThree, binding_stepFour);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
