/*
 * Forwards both outcomes of an automatic deregistration to the SDK's merchant notification,
 * together with the apiKey and uid this callback was built with.
 */
package com.elvevio.tridentity_headless

import com.elvevio.tridentity_headless.di.BaseCallback
import com.elvevio.tridentity_headless.di.DeregCallback

/**
 * Auto de-registration with merchant notification.
 */
internal class AutoDeregNotifyCallback(
    private val sdk: HeadlessTridentitySDK,
    private val callback: BaseCallback,
    private val apiKey: String,
    private val uid: String
) : DeregCallback {
    override fun onSuccess(apiResponse: String) {
        // On either path the raw API response is passed along unchanged, so
        // notifyMerchantAfterAutoDereg is left to tell success from failure.
        sdk.notifyMerchantAfterAutoDereg(callback, apiKey, uid, apiResponse)
    }

    override fun onError(apiResponse: String) {
        sdk.notifyMerchantAfterAutoDereg(callback, apiKey, uid, apiResponse)
    }
}
