/*
 * On success, triggers mCheckBindingStatus. On error, reports the JSON code and message through
 * throwErrorOnSecurityIssue with check type 1.
 */
package com.elvevio.tridentity_headless

import com.elvevio.tridentity_headless.di.TokenCallback
import com.elvevio.tridentity_headless.model.CallbackResponse
import org.json.JSONObject

class BindingTokenCallback(
    private val sdkInstance: HeadlessTridentitySDK
) : TokenCallback {
    override fun onSuccess(event: String) {
        sdkInstance.mCheckBindingStatus()
    }

    override fun onError(error: String) {
        // getString throws if the text is not JSON or lacks either key.
        val jsonObject = JSONObject(error)
        val callbackResponse = CallbackResponse()
        callbackResponse.code = jsonObject.getString("code")
        callbackResponse.message = jsonObject.getString("message")
        sdkInstance.throwErrorOnSecurityIssue(1, callbackResponse)
    }

}
