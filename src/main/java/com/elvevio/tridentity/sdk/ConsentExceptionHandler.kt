package com.elvevio.tridentity.sdk

import java.util.TimerTask

/**
 * Runs a second after a consent reply was posted and clears the consent loader, so it does not
 * stay up when the consent could not be shown.
 */
class ConsentExceptionHandler(private val viewModel: SdkViewModel) : TimerTask() {
    override fun run() {
        viewModel.loadingState.postValue(false)
    }
}
