/*
 * Reacts to a failed device-binding response in a fixed order. It first logs the failure, then
 * tries to show the dialog, then closes an overlay dialog if there is one, and last schedules
 * ApiFailureTask to notify the merchant.
 */
package com.elvevio.tridentity.sdk.utils

import com.elvevio.tridentity.sdk.SdkConfigHolder
import com.elvevio.tridentity_headless.util.EventType
import com.elvevio.tridentity_headless.util.Severity
import com.elvevio.tridentity_headless.util.Status
import com.elvevio.tridentity_headless.util.logEvents
import com.elvevio.tridentity_headless.util.scheduleOnce
import org.json.JSONObject

/**
 * Observes device-binding API failures, shows the failure dialog, and schedules
 * a delayed merchant-callback error notification.
 */
class BindingFailureHandler(private val presenter: SimBindingManager) : (JSONObject) -> Unit {
  override fun invoke(response: JSONObject) {
    val context = presenter.context
    // The whole response JSON is logged as the payload, with the current epoch milliseconds as a
    // string.
    logEvents(context, "SIM_Binding", "api_failed", presenter.preferenceHelper.apiKey,
      presenter.preferenceHelper.uid, response.toString(), System.currentTimeMillis().toString(),
      Severity.High.name, null, EventType.Error.name, null, Status.Failure.name, null, null)
    try {
      // A null chain here yields an empty title.
      val title = SdkConfigHolder.uiCustomization.textCustomization
        ?.bottomSheetFailureScreenConfiguration?.headerTextForContents.orEmpty()
      val message = SdkConfigHolder.uiCustomization.textCustomization
        ?.bottomSheetFailureScreenConfiguration?.subTextForContents.orEmpty()
      // The server's "message" is shown when that key is present; the configured sub text appears
      // only when it is absent.
      DialogHelper.showFailureDialog(
        title, response.optString("message", message), presenter.activity)
    } catch (e: Exception) {
      // A failure while building or showing the dialog is swallowed, so the overlay dismissal and
      // the scheduled callback below still run.
      e.toString()
    }
    if (SdkConfigHolder.sdkConfig.deviceBindingUI.equals("overlay")) {
      presenter.dialogHolder?.dismissDialog()
    }
    // The merchant error callback fires 5000 ms later, whether or not the dialog step succeeded.
    scheduleOnce(ApiFailureTask(response, presenter), 5000L)
  }
}
