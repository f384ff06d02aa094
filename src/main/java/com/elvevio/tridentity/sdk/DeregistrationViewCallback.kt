/*
 * Finishes a deregistration request by posting false to the view model's deregisterLoading and
 * notifying TridentitySDK's deregisterCallBack. It then sets that callback to null so a later
 * result cannot reach it again. postValue lets these callbacks update the loading flag from any
 * thread.
 */
package com.elvevio.tridentity.sdk

import android.content.Context
import com.elvevio.tridentity.sdk.utils.EventLogUtil
import com.elvevio.tridentity_headless.HeadlessTridentitySDK
import com.elvevio.tridentity_headless.di.DeregCallback
import com.elvevio.tridentity_headless.util.EventType
import com.elvevio.tridentity_headless.util.Severity
import org.json.JSONObject

/**
 * Relays deregistration callbacks from headless SDK to the public callback.
 */
class DeregistrationViewCallback(private val viewModel: SdkViewModel, private val context: Context) : DeregCallback {
    override fun onSuccess(event: String) {
        viewModel.deregisterLoading.postValue(false)
        val responseObject = JSONObject(event)
        val deregisterCallBack = TridentitySDK.getInstance().deregisterCallBack
        // The code is compared as text, and only "200" reaches onSuccess; any other code ends
        // silently. A missing code field makes getString throw before the callback is cleared.
        if (responseObject.getString("code") == "200") {
            deregisterCallBack?.onSuccess(responseObject)
        }
        TridentitySDK.getInstance().deregisterCallBack = null
    }

    override fun onError(error: String) {
        val responseObject = JSONObject(error)
        viewModel.deregisterLoading.postValue(false)
        TridentitySDK.getInstance().deregisterCallBack?.onError(
            Integer.parseInt(responseObject.getString("code")),
            responseObject.getString("message")
        )
        val config = HeadlessTridentitySDK.getInstance().configParams
        EventLogUtil.logEvent(
            context,
            "MerchantCallback_ViewModel_Error",
            "failed",
            config.clientId,
            config.uid,
            "ViewModel error callback - Deregistration: ${responseObject.getString("code")}",
            System.currentTimeMillis().toString(),
            Severity.High.name,
            EventType.Error.name,
        )
        TridentitySDK.getInstance().deregisterCallBack = null
    }
}
