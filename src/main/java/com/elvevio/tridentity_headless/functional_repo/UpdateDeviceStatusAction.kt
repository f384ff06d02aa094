/*
 * Sends the device's customer status to the backend and passes the HTTP response to
 * UpdateStatusResponseHandler. The request is built from values stored in the repository's prefs.
 * The network call runs in the caller's coroutine context, and only the response handling switches
 * to the repository's dispatcher.
 */
package com.elvevio.tridentity_headless.functional_repo

import com.elvevio.tridentity_headless.HeadlessTridentitySDK
import com.elvevio.tridentity_headless.di.RepositoryFactory
import com.elvevio.tridentity_headless.model.CallbackResponse
import com.elvevio.tridentity_headless.model.DeviceIDInfo
import com.elvevio.tridentity_headless.model.UpdateStatus
import kotlinx.coroutines.withContext

class UpdateDeviceStatusAction(
    private val state: RegistrationRepo,
    private val statusType: String,
    private val statusMsg: String,
    private val callbackResponse: CallbackResponse
) {
    suspend fun run() {
        val tridentityRepo = RepositoryFactory.createTridentRepository(context = state.context)
        // Consent is always sent as "true". The status type and reason come from the constructor.
        val updateStatus =
            UpdateStatus(
                clientId = state.prefs.apiKey,
                customerStatus = statusType,
                consent = "true",
                reason = statusMsg,
                deviceInfo = DeviceIDInfo(state.prefs.deviceID),
                uid = state.prefs.UID

            )
        val response = tridentityRepo.updateDeviceStatus(
            updateStatus,
            bankId = HeadlessTridentitySDK.getInstance().configParams.bankId
        )
        withContext(state.dispatcher) {
            UpdateStatusResponseHandler(
                response,
                state,
                callbackResponse
            ).handle()
        }
    }
}
