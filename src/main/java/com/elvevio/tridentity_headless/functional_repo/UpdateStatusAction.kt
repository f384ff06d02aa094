/*
 * Sends a device status update and routes the response through UpdateStatusHandler on
 * repository.dispatcher. The request is built from stored preferences plus the caller's status
 * value and reference id. The caller's CallbackResponse is passed through for the handler to fill.
 */
package com.elvevio.tridentity_headless.functional_repo

import com.elvevio.tridentity_headless.HeadlessTridentitySDK
import com.elvevio.tridentity_headless.di.RepositoryFactory
import com.elvevio.tridentity_headless.model.CallbackResponse
import com.elvevio.tridentity_headless.model.DeviceIDInfo
import com.elvevio.tridentity_headless.model.UpdateStatus
import kotlinx.coroutines.withContext

class UpdateStatusAction(
    private val repository: DeviceRegistrationRepo,
    private val statusValue: String,
    private val referenceId: String,
    private val callbackResponse: CallbackResponse
) {
    suspend fun run() {
        val api = RepositoryFactory.createTridentRepository(repository.context)
        // The third argument is always the literal "true", and the stored device id is wrapped in
        // DeviceIDInfo.
        val status = UpdateStatus(
            repository.prefs.apiKey, statusValue, "true",
            referenceId, DeviceIDInfo(repository.prefs.deviceID), repository.prefs.uid
        )
        // bankId is read from the SDK config at call time and sent along with the request body.
        val bankId = HeadlessTridentitySDK.getInstance().configParams.bankId
        val response = api.updateDeviceStatus(status, bankId)
        withContext(repository.dispatcher) {
            UpdateStatusHandler(response, repository, callbackResponse).handle()
        }

    }
}
