/*
 * Receives a single SMS delivery broadcast and reports it to sdk.smsCallBack. It logs the outcome
 * and binding event, then unregisters itself from sdk.context. The constructor's CallbackResponse
 * is filled in place, so the result is written to that shared object. subscriptionId is saved to
 * preferences only when delivery succeeds. A result code other than RESULT_OK or RESULT_CANCELED
 * skips both branches, and the receiver only unregisters.
 */
package com.elvevio.tridentity_headless

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.gson.Gson
import com.elvevio.tridentity_headless.functional_repo.FunctionalRepository
import com.elvevio.tridentity_headless.model.CallbackResponse
import com.elvevio.tridentity_headless.util.logEvents
import kotlinx.coroutines.Dispatchers

class SmsDeliveryReceiver(
    val callbackResponse: CallbackResponse,
    val sdk: HeadlessTridentitySDK,
    val subscriptionId: Int,
) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // resultCode is the BroadcastReceiver result that the sender of the broadcast set.
        when (resultCode) {
            Activity.RESULT_OK -> {
                callbackResponse.code = "200"
                callbackResponse.message = "SMS delivered"
                sdk.smsCallBack?.fetchSMSDelivered(
                    Gson().toJson(callbackResponse).toString()
                )
                // The subscription is stored only after a confirmed delivery.
                sdk.preferenceHelper.subscriptionId = subscriptionId
                logEvents(
                    sdk.context,
                    "Send_SMS",
                    "delivered",
                    sdk.preferenceHelper.apiKey,
                    sdk.preferenceHelper.uid,
                    callbackResponse.toString()
                )
                sdk.logSimBindingEvent("api_success")
            }

            // A cancelled delivery is reported as code 401, a token evaluation failure.
            Activity.RESULT_CANCELED -> {
                callbackResponse.code = "401"
                callbackResponse.message = "Token evaluation failed. Please try again."
                sdk.smsCallBack?.sendSMSError(
                    Gson().toJson(callbackResponse).toString()
                )
                // Clears tokenValidated so the token has to be evaluated again.
                sdk.preferenceHelper.tokenValidated = false
                // configParams must be non-null here, or !! throws. The binding status is sent
                // only when enableAddSecurity and smsUpdateStatus are both true.
                if (sdk.configParams!!.enableAddSecurity && sdk.configParams!!.smsUpdateStatus) {
                    val tridentityRepository =
                        FunctionalRepository(sdk.context, Dispatchers.Main)
                    tridentityRepository.notifyBindingStatus(
                        "sim_binding_sms_dlvrd_fail",
                        "",
                    )
                }
                logEvents(
                    sdk.context,
                    "Send_SMS",
                    "failed",
                    sdk.preferenceHelper.apiKey,
                    sdk.preferenceHelper.uid,
                    callbackResponse.toString()
                )
                sdk.logSimBindingEvent("api_failed")
            }
        }
        // Unregistering in every outcome means a successful unregister stops this receiver from
        // handling later broadcasts. If the receiver was not registered on sdk.context, Android
        // throws IllegalArgumentException, which the catch reports as code 311.
        try {
            sdk.context.unregisterReceiver(this)
        } catch (e: Exception) {
            // A new response object is built here, so the shared callbackResponse keeps the result
            // set above.
            val errorResponse = CallbackResponse().apply {
                code = "311"
                message = e.message
            }
            sdk.smsCallBack?.sendSMSError(
                Gson().toJson(errorResponse).toString()
            )
            logEvents(
                sdk.context,
                "Send_SMS",
                "failed_" + e.message,
                sdk.preferenceHelper.apiKey,
                sdk.preferenceHelper.uid,
                errorResponse.toString()
            )
            sdk.logSimBindingEvent("api_failed")
        }
    }
}
