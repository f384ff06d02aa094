package com.elvevio.tridentity_headless.functional_repo

import com.elvevio.tridentity_headless.di.RepositoryFactory
import com.elvevio.tridentity_headless.model.ConsentTnCRequest
import kotlinx.coroutines.withContext

/**
 * Requests consent and terms for the stored API key and passes the response to
 * ConsentFetchResultHandler.
 */
internal class FetchConsentTnCAction(private val sdk: RegistrationRepo) {

    /**
     * The network call runs in the caller's context; only result handling and callbacks switch to
     * sdk.dispatcher.
     */
    suspend fun fetchConsentTnC() {
        //Create repository to action api
        val repository = RepositoryFactory.createSdkRepository(sdk.context)
        //Create request object of call service api
        val consentRequest = ConsentTnCRequest(sdk.prefs.getApiKey())
        //Call get consent api
        val response = repository.getConsentV2(consentRequest)
        //Handle the response on the SDK's dispatcher
        withContext(sdk.dispatcher) { ConsentFetchResultHandler(sdk, response).handleResult() }
    }
}
