/*
 * On success, clears the progress flag and stores the token as not validated, ignoring the event
 * payload.
 */
package com.elvevio.tridentity.sdk.ui.activity.register

import com.elvevio.tridentity_headless.di.UpdateRegStatusResponse

class UpdateRegStatusHandler(private val viewModel: RegisterViewModel) : UpdateRegStatusResponse {
    override fun onSuccess(event: String) {
        viewModel.progressLiveData.postValue(false)
        viewModel.prefsUtil.setTokenValidated(false)
    }
}
