/*
 * Wraps the progress dialog layout, rooted in a FrameLayout, as a view binding: inflate creates
 * the view and bind wraps an existing root, which getRoot returns.
 */
package com.elvevio.tridentity.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.viewbinding.ViewBinding;
import com.elvevio.tridentity.sdk.R;

/**
 * Binds layout/layout_progress_dialog.
 */
public final class TridentityLayoutProgressDialogBinding implements ViewBinding {
  private final FrameLayout rootView;


  private TridentityLayoutProgressDialogBinding(FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  public FrameLayout getRoot() {
    return rootView;
  }

  public static TridentityLayoutProgressDialogBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static TridentityLayoutProgressDialogBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches; the view is added afterwards, so parent must be non-null when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.layout_progress_dialog, parent, false);
    if (attachToParent) parent.addView(root);
    return bind(root);
  }

  public static TridentityLayoutProgressDialogBinding bind(View rootView) {
    // The cast throws ClassCastException unless the root is a FrameLayout.
    return new TridentityLayoutProgressDialogBinding((FrameLayout) rootView);
  }
}
