package com.elvevio.tridentity.sdk.utils

import com.elvevio.tridentity.sdk.TridentitySDK
import com.elvevio.tridentity_headless.util.LoggingUtils
import org.json.JSONObject
import java.util.TimerTask

/**
 * Runs delayed after a device-binding API failure to notify the registration callback
 * and log the merchant callback event.
 */
class ApiFailureTask(
  private val response: JSONObject,
  private val screen: SimBindingManager,
) : TimerTask() {
  /**
   * Runs on the Timer's own background thread, not the main thread. A missing or non-numeric
   * "code" is reported as 311.
   */
  override fun run() {
    val sdk = TridentitySDK.getInstance()
    sdk.getRegistrationStatusCallback()?.onError(
      sdk.parseJsonErrorCode(response),
      response.optString("message", ""))
    LoggingUtils.logCleverTapEvent(
      screen.context, "TDY_MERCHANT_CALLBACK", "api_failed")
  }
}
