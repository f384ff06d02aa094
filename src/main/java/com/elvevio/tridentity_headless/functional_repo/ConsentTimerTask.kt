/*
 * Timer callback that, on each run, launches an IO coroutine to fetch the consent terms, routing
 * failures to ConsentExceptionHandler together with the SDK's consent callback.
 */
package com.elvevio.tridentity_headless.functional_repo

import com.elvevio.tridentity_headless.HeadlessTridentitySDK

import java.util.TimerTask

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ConsentTimerTask(
    private val repository: RegistrationRepo
) : TimerTask() {
    override fun run() {
        // Each run overwrites repository.job with the newly launched job, so only the latest
        // launch is held there.
        repository.job = CoroutineScope(
            Dispatchers.IO + ConsentExceptionHandler(
                repository = repository,
                consentCallBack = HeadlessTridentitySDK.getInstance().consentCallBack
            )
        ).launch {
            FetchConsentTnCAction(repository).fetchConsentTnC()
        }
    }
}
