package com.elvevio.tridentity.sdk.utils

import android.widget.Toast
import com.elvevio.tridentity.sdk.SdkConfigHolder
import com.elvevio.tridentity.sdk.SdkFlags
import com.elvevio.tridentity.sdk.TridentitySDK
import com.elvevio.tridentity_headless.di.SMSCallBack
import com.elvevio.tridentity_headless.util.EventType
import com.elvevio.tridentity_headless.util.LoggingUtils
import com.elvevio.tridentity_headless.util.logEvents
import org.json.JSONObject

/**
 * SMS delivery callback that handles responses during the TriDentity registration flow.
 *
 * Implements [SMSCallBack] to receive callbacks from the headless SDK when an SMS
 * is sent, delivered, or fails.
 *
 * @param simBindingManager [SimBindingManager] instance for accessing flow state.
 */
class SmsCallbackHandler(val simBindingManager: SimBindingManager):SMSCallBack {
    /**
     * Called when sending the registration SMS fails.
     *
     * Dismisses the progress (and the overlay dialog), parses the error [event], shows a
     * registration error dialog for code 401, reports the error code and message to the
     * registration status callback and clears that callback.
     *
     * Logs the failure analytics event.
     *
     * @param event JSON string with "code" and "message" fields.
     */
    override fun sendSMSError(event: String) {
        // Progress and the overlay dialog are closed before the event is parsed, so they stay
        // closed even if parsing throws.
        simBindingManager.progress.dismiss()
        if (SdkConfigHolder.deviceBindingUI == "overlay") {
            simBindingManager.dialogHolder?.dismissDialog()
        }
        val jsonObj = JSONObject(event)
        // Only code "401" shows a dialog. Other codes go straight to the callback.
        if (jsonObj.getString("code") == "401") {
            val title = "Registration Error"
            val message = "There was some issue with SMS delivery. Please try again."
            DialogHelper.showFailureDialog(title, message, simBindingManager.activity  )

        }
        // The event's "code" must be a numeric string, since toInt throws NumberFormatException
        // otherwise.
        TridentitySDK.getInstance().registrationStatusCallback?.onError(jsonObj.getString("code").toInt(),jsonObj.getString("message") )
        // After this, later results in this flow reach no merchant callback until a new one is
        // set.
        TridentitySDK.getInstance().registrationStatusCallback = null
        LoggingUtils.logCleverTapEvent(simBindingManager.context, "TDY_MERCHANT_CALLBACK", "api_failed")

        // The raw event string is logged as the payload, with High severity and the Error type.
        logEvents(simBindingManager.context,"SMS","FAILED_TO_SEND_SMS", simBindingManager.preferenceHelper.getApiKey(),simBindingManager.preferenceHelper.getUID(), event,
            (System.currentTimeMillis() - simBindingManager.startTime).toString(),"High",null, EventType.Error.name,null,"Failure",null,null)

    }

    /**
     * Called when the SMS has been sent.
     *
     * Unless disabled, notifies registration progress, shows "SMS sent" toast,
     * and logs the analytics event.
     *
     * @param event Event details from the headless SDK.
     */
    override fun fetchSMSSent(event: String) {
        // While disabled, no progress notice, toast or log is produced.
        if (!SdkFlags.isDisabled) {
            TridentitySDK.getInstance().notifyRegistrationProgress("sms_sent_success")
            Toast.makeText(simBindingManager.context, "SMS sent", Toast.LENGTH_SHORT).show()

            logEvents(simBindingManager.context,"SMS","success", simBindingManager.preferenceHelper.getApiKey(),simBindingManager.preferenceHelper.getUID(), event,
                (System.currentTimeMillis() - simBindingManager.startTime).toString(),"Low",null, EventType.Info.name,null,"Success",null,null)

        }

    }

    /**
     * Called when the SMS has been delivered.
     *
     * Unless disabled, notifies the SMS status listener of the manager, shows
     * "SMS Delivered" toast, and logs the analytics event.
     *
     * @param event Event details from the headless SDK.
     */
    override fun fetchSMSDelivered(event: String) {


        if (!SdkFlags.isDisabled) {
            simBindingManager.bottomSheetCallbacks.smsStatus()
            Toast.makeText(simBindingManager.context, "SMS Delivered", Toast.LENGTH_SHORT).show()

            logEvents(simBindingManager.context,"SMS","success", simBindingManager.preferenceHelper.getApiKey(),simBindingManager.preferenceHelper.getUID(), event.toString(),
                (System.currentTimeMillis() - simBindingManager.startTime).toString(),"Low",null, EventType.Info.name,null,"Success",null,null)

        }

    }


}
