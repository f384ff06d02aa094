/*
 * Handles the delivery report for an SMS sent on a chosen SIM subscription. The broadcast's result
 * code picks the outcome. Delivery reports success to the SDK's SMS callback and stores the
 * subscription. Cancellation reports failure and may notify the backend. In every case the
 * receiver then tries to remove itself from sdk.context.
 */
package com.elvevio.tridentity_headless

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.gson.Gson
import com.elvevio.tridentity_headless.functional_repo.DeviceRegistrationRepo
import com.elvevio.tridentity_headless.model.CallbackResponse
import com.elvevio.tridentity_headless.util.logEvents
import kotlinx.coroutines.Dispatchers

/**
 * Receives the delivery report of the sent SMS.
 */
internal class SmsDeliveredReceiver(
    private val response: CallbackResponse,
    private val sdk: HeadlessTridentitySDK,
    private val subscriptionId: Int
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // resultCode is the BroadcastReceiver result for this broadcast. Any value other than
        // RESULT_OK or RESULT_CANCELED sends no callback and goes straight to unregistering.
        when (resultCode) {
            Activity.RESULT_OK -> {
                response.code = "200"
                response.message = "SMS delivered"
                sdk.smsCallBack?.fetchSMSDelivered(Gson().toJson(response).toString())
                // The subscription is saved only after a confirmed delivery, so it records the SIM
                // whose SMS actually arrived.
                sdk.preferenceHelper.subscriptionId = subscriptionId
                logEvents(
                    sdk.context,
                    "Send_SMS",
                    "delivered",
                    sdk.preferenceHelper.apiKey,
                    sdk.preferenceHelper.uid,
                    response.toString(),
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null
                )
                // The sim binding outcome is logged separately from the "Send_SMS" event above.
                sdk.logSimBindingEvent("api_success")
            }
            Activity.RESULT_CANCELED -> {
                response.code = "401"
                response.message = "Token evaluation failed. Please try again."
                sdk.smsCallBack?.sendSMSError(Gson().toJson(response).toString())
                // Clearing tokenValidated marks the token as no longer validated after the failed
                // delivery.
                sdk.preferenceHelper.tokenValidated = false
                // configParams must be set before this runs, because the !! throws if it is null.
                // The backend report is sent only when enableAddSecurity and smsUpdateStatus are
                // both true; for example, true with false sends nothing.
                val smsUpdateFlag = sdk.configParams!!
                    .enableAddSecurity && sdk.configParams!!.smsUpdateStatus
                if (smsUpdateFlag) {
                    DeviceRegistrationRepo(sdk.context, Dispatchers.Main)
                        .reportBindingStatus("sim_binding_sms_dlvrd_fail", "")
                }
                // The failure log carries 401 as its numeric code, matching response.code.
                logEvents(
                    sdk.context,
                    "Send_SMS",
                    "failed",
                    sdk.preferenceHelper.apiKey,
                    sdk.preferenceHelper.uid,
                    response.toString(),
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    401
                )
                sdk.logSimBindingEvent("api_failed")
            }
        }
        try {
            // Unregistering after the first report limits the receiver to a single result. If the
            // receiver is not registered on sdk.context, the call throws and code 311 is reported
            // instead.
            sdk.context.unregisterReceiver(this)
        } catch (e: Exception) {
            // A new response is used so the delivery result already sent is left as it was. The
            // exception message becomes the error text.
            val errorResponse = CallbackResponse()
            errorResponse.code = "311"
            errorResponse.message = e.message
            sdk.smsCallBack?.sendSMSError(Gson().toJson(errorResponse).toString())
            logEvents(
                sdk.context,
                "Send_SMS",
                "failed_${e.message}",
                sdk.preferenceHelper.apiKey,
                sdk.preferenceHelper.uid,
                errorResponse.toString(),
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                311
            )
            sdk.logSimBindingEvent("api_failed")
        }
    }
}
