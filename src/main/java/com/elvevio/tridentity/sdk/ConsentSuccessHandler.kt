/*
 * On a SUCCESS consent reply, saves the consent and terms versions, reports a 200 result to the
 * client's registration callback, logs the event and then shows the registration dialog over the
 * given activity. Other statuses do nothing.
 */
package com.elvevio.tridentity.sdk

import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.elvevio.tridentity.sdk.ui.dialogs.RegisterDialog
import com.elvevio.tridentity_headless.model.CallbackResponse
import com.elvevio.tridentity_headless.model.ConsentDetails
import com.elvevio.tridentity_headless.util.LoggingUtils
import org.json.JSONObject

internal class ConsentSuccessHandler(
    private val sdk: BaseTridentSDK,
    private val response: CallbackResponse,
    private val activity: AppCompatActivity,
) : (ConsentDetails) -> Unit {

    override fun invoke(consentDetails: ConsentDetails) {
        if (consentDetails.status.equals("SUCCESS", true)) {
            sdk.run {

                preferenceHelper.run {
                    setconsentVersion(consentDetails.subParam.consentData.consentVersion)
                    settandcVersion(consentDetails.subParam.termsAndCondition.tncVersion)
                }
                // The shared response object is changed before it is serialised, so this code and
                // message are what the client receives.
                response.code = "200"
                response.message = "Success"
                // The client callback is optional. When it is unset, the versions are still saved
                // and the dialog still appears.
                registrationStatusCallback?.onSuccess(responseToClient(JSONObject(Gson().toJson(response))))

                LoggingUtils.logCleverTapEvent(
                    sdk.context, "TDY_MERCHANT_CALLBACK", "api_success"
                )


                // The dialog appears only after the client callback, so the client hears of
                // success before any more UI shows.
                RegisterDialog.newInstance(
                    consentDetails, 0
                ).show(activity.supportFragmentManager, "RegisterDialog")
            }
        }
    }
}
