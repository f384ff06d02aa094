/*
 * Handles a token result. On success it starts device deregistration for the given event name. On
 * error it sends the parsed error to the SDK's security-issue handler.
 */
package com.elvevio.tridentity_headless

import com.elvevio.tridentity_headless.di.TokenCallback
import com.elvevio.tridentity_headless.functional_repo.DeviceRegistrationRepo
import com.elvevio.tridentity_headless.model.CallbackResponse
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject

/**
 * Token callback: on success runs the device call for [eventName],
 * on error reports a security issue.
 */
internal class TokenEventCallback(
    private val context: android.content.Context,
    private val eventName: String,
    private val showError: Boolean,
    private val sdk: HeadlessTridentitySDK
) : TokenCallback {
    override fun onSuccess(event: String) {
        // The event string is not used. Each success builds a new DeviceRegistrationRepo on the
        // main dispatcher and passes showError through unchanged.
        DeviceRegistrationRepo(context, Dispatchers.Main)
            .deregisterDevice(
                eventName,
                showError
            )
    }

    override fun onError(error: String) {
        val jsonObject = JSONObject(error)
        // A fresh CallbackResponse is built here, so the SDK receives only the code and message
        // parsed from the error. If either key is missing, getString throws first.
        val response = CallbackResponse()
        val code = jsonObject.getString("code")
        val message = jsonObject.getString("message")
        response.code = code
        response.message = message
        sdk.throwErrorOnSecurityIssue(0, response)
    }
}
