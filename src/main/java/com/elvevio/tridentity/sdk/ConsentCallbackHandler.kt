package com.elvevio.tridentity.sdk

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.elvevio.tridentity_headless.di.ConsentCallBack
import com.elvevio.tridentity_headless.model.ConsentDetails
import com.elvevio.tridentity_headless.util.LoggingUtils
import com.elvevio.tridentity_headless.util.scheduleOnce
import org.json.JSONObject

/**
 * Custom implementation of [ConsentCallBack] to process the result of a consent verification or retrieval.
 * 
 * This handler manages consent success/error events and interacts with the [SdkViewModel] to update
 * relevant LiveData for the UI.
 * 
 * @property viewModel The shared ViewModel for SDK state management.
 * @property context The application context.
 */
class ConsentCallbackHandler(
    private val viewModel: SdkViewModel,
    private val context: Context
): ConsentCallBack {

    /**
     * Invoked when the consent check or fetch is successful.
     * Extracts [ConsentDetails] from the response and posts it to the ViewModel.
     * 
     * @param message The JSON successful response.
     */
    override fun onSuccess(message: String) {
        // Loading is cleared before any parsing, so the loader stops even when the response cannot
        // be parsed.
        viewModel.loadingState.postValue(false)
        val consentResponse = JSONObject(message)
        // Only code "200" is handled. Any other code posts no consent and calls no callback.
        if (consentResponse.getString("code") == "200") {
            // "data" and "consentDetails" are read as strings and parsed again, so each may be a
            // nested object or a JSON-encoded string.
            val innerData = JSONObject(consentResponse.getString("data"))
            val dataObject: ConsentDetails =
                Gson().fromJson(
                    innerData.getString("consentDetails"),
                    object : TypeToken<ConsentDetails>() {}.type
                )

            // Scheduled before the consent is posted. It runs once, after 1000 ms, on the Timer's
            // own thread.
            scheduleOnce(ConsentExceptionHandler(viewModel), 1000)

            viewModel.consentState.postValue(
                dataObject
            )
        }
    }

    /**
     * Invoked when the consent operation fails.
     * Relays the error to the registration status callback and logs a failure event.
     * 
     * @param error The error message or JSON string.
     */
    override fun onError(error: String) {
        viewModel.loadingState.postValue(false)
        val errorObj = JSONObject(error)
        val sdk = TridentitySDK.getInstance()
        // The error must be JSON with a numeric "code" and a "message". Otherwise this throws
        // before the event is logged.
        sdk.getRegistrationStatusCallback()?.onError(
            errorObj.getString("code").toInt(),
            errorObj.getString("message")
        )
        LoggingUtils.logCleverTapEvent(context, "TDY_MERCHANT_CALLBACK", "api_failed")
    }
}
