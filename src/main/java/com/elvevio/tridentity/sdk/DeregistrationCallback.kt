/*
 * Resumes SDK configuration after an automatic deregistration whatever its outcome. Success, coded
 * error and raw error each call continueConfigSdkAfterAutoDereg with the activity and a diagnostic
 * string naming the outcome.
 */
package com.elvevio.tridentity.sdk

import android.app.Activity
import com.elvevio.tridentity_headless.di.DeregCallback

/**
 * Handles callbacks from deregApi. Completion always continues config chain.
 */
class DeregistrationCallback(private val sdk: BaseTridentSDK, private val activity: Activity) : DeregCallback {
    override fun onSuccess(event: String) {
        // The success string embeds the parsed deregistration message, with the given sentence
        // supplied as parseDeregApiMessage's second argument.
        sdk.continueConfigSdkAfterAutoDereg(
            activity,
            "deregApiSuccess event=$event message=${sdk.parseDeregApiMessage(event, "Fingerprint is disabled due to app reinstallation or device change. Set it up again to make payments without OTP.")}"
        )
    }

    override fun onError(code: Int, error: String) {
        sdk.continueConfigSdkAfterAutoDereg(activity, "deregApiError code=$code error=$error")
    }

    override fun onError(error: String) {
        sdk.continueConfigSdkAfterAutoDereg(activity, "deregApiRawError raw=$error")
    }
}
