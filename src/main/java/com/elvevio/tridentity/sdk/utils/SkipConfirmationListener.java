/*
 * Callback that reports a boolean confirmation through its mDismiss method.
 */
package com.elvevio.tridentity.sdk.utils;

public interface SkipConfirmationListener {
    void mDismiss(boolean confirm);
}
