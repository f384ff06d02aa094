/*
 * Relays the headless deregistration result to the merchant's deregisterCallBack on TridentitySDK
 * and clears that callback afterwards, so each callback receives at most one result. Loading is
 * turned off on both paths.
 */
package com.elvevio.tridentity.sdk

import android.content.Context
import com.elvevio.tridentity_headless.di.DeregCallback
import com.elvevio.tridentity_headless.util.LoggingUtils
import org.json.JSONObject

class DeregisterResultCallback(
    private val viewModel: SdkViewModel,
    private val context: Context
) : DeregCallback {

    override fun onSuccess(event: String) {
        viewModel.loading.postValue(false)
         val json = JSONObject(event)
           // A success event with any code other than "200" reaches no callback but still clears
           // it.
           if(json.getString("code")=="200"){
               TridentitySDK.getInstance().deregisterCallBack?.onSuccess(json)
           }
           TridentitySDK.getInstance().deregisterCallBack = null
    }

    override fun onError(error: String) {
        val json = JSONObject(error)
        viewModel.loading.postValue(false)
        TridentitySDK.getInstance().deregisterCallBack?.onError(
            json.getString("code").toInt(),
            json.getString("message")
        )
        LoggingUtils.logCleverTapEvent(context, "TDY_MERCHANT_CALLBACK", "api_failed")
        TridentitySDK.getInstance().deregisterCallBack = null
    }
}
