/*
 * TimerTask that, when fired, reports the stored device-status code and customer status to the
 * registration callback, then logs an api_failed analytics event.
 */
package com.elvevio.tridentity.sdk.utils

import com.elvevio.tridentity.sdk.TridentitySDK
import com.elvevio.tridentity_headless.model.DeviceStatus
import com.elvevio.tridentity_headless.util.LoggingUtils
import java.util.TimerTask

class ApiFailureTask2(
    private val manager: SimBindingManager,
    private val deviceStatus: DeviceStatus,
) : TimerTask() {
    override fun run() {
        // If no registration callback is set, only the event below is logged.
        TridentitySDK.getInstance().registrationStatusCallback?.onError(
            deviceStatus.code,
            deviceStatus.subParam.customerStatus
        )
        LoggingUtils.logCleverTapEvent(
            manager.context,
            "TDY_MERCHANT_CALLBACK", "api_failed"
        )
    }
}
