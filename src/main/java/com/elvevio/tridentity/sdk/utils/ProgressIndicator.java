/*
 * Progress indicator contract in which hide and hideProgressIndicator both call dismiss, and
 * showProgressIndicator ignores both activity arguments and calls show.
 */
package com.elvevio.tridentity.sdk.utils;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

public interface ProgressIndicator {
    void show();

    void dismiss();

    default void hide() {
        dismiss();
    }

    default void showProgressIndicator(Activity activity, FragmentActivity fragmentActivity) {
        show();
    }

    default void hideProgressIndicator() {
        dismiss();
    }
}
