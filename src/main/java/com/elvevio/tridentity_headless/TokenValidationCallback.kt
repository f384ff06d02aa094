/*
 * On a successful token validation, it continues to sdk.mCheckBindingStatus. On failure, it parses
 * code and message from the error JSON and reports them through throwErrorOnSecurityIssue.
 */
package com.elvevio.tridentity_headless

import com.elvevio.tridentity_headless.di.TokenCallback
import com.elvevio.tridentity_headless.model.CallbackResponse
import org.json.JSONObject

class TokenValidationCallback(val sdk : HeadlessTridentitySDK): TokenCallback {

    override fun onSuccess(event: String) {
        sdk.mCheckBindingStatus()
    }

    override fun onError(error: String) {
        // getString throws a JSONException when "code" or "message" is missing.
        val responseJSONObject = JSONObject(error)
        val callbackResponse = CallbackResponse()
        callbackResponse.apply {
            code = responseJSONObject.getString("code")
            message = responseJSONObject.getString("message")
        }
        // The request type is fixed at 1 here, whereas TokenRefreshCallback takes its type from
        // the constructor.
        sdk.throwErrorOnSecurityIssue(
            1, callbackResponse
        )
    }

}
