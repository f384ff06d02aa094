/*
 * Handles a token result for the flow selected by mode: 0 fetches features and 3 updates device
 * registration. On success, mode 0 logs an event and schedules FetchFeaturesTask, while mode 3
 * calls mRegister with updateDevice. On error, the JSON code and message are reserialised with
 * Gson and sent to that flow's SDK callback. Any other mode does nothing.
 */
package com.elvevio.tridentity_headless

import com.google.gson.Gson
import com.elvevio.tridentity_headless.di.TokenCallback
import com.elvevio.tridentity_headless.model.CallbackResponse
import com.elvevio.tridentity_headless.util.EventType
import com.elvevio.tridentity_headless.util.Severity
import com.elvevio.tridentity_headless.util.Status
import com.elvevio.tridentity_headless.util.logEvents
import com.elvevio.tridentity_headless.util.scheduleOnce
import com.elvevio.tridentity_headless.functional_repo.DeviceRegistrationRepo
import com.elvevio.tridentity_headless.functional_repo.FetchFeaturesTask
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject

class FeaturesTokenCallback(
    private val sdkInstance: HeadlessTridentitySDK,
    private val mode: Int
) : TokenCallback {
    override fun onSuccess(event: String) {
        if (mode == 0) {
            logEvents(sdkInstance.context,
                "GetFeatures", "GET_FEATURES", sdkInstance.preferenceHelper.apiKey, sdkInstance.preferenceHelper.uid, null,
                System.currentTimeMillis().toString(), Severity.Low.name, null, EventType.Info.name, null,
                Status.Initiated.name, null, null
            )
            val deviceRegistrationRepo = DeviceRegistrationRepo(sdkInstance.context, Dispatchers.Main)
            deviceRegistrationRepo.job?.cancel()
            // The task runs once, 2000 ms later, on the Timer's own background thread rather than
            // the caller's.
            scheduleOnce(FetchFeaturesTask(deviceRegistrationRepo), 2000L)
        } else if (mode == 3) {
            // The !! throws if updateDevice is null, whereas onError simply skips a null callback.
            sdkInstance.mRegister(sdkInstance.context, sdkInstance.updateDevice!!)
        }
    }

    override fun onError(error: String) {
        // Parsing happens before the mode check, so malformed error text throws for every mode.
        val jsonObject = JSONObject(error)
        val callbackResponse = CallbackResponse()
        callbackResponse.code = jsonObject.getString("code")
        callbackResponse.message = jsonObject.getString("message")
        if (mode == 0) {
            sdkInstance.fetchFeaturesCallBack?.onError(Gson().toJson(callbackResponse).toString())
        } else if (mode == 3) {
            sdkInstance.updateDevice?.onError(Gson().toJson(callbackResponse).toString())
        }
    }
}
