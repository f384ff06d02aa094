/*
 * Turns registration-status payloads from the headless SDK into RegisterViewModel LiveData
 * updates. A "200" success, or an error whose code is 201 through 218, is parsed by Gson into a
 * DeviceStatus and posted. Any other error is posted to errorLiveData as raw JSON.
 */
package com.elvevio.tridentity.sdk.ui.activity.register

import com.elvevio.tridentity_headless.di.RegistrationStatusCallBack
import com.elvevio.tridentity_headless.model.DeviceStatus
import org.json.JSONObject

public class RegistrationStatusHandler(private val viewModel: RegisterViewModel) : RegistrationStatusCallBack {

    override fun onSuccess(event: String) {
        val response = JSONObject(event)
        // A success payload with any code other than "200" posts nothing, so the progress flag
        // keeps its last value.
        if (response.getString("code") == "200") {
            val status: DeviceStatus = viewModel.gson.fromJson(
                event,
                DeviceStatus::class.java
            )
            viewModel.progressLiveData.postValue(false)
            viewModel.deviceStatusLiveData.postValue(status)
        }

    }

    override fun onError(error: String) {
        val response = JSONObject(error)
        viewModel.progressLiveData.postValue(false)
        val code = response.getString("code")
        // For example, code "205" becomes a DeviceStatus update, while "500" reaches
        // errorLiveData.
        if (code.toInt() in 201..218) {
            val status: DeviceStatus = viewModel.gson.fromJson(
                error,
                DeviceStatus::class.java
            )
            viewModel.deviceStatusLiveData.postValue(status)
        } else {
            viewModel.errorLiveData.postValue(response)
        }

    }


}
