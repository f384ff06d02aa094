/*
 * Passes both outcomes of a deregistration call on to the SDK's merchant notification, with the
 * raw API response string unchanged.
 */
package com.elvevio.tridentity_headless

import com.elvevio.tridentity_headless.di.BaseCallback
import com.elvevio.tridentity_headless.di.DeregCallback

class MerchantNotifyCallback(
    private val sdk: HeadlessTridentitySDK,
    private val callback: BaseCallback,
    private val merchantId: String,
    private val customerId: String
) : DeregCallback {
    override fun onSuccess(apiResponse: String) {
        sdk.notifyMerchantAfterAutoDereg(callback, merchantId, customerId, apiResponse)
    }

    /**
     * Makes the same call as onSuccess, so only the content of apiResponse differs between the two
     * outcomes.
     */
    override fun onError(apiResponse: String) {
        sdk.notifyMerchantAfterAutoDereg(callback, merchantId, customerId, apiResponse)
    }
}
