/*
 * Wraps the client's registration callback and decides how results reach it. Success is forwarded
 * through responseToClient, except when overlays are allowed, the device binding UI is "overlay"
 * and biometrics aren't ready. In that case an overlay is shown with the callback instead, and no
 * success event is logged here. Errors are normalized into a code and a message before forwarding.
 */
package com.elvevio.tridentity.sdk

import android.content.Context
import com.elvevio.tridentity.sdk.utils.BiometricCheckUtils
import com.elvevio.tridentity.sdk.utils.WindowUtils
import com.elvevio.tridentity_headless.di.RegistrationStatusCallBack
import com.elvevio.tridentity_headless.util.LoggingUtils
import org.json.JSONObject

internal class RegistrationCallbackWrapper(
    private val skipOverlay: Boolean,
    private val callback: RegistrationStatusCallBack,
    private val sdk: BaseTridentSDK,
    private val context: Context
) : RegistrationStatusCallBack  {
    override fun onSuccess(responseJson: String) {
        // The three branches forward identically; only the !skipOverlay, overlay-mode,
        // biometric-not-ready case differs.
        if (!skipOverlay) {
            if (SdkConfigHolder.ConfigHolder.getDeviceBindingUI() == "overlay") {
                val lStatus = BiometricCheckUtils().isBiometricReady(context)
                if (lStatus) {
                    callback.onSuccess(sdk.responseToClient(JSONObject(responseJson)))
                    LoggingUtils.logCleverTapEvent(context, "TDY_MERCHANT_CALLBACK", "api_success")
                } else {
                    WindowUtils.showOverlay(context, callback)
                }
            } else {
                callback.onSuccess(sdk.responseToClient(JSONObject(responseJson)))
                LoggingUtils.logCleverTapEvent(context, "TDY_MERCHANT_CALLBACK", "api_success")
            }
        } else {
            callback.onSuccess(sdk.responseToClient(JSONObject(responseJson)))
            LoggingUtils.logCleverTapEvent(context, "TDY_MERCHANT_CALLBACK", "api_success")
        }
    }

    override fun onError(error: String) {
        // If the error cannot be parsed, the client callback receives the raw error text with
        // the default error code.
        try {
            var cleanedError = error.trim()
            // Unwrap a quoted JSON string and unescape its inner quotes
            if (cleanedError.startsWith("\"") && cleanedError.endsWith("\"")) {
                // Example: "{\"code\":\"401\"}" with its outer quotes loses them and becomes
                // {"code":"401"} once the inner escapes are undone.
                cleanedError = cleanedError.substring(1, cleanedError.length - 1)
                    .replace("\\\"", "\"")
            }

            val errorObj = JSONObject(cleanedError)
            val errorCode = sdk.parseJsonErrorCode(errorObj)
            var errorMessage = sdk.parseJsonErrorMessage(errorObj)

            callback.onError(errorCode, errorMessage)
            LoggingUtils.logCleverTapEvent(context, "TDY_MERCHANT_CALLBACK", "api_failed")
        } catch (e: Exception) {
            e.toString()
            // The fallback passes the original untrimmed error, not cleanedError. It is also
            // reached if the client's onError throws, which calls the client again.
            callback.onError(sdk.parseJsonErrorCode(JSONObject()), error)
            LoggingUtils.logCleverTapEvent(context, "TDY_MERCHANT_CALLBACK", "api_failed")
        }
    }
}
