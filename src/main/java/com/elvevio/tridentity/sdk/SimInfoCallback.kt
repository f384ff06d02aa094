/*
 * Accepts SIM info success and error events and does nothing with either.
 */
package com.elvevio.tridentity.sdk

import com.elvevio.tridentity_headless.di.SimInfoCallBack

/**
 * SIM info results are not used.
 */
class SimInfoCallback: SimInfoCallBack {
    override fun onSuccess(event: String) {
    }

    override fun onError(error: String) {
    }
}
