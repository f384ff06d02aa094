package com.elvevio.tridentity.sdk

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.elvevio.tridentity_headless.di.FetchFeaturesCallBack
import com.elvevio.tridentity_headless.model.Features
import com.elvevio.tridentity_headless.util.LoggingUtils
import org.json.JSONException
import org.json.JSONObject

/**
 * Custom implementation of [FetchFeaturesCallBack] to process the result of a features retrieval call.
 * 
 * This handler manages feature success/error events and posts the fetched features
 * to the [SdkViewModel].
 * 
 * @property viewModel The shared ViewModel for SDK state management.
 * @property context The application context.
 */
class FeaturesCallbackHandler(
    private val viewModel: SdkViewModel,
    private val context: Context
) :  FetchFeaturesCallBack {

    /**
     * Invoked when the features fetch is successful.
     * Extracts [Features] from the response and posts it to the ViewModel.
     * 
     * @param featuresString The JSON successful response.
     */
    override fun onSuccess(featuresString: String) {
        // Only code "200" is handled. Other codes post nothing and leave the loading state as it
        // was.
        JSONObject(featuresString).let { rootObj ->
            if (rootObj.getString("code") == "200") {
                val featuresDataJSONObj = JSONObject(rootObj.getString("data"))
                val featuresDataObj: Features = Gson().fromJson(
                    featuresDataJSONObj.getString("features"),
                    object : TypeToken<Features>() {}.type
                )

                // Loading is cleared here only for an unregistered device without
                // READ_PHONE_STATE. In every other case it keeps its current value.
                if (!viewModel.prefs.isRegistered()) {
                    val granted = ContextCompat.checkSelfPermission(viewModel.repository.context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                    if(!granted) {
                        viewModel.loadingState.postValue(false)
                    }
                }
                // Features are posted whether or not the permission check passed.
                viewModel.featuresState.postValue(featuresDataObj)
            }
        }
    }

    /**
     * Invoked when fetching features fails.
     * Relays the error to the configured status callback and logs a failure event.
     * 
     * @param ex The error message or JSON string.
     */
    override fun onError(ex: String) {
        // Unlike the consent handler, this does not clear loading. The error goes to the config
        // status callback; plain text becomes its message, and a missing or non-numeric code 311.
        val errorObj = try { JSONObject(ex) } catch (e: JSONException) { JSONObject().put("message", ex) }
        val sdk = TridentitySDK.getInstance()
        sdk.getConfigStatusCallback()?.onError(
            sdk.parseJsonErrorCode(errorObj),
            sdk.parseJsonErrorMessage(errorObj)
        )
        LoggingUtils.logCleverTapEvent(context, "TDY_MERCHANT_CALLBACK", "api_failed")
    }
}
