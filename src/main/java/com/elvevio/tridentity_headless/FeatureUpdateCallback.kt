/*
 * Turns the outcome of a token step into either a feature fetch or a device re-registration,
 * choosing the branch by featureType. The file's own comment gives the meaning of the values: 0
 * means fetch features and 3 means update the device registration. On failure, it rebuilds the
 * error JSON as a CallbackResponse and sends it to the SDK callback for the same type. Any other
 * featureType value is ignored by both onSuccess and onError.
 */
package com.elvevio.tridentity_headless

import com.google.gson.Gson
import com.elvevio.tridentity_headless.di.TokenCallback
import com.elvevio.tridentity_headless.functional_repo.FetchFeaturesTask
import com.elvevio.tridentity_headless.functional_repo.DeviceRegistrationRepo
import com.elvevio.tridentity_headless.model.CallbackResponse
import com.elvevio.tridentity_headless.util.EventType
import com.elvevio.tridentity_headless.util.Severity
import com.elvevio.tridentity_headless.util.Status
import com.elvevio.tridentity_headless.util.logEvents
import com.elvevio.tridentity_headless.util.scheduleOnce
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject

// featureType 0 fetches features, 3 updates the device registration
class FeatureUpdateCallback(
    private val featureType: Int,
    private val sdk: HeadlessTridentitySDK
): TokenCallback {

    override fun onSuccess(event: String) {
        if (featureType == 0){
            logEvents(
                sdk.context, "GetFeatures",
                "GET_FEATURES",
                sdk.preferenceHelper.apiKey,
                sdk.preferenceHelper.uid, null,
                System.currentTimeMillis().toString(),
                Severity.Low.name,
                null, EventType.Info.name,
                null,
                Status.Initiated.name
            )
            // A new repository is built on every success, using the main dispatcher.
            val tridentityRepository =
                DeviceRegistrationRepo(sdk.context, Dispatchers.Main)
            // If the new repository exposes a job, it is cancelled before the fetch is queued; if
            // job is null, nothing happens.
            tridentityRepository.job?.cancel()
            // FetchFeaturesTask is queued for one run through scheduleOnce, with a delay argument
            // of 2000L.
            scheduleOnce(FetchFeaturesTask(tridentityRepository), 2000L)
        } else if (featureType == 3){
            // sdk.updateDevice must be set before a type-3 success arrives, because the !! throws
            // a NullPointerException when it is null.
            sdk.mRegister(sdk.context, sdk.updateDevice!!)
        }
    }

    override fun onError(error: String) {
        // The error must be a JSON object with "code" and "message" string fields, or JSONObject
        // and getString throw a JSONException.
        val responseJSONObject = JSONObject(error)
        val callbackResponse = CallbackResponse()
        callbackResponse.apply {
            code = responseJSONObject.getString("code")
            message = responseJSONObject.getString("message")
        }
        if (featureType == 0){
            // If fetchFeaturesCallBack is null, the error is dropped without notice.
            sdk.fetchFeaturesCallBack?.onError(Gson().toJson(callbackResponse).toString())
        }
        else if (featureType == 3){
            sdk.updateDevice?.onError(Gson().toJson(callbackResponse).toString())
        }
    }
}
