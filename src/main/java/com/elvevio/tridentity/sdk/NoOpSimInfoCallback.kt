/*
 * Provides a SimInfoCallBack for callers that need one but have no use for either result.
 */
package com.elvevio.tridentity.sdk

import com.elvevio.tridentity_headless.di.SimInfoCallBack

/**
 * SimInfoCallBack that ignores both results.
 */
class NoOpSimInfoCallback : SimInfoCallBack {
    override fun onSuccess(simDetails: String) {
    }
    
    override fun onError(error: String) {
    }
}
