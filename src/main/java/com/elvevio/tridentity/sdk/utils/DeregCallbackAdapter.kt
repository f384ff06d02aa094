/*
 * Adapts headless deregistration results to a BaseCallback, reporting both outcomes through
 * onError.
 */
package com.elvevio.tridentity.sdk.utils

import com.elvevio.tridentity_headless.HeadlessTridentitySDK
import com.elvevio.tridentity_headless.di.BaseCallback
import com.elvevio.tridentity_headless.di.DeregCallback
import org.json.JSONObject
import com.elvevio.tridentity_headless.util.CODE_300

internal class DeregCallbackAdapter(private val callback: BaseCallback?) : DeregCallback {
    private val fallbackReason =
        "Fingerprint is disabled because your device’s biometric settings have changed. Set it up again to make payments without OTP."

    override fun onSuccess(event: String) {
        // During add-on registration a successful deregistration is silent. Otherwise code 300 is
        // sent with the event's deRegReason, or the fixed text when the key is absent or the event
        // is not JSON.
        if (!HeadlessTridentitySDK.getInstance().isAddOnRegistrationFlow()) {
            callback?.onError(CODE_300.toInt(), try {
                JSONObject(event).optString("deRegReason", fallbackReason)
            } catch (_: Exception) {
                fallbackReason
            })
        }
    }

    override fun onError(error: String) {
        try {
            val json = SdkHelper.parseJsonObject(error)
            callback?.onError(json!!.getString("code").toInt(), json.getString("message"))
        } catch ( e : Exception) {
            e.toString()
        }
    }
}
