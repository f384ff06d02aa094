/*
 * Passes deregistration results to the SDK's deregisterCallBack and to the wrapped notify
 * callback. It clears deregisterCallBack afterwards, so each registered callback hears at most one
 * outcome.
 */
package com.elvevio.tridentity.sdk.utils

import android.content.Context
import com.google.gson.Gson
import com.elvevio.tridentity.sdk.DeregNotifyCallback
import com.elvevio.tridentity.sdk.TridentitySDK
import com.elvevio.tridentity_headless.di.DeregCallback
import com.elvevio.tridentity_headless.util.LoggingUtils

internal class DeregCallbackWrapper(val context: Context, notifyCallback: DeregNotifyCallback?) : DeregCallback {
    val callback: DeregCallback? = notifyCallback

    override fun onSuccess(event: String) {
        // Gson turns the event string into a quoted JSON string, so ok becomes "ok", with inner
        // quotes escaped.
        TridentitySDK.getInstance().deregisterCallBack?.onSuccess(Gson().toJson(event).toString())
        LoggingUtils.logCleverTapEvent(context,"TDY_MERCHANT_CALLBACK","api_success")
        callback?.onSuccess(event)
        TridentitySDK.getInstance().deregisterCallBack = null
    }

    override fun onError(error: String) {
        try {
            // When the error has a message field, this calls onError again with just the message.
            // If that message does not parse to an object with a message field, the inner call
            // falls through to the callback with the message text.
            val errorObject = parseJsonObject(error)
            val message = errorObject!!.getString("message")
            // Dispatches the extracted message through this callback instead of the raw error
            onError(message)
            return
        }catch (t:Exception){
            t.toString()
        }
        callback?.onError(error)
        TridentitySDK.getInstance().deregisterCallBack = null
    }
}
