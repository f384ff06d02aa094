/*
 * Handles the headless SDK's device-update responses for registration. A "200" response is parsed
 * into a ResponseObjectDevice, reported to the SDK as the "sms_token_fetched" progress step, and
 * posted to deviceLiveData. Errors clear the progress flag and post the raw JSON to errorLiveData.
 */
package com.elvevio.tridentity.sdk.ui.activity.register

import com.elvevio.tridentity.sdk.TridentitySDK
import com.elvevio.tridentity_headless.di.UpdateDevice
import com.elvevio.tridentity_headless.model.ResponseObjectDevice
import org.json.JSONObject

class UpdateDeviceHandler(private val viewModel: RegisterViewModel) : UpdateDevice {
    override fun onSuccess(event: String) {
        val jsonResponse = JSONObject(event)
        if (jsonResponse.getString("code") == "200") {
            // If parsing, the cast or the progress notification throws, the registration status
            // callback gets code 311 with the message, and nothing is posted to the ViewModel.
            try {
                val device: ResponseObjectDevice = viewModel.gson.fromJson(
                    event, ResponseObjectDevice::class.java
                )
                TridentitySDK.getInstance().notifyRegistrationProgress("sms_token_fetched")
                viewModel.deviceLiveData.postValue(device)
            } catch (e: Exception) {
                TridentitySDK.getInstance().registrationStatusCallback?.onError(311,e.message.toString())
            }
        }
    }

    override fun onError(error: String) {
        viewModel.progressLiveData.postValue(false)
        val errorResponse = JSONObject(error)
        viewModel.errorLiveData.postValue(errorResponse)
    }
}
