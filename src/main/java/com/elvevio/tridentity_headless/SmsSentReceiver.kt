/*
 * Handles the "sent" report for an outgoing SMS. The broadcast's result code picks a branch.
 * RESULT_OK reports success to the SDK's SMS callback. Each listed SmsManager error reports code
 * 401 to the error callback, clears tokenValidated and logs a failure with its own numeric code.
 * Afterwards the receiver tries to unregister itself from sdk.context.
 */
package com.elvevio.tridentity_headless

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.SmsManager
import com.google.gson.Gson
import com.elvevio.tridentity_headless.model.CallbackResponse
import com.elvevio.tridentity_headless.util.logEvents

/**
 * Receives the sent status of the SMS.
 */
internal class SmsSentReceiver(
    private val response: CallbackResponse,
    private val sdk: HeadlessTridentitySDK
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Result codes not handled here send no callback and go straight to unregistering.
        when (resultCode) {
            Activity.RESULT_OK -> {
                response.code = "200"
                response.message = "SMS sent"
                // Success only notifies and logs. It leaves tokenValidated and the stored
                // subscription unchanged and logs no sim binding event.
                sdk.smsCallBack?.fetchSMSSent(Gson().toJson(response).toString())
                logEvents(
                    sdk.context,
                    "Send_SMS",
                    "sent",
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
            }
            SmsManager.RESULT_ERROR_GENERIC_FAILURE -> {
                response.code = "401"
                response.message = "RESULT_ERROR_GENERIC_FAILURE"
                sdk.smsCallBack?.sendSMSError(Gson().toJson(response).toString())
                // Clearing tokenValidated marks the token as no longer validated after the send
                // failed.
                sdk.preferenceHelper.tokenValidated = false
                // This is logged under "Send_SMS" with 401 as the numeric code, the same as
                // response.code.
                logEvents(
                    sdk.context,
                    "Send_SMS",
                    "failed_RESULT_ERROR_GENERIC_FAILURE",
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
            SmsManager.RESULT_ERROR_NO_SERVICE -> {
                if (resultCode == SmsManager.RESULT_ERROR_NO_SERVICE) {
                    response.code = "401"
                    response.message = "RESULT_ERROR_NO_SERVICE"
                    sdk.smsCallBack?.sendSMSError(Gson().toJson(response).toString())
                    sdk.preferenceHelper.tokenValidated = false
                    logEvents(
                        sdk.context,
                        "Send_SMS",
                        "failed_failed_errorCode",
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
                        361
                    )
                    sdk.logSimBindingEvent("api_failed")
                }
            }
            // Radio off reports 401 to the callback, but it is logged under the "FailedToSendSMS"
            // tag with numeric code 367.
            SmsManager.RESULT_ERROR_RADIO_OFF -> {
                response.code = "401"
                response.message = "RESULT_ERROR_RADIO_OFF"
                sdk.smsCallBack?.sendSMSError(Gson().toJson(response).toString())
                sdk.preferenceHelper.tokenValidated = false
                logEvents(
                    sdk.context,
                    "FailedToSendSMS",
                    "ACME_TridentitySDK: Send SMS RESULT_ERROR_RADIO_OFF",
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
                    367
                )
                sdk.logSimBindingEvent("api_failed")
            }
        }
        try {
            // Unregistering stops later broadcasts from reaching this receiver. If the receiver
            // was not registered on sdk.context, the call throws and code 311 goes to the error
            // callback.
            sdk.context.unregisterReceiver(this)
        } catch (e: Exception) {
            // A separate response keeps the one already sent intact. Unlike SmsDeliveredReceiver,
            // this path logs no sim binding event.
            val errorResponse = CallbackResponse()
            errorResponse.code = "311"
            errorResponse.message = e.message
            sdk.smsCallBack?.sendSMSError(Gson().toJson(errorResponse).toString())
            logEvents(
                sdk.context,
                "FailedToSendSMS",
                "ACME_TridentitySDK: Send SMS Catch Block",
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
        }
    }
}
