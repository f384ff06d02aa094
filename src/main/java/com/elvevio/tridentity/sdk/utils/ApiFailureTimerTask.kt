/*
 * A TimerTask that reports a failed API call. When run, it passes the status code and customer
 * status to the SDK's registration callback, if one is set, then logs api_failed.
 */
package com.elvevio.tridentity.sdk.utils

import com.elvevio.tridentity.sdk.TridentitySDK
import com.elvevio.tridentity_headless.model.DeviceStatus
import com.elvevio.tridentity_headless.util.LoggingUtils
import java.util.TimerTask

class ApiFailureTimerTask (val holder : SimBindingManager, val deviceStatus : DeviceStatus) : TimerTask() {


    override fun run() {
        TridentitySDK.getInstance().registrationStatusCallback?.onError(deviceStatus.code, deviceStatus.subParam.customerStatus)
        LoggingUtils.logCleverTapEvent(holder.context,"TDY_MERCHANT_CALLBACK",
            "api_failed"
        )
    }
}
