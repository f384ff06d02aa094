/*
 * Abstract broadcast receiver base holding a static SIM state, shared process-wide and initially
 * 0.
 */
package com.elvevio.tridentity.sdk.utils;

import android.content.BroadcastReceiver;

public abstract class SimStateReceiver extends BroadcastReceiver {
    public static int simState = 0;

    static {
        Object companion = SimStateListener.Companion;
    }
}
