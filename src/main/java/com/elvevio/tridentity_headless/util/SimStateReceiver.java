/*
 * Abstract broadcast receiver, so subclasses must supply onReceive; it also exposes
 * SimStateListener.Companion as a static field.
 */
package com.elvevio.tridentity_headless.util;

import android.content.BroadcastReceiver;

public abstract class SimStateReceiver extends BroadcastReceiver {

    public static final SimStateListener.Companion companion;

    static {
        companion = SimStateListener.Companion;
    }
}
