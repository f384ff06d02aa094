package com.elvevio.tridentity.sdk.ui.activity.register

import com.elvevio.tridentity_headless.di.SimInfoCallBack

/**
 * Receives SIM info results from the headless SDK on behalf of a RegisterActivity.
 */
class RegisterActivitySimCallback(private val registerActivity: RegisterActivity) : SimInfoCallBack {

    override fun onSuccess(event: String) {
        val tag = registerActivity.activityTag
    }

    override fun onError(error: String) {
        val tag = registerActivity.activityTag
    }
}
