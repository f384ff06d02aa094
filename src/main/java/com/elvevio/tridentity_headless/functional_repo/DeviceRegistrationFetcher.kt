/*
 * Posts a device registration with the optional bankId through a new Trident repository, then runs
 * RegistrationResponseHandler on the repo's dispatcher.
 */
package com.elvevio.tridentity_headless.functional_repo

import com.elvevio.tridentity_headless.di.RepositoryFactory
import com.elvevio.tridentity_headless.model.DeviceRegistration
import kotlinx.coroutines.withContext

class DeviceRegistrationFetcher(
    private val handler: RegistrationRepo,
    private val registration: DeviceRegistration,
    private val bankId: String?,
    private val registrationType: Int
) {
    suspend fun fetch() {
        val repository = RepositoryFactory.createTridentRepository(handler.context)
        val response = repository.mRegister(registration, bankId)
        // registrationType is only passed on here; the handler uses it to choose the device
        // update, binding status or FCM callback.
        withContext(handler.dispatcher) { RegistrationResponseHandler(handler, response, registrationType).handle() }
    }
}
