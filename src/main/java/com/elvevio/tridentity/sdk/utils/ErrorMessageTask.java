package com.elvevio.tridentity.sdk.utils;

import com.elvevio.tridentity.sdk.TridentitySDK;
import com.elvevio.tridentity_headless.di.BaseCallback;

import java.util.TimerTask;

/**
 * Reports the given error message to the registration status callback.
 */
public final class ErrorMessageTask extends TimerTask {
    public final String message;

    @Override
    public final void run() {
        BaseCallback callback = TridentitySDK.Companion.getInstance().getRegistrationStatusCallback();
        if (callback != null) {
            callback.onError(Integer.parseInt("311"), this.message);
        }
    }

    /**
     * @param message - Message passed to the callback.
     */
    public ErrorMessageTask(String message) {
        this.message = message;
    }
}
