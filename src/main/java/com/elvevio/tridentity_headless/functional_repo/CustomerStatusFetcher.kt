/*
 * Sends the given registration-check request, with the optional bankId, through a new Trident
 * repository, then passes the response to RegistrationStatusHandler on the registration repo's
 * dispatcher.
 */
package com.elvevio.tridentity_headless.functional_repo

import com.elvevio.tridentity_headless.di.RepositoryFactory
import com.elvevio.tridentity_headless.model.CheckRegistrationRequest
import kotlinx.coroutines.withContext

class CustomerStatusFetcher(
    private val handler: RegistrationRepo,
    private val request: CheckRegistrationRequest,
    private val bankId: String?
) {
    suspend fun fetch() {
        val repository = RepositoryFactory.createTridentRepository(handler.context)
        val response = repository.getCustomerStatus(request, bankId)
        withContext(handler.dispatcher) { RegistrationStatusHandler(response, handler)() }
    }
}
