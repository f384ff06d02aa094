/*
 * Applies a device-binding response to SimBindingManager's shared state, then chooses the next
 * step from SdkConfigHolder settings and the headless binding type. On success it writes the
 * customer id, response, retry budget and start time into the presenter before starting SIM
 * binding or reporting SMS status.
 */
package com.elvevio.tridentity.sdk.utils

import com.google.gson.Gson
import com.elvevio.tridentity.sdk.SdkConfigHolder
import com.elvevio.tridentity_headless.HeadlessTridentitySDK
import com.elvevio.tridentity_headless.model.ResponseObjectDevice
import com.elvevio.tridentity_headless.util.EventType
import com.elvevio.tridentity_headless.util.Severity
import com.elvevio.tridentity_headless.util.Status
import com.elvevio.tridentity_headless.util.logEvents
import org.json.JSONObject

/**
 * Handles a device-binding API response: on success stores the binding data and
 * starts the binding flow or reports the SMS status, then logs the received data.
 */
class DeviceResponseHandler(private val presenter: SimBindingManager) : (ResponseObjectDevice) -> Unit {
  override fun invoke(response: ResponseObjectDevice) {
    // The status match ignores case, so "success" also passes; any other status, or null, goes
    // straight to the log.
    if ("SUCCESS".equals(response.status, ignoreCase = true)) {
      presenter.customerId = response.customerId.toString()
      presenter.preferenceHelper.custId = presenter.customerId
      presenter.bindingResponse = response
      presenter.retryCount = presenter.bindingResponse.maxRetries
      // startTime restarts here, so on success the logged elapsed time is near zero; otherwise it
      // counts from the previous start.
      presenter.startTime = System.currentTimeMillis()
      if (presenter.simSelected) {
        val responseJson = JSONObject(Gson().toJson(response))
        presenter.logSimSelection("user_selected", responseJson.toString())
        // Clearing the flag means one user choice is logged once, even if later responses succeed.
        presenter.simSelected = false
      }
      // A null enableDeviceBinding counts as not enabled, and binding type "01" always takes the
      // SMS status path.
      if (SdkConfigHolder.sdkConfig.enableDeviceBinding == true &&
        !HeadlessTridentitySDK.getInstance().bindingType.equals("01")) {
        presenter.initiateSimBinding(presenter.subscriptionId)
      } else {
        presenter.bottomSheetCallbacks.smsStatus()
      }
      // The !! requires enableBiometricWithSIMBindingFlow to be non-null. A retry is scheduled
      // when that flag is true or when device binding is explicitly false, but not when it is
      // null.
      if (SdkConfigHolder.sdkConfig.enableBiometricWithSIMBindingFlow!! ||
        SdkConfigHolder.sdkConfig.enableDeviceBinding == false) {
        presenter.scheduleRetry()
      }
    }
    // This runs for every response, whether it succeeded or not.
    logEvents(presenter.context, "SIM_Binding", "SIM_Binding_Data_Received",
      presenter.preferenceHelper.apiKey, presenter.preferenceHelper.uid, response.toString(),
      (System.currentTimeMillis() - presenter.startTime).toString(), Severity.Medium.name, null,
      EventType.Info.name, null, Status.Initiated.name, null, null)
  }
}
