/*
 * Performs one device-registration call and hands its response to ResponseHandler. The elapsed
 * time covers building the API client and the mRegister call, but not the response handling.
 * Handling then runs on repository.dispatcher, so the SDK callbacks fire on that dispatcher.
 */
package com.elvevio.tridentity_headless.functional_repo

import com.elvevio.tridentity_headless.di.RepositoryFactory
import com.elvevio.tridentity_headless.model.DeviceRegistration
import kotlinx.coroutines.withContext

class RegisterDeviceAction(
    private val repository: DeviceRegistrationRepo,
    private val registration: DeviceRegistration,
    private val deviceToken: String?,
    private val callType: Int,
    private val apiPath: String?) {
    suspend fun run() {
        val startTime = System.currentTimeMillis()
        val api = RepositoryFactory.createTridentRepository(repository.context)
        val response = api.mRegister(registration, deviceToken)
        val durationMs = System.currentTimeMillis() - startTime
        withContext(repository.dispatcher) {
            ResponseHandler(
                repository,
                response,
                callType,
                timeTakenMs = durationMs,
                apiPath
            ).handle()
        }
    }
}
