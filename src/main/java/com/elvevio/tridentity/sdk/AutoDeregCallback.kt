/*
 * Passes the result of a deregistration call to sdk.continueConfigSdkAfterAutoDereg with the same
 * activity, so configuration resumes whether the call succeeded or failed. Only the status string
 * differs between the three callbacks.
 */
package com.elvevio.tridentity.sdk

import android.app.Activity
import com.elvevio.tridentity_headless.di.DeregCallback

internal class AutoDeregCallback(
    private val sdk: BaseTridentSDK,
    private val activity: Activity
) : DeregCallback {
    override fun onSuccess(event: String) {
        sdk.continueConfigSdkAfterAutoDereg(
            activity,
            "deregApiSuccess event=$event message=${sdk.parseDeregApiMessage(
                event,
                "Biometric authentication disabled due to app reinstallation or data deletion. Please re-register to continue payments without OTP."
            )}"
        )
    }

    override fun onError(code: Int, error: String) {
        sdk.continueConfigSdkAfterAutoDereg(
            activity,
            "deregApiError code=$code error=$error"
        )
    }

    /**
     * Variant without a code: the raw error text is passed on unchanged.
     */
    override fun onError(error: String) {
        sdk.continueConfigSdkAfterAutoDereg(
            activity,
            "deregApiRawError raw=$error"
        )
    }
}
