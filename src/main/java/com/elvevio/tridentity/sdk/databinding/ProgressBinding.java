/*
 * Binds the progress layout's ConstraintLayout root and its four required children so callers
 * reach them as typed fields instead of repeated lookups. Either inflate overload loads the layout
 * and passes the root to bind. bind looks up each child by id in a fixed order, then either builds
 * the binding or throws a NullPointerException naming the first id it could not find.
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

public final class ProgressBinding implements ViewBinding {
  private final ConstraintLayout rootView;

  public final ImageView imageViewFingerprint;
  public final ProgressBar progressBar;
  public final TextView textViewSubtitle;
  public final TextView textViewTitle;

  public ProgressBinding(ConstraintLayout rootView, ImageView imageViewFingerprint, ProgressBar progressBar, TextView textViewSubtitle, TextView textViewTitle) {
    this.rootView = rootView;
    this.imageViewFingerprint = imageViewFingerprint;
    this.progressBar = progressBar;
    this.textViewSubtitle = textViewSubtitle;
    this.textViewTitle = textViewTitle;
  }

  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static ProgressBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ProgressBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the parent only supplies layout params. Attaching
    // happens separately below, which means attachToParent true with a null parent fails at
    // addView.
    View root = inflater.inflate(R.layout.progress, parent, false);
    if (attachToParent) parent.addView(root);
    return bind(root);
  }

  public static ProgressBinding bind(View rootView) {
    int id;
    // id is reassigned before each lookup, so when a break leaves the block it still holds the
    // missing id. For example, if progressBar is absent the message ends in
    // <package>:id/progressBar.
    missingId: {
      id = R.id.imageView_fingerprint;
      ImageView imageViewFingerprint = ViewBindings.findChildViewById(rootView, id);
      if (imageViewFingerprint == null) break missingId;
      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) break missingId;
      id = R.id.textView_subtitle;
      TextView textViewSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (textViewSubtitle == null) break missingId;
      id = R.id.textView_title;
      TextView textViewTitle = ViewBindings.findChildViewById(rootView, id);
      if (textViewTitle == null) break missingId;
      // The cast assumes the root is a ConstraintLayout; any other root type throws
      // ClassCastException even when all four children exist.
      return new ProgressBinding((ConstraintLayout) rootView, imageViewFingerprint, progressBar, textViewSubtitle, textViewTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
