/*
 * TimerTask that, when its timer fires, reports lockout error 304 to whatever registration
 * callback the SDK holds at that moment.
 */
package com.elvevio.tridentity.sdk.utils;

import com.elvevio.tridentity.sdk.TridentitySDK;
import com.elvevio.tridentity_headless.di.BaseCallback;

import java.util.TimerTask;

/**
 * Reports the biometric attempt limit error to the registration status callback.
 */
public final class BiometricLockoutTask extends TimerTask {
    @Override
    public final void run() {
        BaseCallback callback = TridentitySDK.Companion.getInstance().getRegistrationStatusCallback();
        // With no callback registered, the error is dropped without any report.
        if (callback != null) {
            callback.onError(Integer.parseInt("304"), "Biometric Authentication failed. Limit exceeded due to incorrect attempts");
        }
    }
}
