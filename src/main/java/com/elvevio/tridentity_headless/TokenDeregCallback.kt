/*
 * Continues deregistration once a token request completes. On success it asks FunctionalRepository
 * to deregister the device, and RegistrationStatusCallback reports the outcome. On failure it
 * copies the error code and message into the shared response and hands it to the SDK's
 * security-error path.
 */
package com.elvevio.tridentity_headless

import com.elvevio.tridentity_headless.di.BaseCallback
import com.elvevio.tridentity_headless.di.TokenCallback
import com.elvevio.tridentity_headless.functional_repo.FunctionalRepository
import com.elvevio.tridentity_headless.model.CallbackResponse
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject

class TokenDeregCallback(
    private val sdk: HeadlessTridentitySDK,
    private val callback: BaseCallback,
    private val response: CallbackResponse
) : TokenCallback {

    override fun onSuccess(event: String) {
        super.onSuccess(event)
        val repo = FunctionalRepository(sdk.context, Dispatchers.Main)
        val deregCallback = RegistrationStatusCallback(sdk, callback, response)
        // This message is chosen the same way as in RegistrationStatusCallback, by whether
        // deviceBindingUI equals "overlay".
        repo.deRegisterImp(
            deregCallback,
            if (sdk.featureConfig.deviceBindingUI=="overlay")
                "Biometric authentication disabled due to app reinstallation or data deletion. Please re-register to continue payments without OTP."
            else
                "Device deregistered as unable to fetch records. "
        )
    }

    override fun onError(error: String) {
        super.onError(error)
        // Expects JSON with string code and message; malformed input throws before the SDK is
        // told.
        val errorObj = JSONObject(error)
        response.code = errorObj.getString("code")
        response.message = errorObj.getString("message")
        sdk.throwErrorOnSecurityIssue(0, response)
    }
}
