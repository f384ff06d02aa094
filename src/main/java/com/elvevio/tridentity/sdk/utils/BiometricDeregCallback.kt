/*
 * Turns biometric deregistration results into error calls on an optional BaseCallback, using code
 * 300 for a successful deregistration. Both results are dropped when callback is null.
 */
package com.elvevio.tridentity.sdk.utils

import com.elvevio.tridentity_headless.HeadlessTridentitySDK
import com.elvevio.tridentity_headless.di.BaseCallback
import com.elvevio.tridentity_headless.di.DeregCallback
import org.json.JSONObject
import com.elvevio.tridentity_headless.util.CODE_300

class BiometricDeregCallback( val callback: BaseCallback?) : DeregCallback {
    val message = "Biometric authentication disabled due to changes in device biometric settings.Please re-register to continue payments without OTP"
    override fun onSuccess(event: String) {
        // During the add-on registration flow, a successful deregistration is not reported. The
        // reason comes from deRegReason in the event JSON. If that key is missing or the JSON is
        // bad, the default message is used.
        if (!HeadlessTridentitySDK.getInstance().isAddOnRegistrationFlow() &&
            callback!=null) {
            var reason = message
            try{
                reason = JSONObject(event).optString("deRegReason",message)
            }catch (e:Exception){

            }
            callback.onError(
                CODE_300.toInt(),
                reason
            )
        }
    }

    override fun onError(error: String) {
        try {
            // Expects code and message fields, with code parsed to an int, so "401" becomes 401.
            // Any parse failure is swallowed and nothing is reported.
            val errorObject = parseJsonObject(error)
            if (callback != null) callback.onError(errorObject!!.getString("code").toInt(), errorObject.getString("message"))
        } catch (t: Exception) {
            t.toString()
        }
    }
}
