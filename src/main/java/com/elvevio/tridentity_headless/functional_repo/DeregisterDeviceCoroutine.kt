/*
 * Sends the deregistration request through a newly created trident repository, timing the network
 * round trip. It then passes the response and timing to DeregResponseCoroutine, which runs on the
 * repository's dispatcher.
 */
package com.elvevio.tridentity_headless.functional_repo

import com.elvevio.tridentity_headless.di.DeregCallback
import com.elvevio.tridentity_headless.di.RepositoryFactory
import com.elvevio.tridentity_headless.model.DeregisterDeviceRequest
import kotlinx.coroutines.withContext
import retrofit2.Response

class DeregisterDeviceCoroutine(
    private val repository: DeviceRegistrationRepo,
    private val request: DeregisterDeviceRequest,
    private val authToken: String?,
    private val autoDeregId: Long?,
    private val extractedApiPath: String,
    private val callback: DeregCallback? = null,
    private val clearLocalStorage: Boolean = false,
    private val customerId: String? = null
) {
    suspend fun execute() {
        val requestStartTime = System.currentTimeMillis()

        val tridentRepository = RepositoryFactory.createTridentRepository(repository.context)
        val response: Response<*> = tridentRepository.deRegisterDevice(request, authToken)

        // The duration covers only the network call, and it is passed on as time_taken_ms for the
        // logs.
        val duration = System.currentTimeMillis() - requestStartTime

        val responseHandler = DeregResponseCoroutine(
            repository = repository,
            response = response,
            autoDeregId = autoDeregId,
            duration = duration,
            extractedApiPath = extractedApiPath,
            callback = callback,
            clearLocalStorage = clearLocalStorage,
            customerId = customerId
        )

        // Changing to the repository's dispatcher means the shared response updates and callbacks
        // all run on that one dispatcher.
        withContext(repository.dispatcher) {
            responseHandler.execute()
        }
    }
}
