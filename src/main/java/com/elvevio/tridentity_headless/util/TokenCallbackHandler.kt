/*
 * Handles the outcome of a token request. On success, it sends the deregistration with the stored
 * device and options through a registration repo on the main dispatcher. On failure, it parses the
 * error JSON and reports it to the SDK as a security issue.
 */
package com.elvevio.tridentity_headless.util

import android.content.Context
import com.elvevio.tridentity_headless.HeadlessTridentitySDK
import com.elvevio.tridentity_headless.di.DeregCallback
import com.elvevio.tridentity_headless.di.TokenCallback
import com.elvevio.tridentity_headless.functional_repo.RegistrationRepo
import com.elvevio.tridentity_headless.model.CallbackResponse
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject

class TokenCallbackHandler(
    private val context: Context,
    private val deviceId: String,
    private val forceLogout: Boolean,
    private val timestamp: Long?,
    private val retryEnabled: Boolean,
    private val deregCallback: DeregCallback?
) : TokenCallback {

    override fun onSuccess(event: String) {
        RegistrationRepo(context, Dispatchers.Main).sendDeregistration(
            deviceId, forceLogout, timestamp, retryEnabled, deregCallback
        )
    }

    override fun onError(error: String) {
        // The error must be a JSON object with string code and message fields, or this constructor
        // or getString throws.
        val errobj = JSONObject(error)
        val callbackresponse = CallbackResponse()
        callbackresponse.code = errobj.getString("code")
        callbackresponse.message = errobj.getString("message")
        HeadlessTridentitySDK.getInstance().throwErrorOnSecurityIssue(0, callbackresponse)
    }
}
