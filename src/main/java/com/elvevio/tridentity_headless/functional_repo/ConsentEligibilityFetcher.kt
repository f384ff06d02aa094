/*
 * Builds a consent eligibility request from the stored apiKey and custId and sends it through a
 * new SDK repository. It then runs ConsentEligibilityHandler on the repo's dispatcher with the
 * response and the caller's resultRef.
 */
package com.elvevio.tridentity_headless.functional_repo

import com.elvevio.tridentity_headless.di.RepositoryFactory
import com.elvevio.tridentity_headless.model.ConsentEligibilityRequest
import com.elvevio.tridentity_headless.model.ResponseObjectDevice
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.withContext

class ConsentEligibilityFetcher(
    private val handler: RegistrationRepo,
    private val resultRef: Ref.ObjectRef<String>
) {
    suspend fun fetch() {
        val repository = RepositoryFactory.createSdkRepository(handler.context)
        // apiKey and custId are read from prefs each time fetch runs.
        val request = ConsentEligibilityRequest(
            handler.prefs.apiKey,
            handler.prefs.custId
        )
        val response = repository.consentEligibilityV2(request, false)
        withContext(handler.dispatcher) { ConsentEligibilityHandler(handler, response, resultRef)() }
    }
}
