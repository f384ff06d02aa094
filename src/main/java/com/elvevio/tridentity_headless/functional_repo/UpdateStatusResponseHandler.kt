/*
 * Turns the update-status HTTP response into a JSON callback on the SDK's updateStatus listener.
 * On success it fills the CallbackResponse it was given. On failure it parses the error body into
 * a ResponseObject and sends that instead.
 */
package com.elvevio.tridentity_headless.functional_repo

import com.google.gson.Gson
import com.elvevio.tridentity_headless.HeadlessTridentitySDK
import com.elvevio.tridentity_headless.model.CallbackResponse
import com.elvevio.tridentity_headless.model.ResponseObject
import retrofit2.Response

class UpdateStatusResponseHandler(
    private val response: Response<*>,
    private val repository: RegistrationRepo,
    private val callbackResponse: CallbackResponse
) {

    fun handle() {
        if (response.isSuccessful) {
            // A successful status change marks the stored token as no longer validated.
            repository.prefs.tokenValidated = false
            callbackResponse.apply {
                code = "200"
                message = "Status Updated"
                status = "success"
            }
            HeadlessTridentitySDK.getInstance().updateStatus?.onSuccess(Gson().toJson(callbackResponse).toString())
        } else {
            val responseObject: ResponseObject? =
                repository.gson.fromJson(response.errorBody()?.string(), ResponseObject::class.java)
            HeadlessTridentitySDK.getInstance().updateStatus?.onError(Gson().toJson(responseObject).toString())
        }
    }


}
