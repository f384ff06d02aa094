package com.elvevio.tridentity.sdk.utils

import com.elvevio.tridentity_headless.di.SimInfoCallBack

/**
 * Both handlers are empty, so SIM info results and errors end here.
 */
class SimInfoCallbackAdapter(private val manager: SimBindingManager) : SimInfoCallBack {
    override fun onSuccess(event: String) {
        // SIM info results are not used here
    }

    override fun onError(error: String) {
        // SIM info errors are not used here
    }
}
