/*
 * Broadcast receiver whose onReceive ignores every broadcast and does nothing with the context or
 * intent.
 */
package com.elvevio.tridentity.sdk.ui.activity.register;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ScreenStateReceiver extends BroadcastReceiver {
    public final void onReceive(Context context, Intent intent) {
    }
}
