/*
 * Abstract broadcast receiver base holding a static network state, shared process-wide and
 * initially 0.
 */
package com.elvevio.tridentity.sdk.utils;

import android.content.BroadcastReceiver;

public abstract class ConnectivityReceiver extends BroadcastReceiver {
    public static int networkState = 0;

    static {
        new ConnectivityReceiver$Companion(null);
    }
}
