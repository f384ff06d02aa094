/*
 * Handles a token result and shares one CallbackResponse with the caller. On success, the response
 * goes to the SDK's missing-customer deregistration. On error, the code and message are written
 * into that same response before it is passed to the SDK's security-issue handler.
 */
package com.elvevio.tridentity_headless

import com.elvevio.tridentity_headless.di.BaseCallback
import com.elvevio.tridentity_headless.di.TokenCallback
import com.elvevio.tridentity_headless.model.CallbackResponse
import org.json.JSONObject

/**
 * Token callback: on success handles the missing customer deregistration,
 * on error reports a security issue.
 */
internal class TokenSuccessCallback(
    private val sdk: HeadlessTridentitySDK,
    private val callback: BaseCallback,
    private val response: CallbackResponse
) : TokenCallback {
    override fun onSuccess(event: String) {
        super.onSuccess(event)
        sdk.handleMissingCustomerDeregistration(callback, response)
    }

    override fun onError(error: String) {
        super.onError(error)
        // The error string must be a JSON object holding "code" and "message". If either key is
        // missing, getString throws and the SDK handler is never reached.
        val jsonObject = JSONObject(error)
        val code = jsonObject.getString("code")
        val message = jsonObject.getString("message")
        response.code = code
        response.message = message
        sdk.throwErrorOnSecurityIssue(0, response)
    }
}
