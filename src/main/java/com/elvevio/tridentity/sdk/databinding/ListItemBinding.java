/*
 * Binds the processing row: a progress bar with a title and a subtitle. inflate builds the row and
 * passes it to bind, while MainScreenBinding binds the row already in its sheet under
 * R.id.processingConstraint. bind throws NullPointerException naming the first of the three views
 * it cannot find.
 */
package com.elvevio.tridentity.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.elvevio.tridentity.sdk.R;

public final class ListItemBinding implements ViewBinding {
  private final ConstraintLayout rootView;

  public final ProgressBar progressBar;
  public final TextView textViewVerifySubtitle;
  public final TextView textViewVerifyTitle;

  public ListItemBinding(ConstraintLayout rootView, ProgressBar progressBar, TextView textViewVerifySubtitle, TextView textViewVerifyTitle) {
    this.rootView = rootView;
    this.progressBar = progressBar;
    this.textViewVerifySubtitle = textViewVerifySubtitle;
    this.textViewVerifyTitle = textViewVerifyTitle;
  }

  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static ListItemBinding inflate(LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  public static ListItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // Attach stays false here, so the inflated row, not the parent, is what bind receives.
    View root = inflater.inflate(R.layout.list_item, parent, false);
    if (attachToParent) parent.addView(root);
    return bind(root);
  }

  public static ListItemBinding bind(View rootView) {
    int id;
    // Lookups run progress bar, then subtitle, then title. With the subtitle absent, the message
    // names textView_verify_subtitle even if the title is absent too.
    missingId: {
      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) break missingId;
      id = R.id.textView_verify_subtitle;
      TextView textViewVerifySubtitle = ViewBindings.findChildViewById(rootView, id);
      if (textViewVerifySubtitle == null) break missingId;
      id = R.id.textView_verify_title;
      TextView textViewVerifyTitle = ViewBindings.findChildViewById(rootView, id);
      if (textViewVerifyTitle == null) break missingId;
      // ClassCastException here if the row root is not a ConstraintLayout.
      return new ListItemBinding((ConstraintLayout) rootView, progressBar, textViewVerifySubtitle, textViewVerifyTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
