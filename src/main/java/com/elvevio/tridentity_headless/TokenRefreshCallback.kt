/*
 * Finishes a token refresh by resuming or failing the secured request it was created for.
 * requestType and payload are captured when the callback is constructed. On success, it logs the
 * refresh and then calls performPostSecurityAction with them. On failure, it parses code and
 * message from the error JSON, logs the failure, and hands the result to throwErrorOnSecurityIssue
 * with the same requestType.
 */
package com.elvevio.tridentity_headless

import com.google.gson.JsonObject
import com.elvevio.tridentity_headless.di.TokenCallback
import com.elvevio.tridentity_headless.model.CallbackResponse
import com.elvevio.tridentity_headless.util.EventType
import com.elvevio.tridentity_headless.util.Severity
import com.elvevio.tridentity_headless.util.Status
import com.elvevio.tridentity_headless.util.logEvents
import org.json.JSONObject

class TokenRefreshCallback(
    private val sdk: HeadlessTridentitySDK,
    private val requestType: Int,
    private val payload: JsonObject
) : TokenCallback {

    override fun onSuccess(event: String) {
        logEvents(
            sdk.context, "Token_Refresh",
            "success",
            sdk.preferenceHelper.apiKey,
            sdk.preferenceHelper.uid, null,
            System.currentTimeMillis().toString(),
            Severity.Low.name,
            null, EventType.Info.name,
            null,
            Status.Success.name
        )
        // The pending action runs only after the success event is logged.
        sdk.performPostSecurityAction(requestType, payload)
    }

    override fun onError(error: String) {
        // getString throws a JSONException when the error is not a JSON object with "code" and
        // "message".
        val responseJSONObject = JSONObject(error)
        val callbackResponse = CallbackResponse().apply {
            code = responseJSONObject.getString("code")
            message = responseJSONObject.getString("message")
        }
        logEvents(
            sdk.context, "Token_Refresh",
            "failed",
            sdk.preferenceHelper.apiKey,
            sdk.preferenceHelper.uid, null,
            System.currentTimeMillis().toString(),
            Severity.High.name,
            null, EventType.Error.name,
            null, Status.Failure.name
        )
        // The same requestType is used, so the failure is reported against the request that
        // started the refresh.
        sdk.throwErrorOnSecurityIssue(requestType, callbackResponse)
    }

}
