/*
 * Reports the outcome of a device status update to the SDK's updateStatus callback.
 */
package com.elvevio.tridentity_headless.functional_repo

import com.google.gson.Gson
import com.elvevio.tridentity_headless.HeadlessTridentitySDK
import com.elvevio.tridentity_headless.model.CallbackResponse
import com.elvevio.tridentity_headless.model.ResponseObject
import retrofit2.Response

class UpdateStatusHandler(
    private val response: Response<*>,
    private val repository: DeviceRegistrationRepo,
    private val callbackResponse: CallbackResponse
) {
    fun handle() {
        if (response.isSuccessful) {
            // A successful update clears tokenValidated. It then overwrites the caller's
            // CallbackResponse with fixed success values before serializing it.
            repository.prefs.tokenValidated = false
            callbackResponse.code = "200"
            callbackResponse.message = "Status Updated"
            callbackResponse.status = "success"
            HeadlessTridentitySDK.getInstance().updateStatus?.onSuccess(
                Gson().toJson(callbackResponse).toString()
            )
        } else {
            // On failure, the server's error body is parsed as ResponseObject and re-serialized
            // for onError. The passed CallbackResponse is left untouched on this path.
            val jsonObject = repository.gson.fromJson(
                response.errorBody()?.string(), ResponseObject::class.java
            )
            HeadlessTridentitySDK.getInstance().updateStatus?.onError(Gson().toJson(jsonObject).toString())
        }
    }
}
