/*
 * On success, either runs a supplied action when deferred or calls performPostSecurityAction
 * directly. On error, it runs onErrorAction, then reports the JSON code and message through
 * throwErrorOnSecurityIssue for the same checkType.
 */
package com.elvevio.tridentity_headless

import com.google.gson.JsonObject
import com.elvevio.tridentity_headless.di.TokenCallback
import com.elvevio.tridentity_headless.model.CallbackResponse
import org.json.JSONObject

class ConditionalTokenCallback(
    private val sdkInstance: HeadlessTridentitySDK,
    private val checkType: Int,
    private val jsonObject: JsonObject,
    private val isDeferred: Boolean,
    private val onSuccessAction: (() -> Unit)?,
    private val onErrorAction: (() -> Unit)?
) : TokenCallback {
    override fun onSuccess(event: String) {
        if (isDeferred) {
            // When deferred with a null onSuccessAction, success does nothing.
            onSuccessAction?.invoke()
        } else {
            sdkInstance.performPostSecurityAction(checkType, jsonObject)
        }
    }

    override fun onError(error: String) {
        // This runs before parsing, so it fires even if the error text is not valid JSON.
        onErrorAction?.invoke()
        val jsonObject = JSONObject(error)
        val callbackResponse = CallbackResponse()
        callbackResponse.code = jsonObject.getString("code")
        callbackResponse.message = jsonObject.getString("message")
        sdkInstance.throwErrorOnSecurityIssue(checkType, callbackResponse)
    }

}
