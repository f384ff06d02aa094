/*
 * Turns the headless consent-eligibility result into view-model updates. Both paths clear the
 * loading flag. A success with code 200 posts the parsed ConsentEligibility to transactionState,
 * and an error goes to the registration status callback.
 */
package com.elvevio.tridentity.sdk

import com.google.gson.Gson
import com.elvevio.tridentity_headless.di.CheckConsentEligibilityCallBack
import com.elvevio.tridentity_headless.model.ConsentEligibility
import org.json.JSONObject

class ConsentEligibilityCallback(private val viewModel: SdkViewModel) : CheckConsentEligibilityCallBack {
    override fun onSuccess(event: String) {
        viewModel.loading.postValue(false)
        val jsonObject = JSONObject(event)
        val code = jsonObject.getInt("code")
        // Any other code only stops loading; nothing is posted.
        if (code == 200) {
            // data is read as text and parsed again, then its consentEligibility entry is read as
            // text and parsed by Gson.
            val data = JSONObject(jsonObject.getString("data"))
            val consentEligibilityResponse: ConsentEligibilityResponseType = ConsentEligibilityResponseType()
            val gson: Gson = Gson()
            val consentEligibilityObject: ConsentEligibility =
                gson.fromJson<ConsentEligibility>(
                    data.getString("consentEligibility"), consentEligibilityResponse.type
                )
            viewModel.transactionState.postValue(consentEligibilityObject)
        }
    }

    override fun onError(error: String) {
        val jsonObject = JSONObject(error)
        viewModel.loading.postValue(false)
        val message = jsonObject.getString("message")
        // The code is read as a string and converted, so a non-numeric code throws
        // NumberFormatException.
        TridentitySDK.getInstance().getRegistrationStatusCallback()?.onError(
            jsonObject.getString("code").toInt(),
            message
        )
    }
}
