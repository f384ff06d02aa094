/*
 * Handles each DeviceStatus from SIM binding, with two modes. Before SdkFlags.isInitialized is
 * set, it routes by code: 200 finishes registration; 206/207 and SMS or token failures end with a
 * delayed task; any other status retries every 3 seconds while manager.retryCount lasts. Once
 * initialized, it only logs the outcome. Every call also logs an api_success event with the time
 * elapsed since manager.startTime.
 */
package com.elvevio.tridentity.sdk.utils

import com.elvevio.tridentity.sdk.SdkFlags
import com.elvevio.tridentity.sdk.TridentitySDK
import com.elvevio.tridentity_headless.model.DeviceStatus
import com.elvevio.tridentity_headless.util.EventType
import com.elvevio.tridentity_headless.util.Severity
import com.elvevio.tridentity_headless.util.Status
import java.util.Timer

class SimBindingCallback(private val manager: SimBindingHelper) : (DeviceStatus) -> Unit {

    override fun invoke(status: DeviceStatus) {
        // Routing, UI and retries happen only before initialization. Afterwards a 200 is logged as
        // success and any other code as failed.
        if (!SdkFlags.isInitialized) {
            send(status)
        } else {
            manager.logVerificationOutcome(
                status,
                if (status.code == 200) "success" else "failed"
            )
        }
        // This event is logged for every status, failures included; its duration is milliseconds
        // since manager.startTime, as a string.
        EventLogUtil.logEvent(
            manager.context,
            "SIM_Binding",
            "api_success",
            manager.preferenceHelper.apiKey,
            manager.preferenceHelper.uid,
            status.toString(),
            "" + (System.currentTimeMillis() - manager.startTime),
            Severity.Low.name,
            eventType = EventType.Info.name,
            eventStatus = Status.Success.name,
            code = null
        )
    }

    private fun send(status: DeviceStatus) {
        // Branches are checked in order, so a 200, 206 or 207 code wins over any customerStatus
        // value.
        when {
            status.code == 200 -> {
                TridentitySDK.getInstance().notifyRegistrationProgress(
                    "sim_binding_success"
                )
                // tokenValidated is cleared on both the 200 path and the 206/207 path.
                manager.preferenceHelper.tokenValidated = false
                manager.logVerificationOutcome(status, "success")
                manager.bottomSheetCallbacks.takeAction(status)
                manager.progress.hide()
            }

            status.code == 206 || status.code == 207 -> {
                manager.preferenceHelper.tokenValidated = false
                manager.logVerificationOutcome(status, "failed")
                manager.bottomSheetCallbacks.takeAction(status)
                // The 206/207 path leaves the progress indicator as it is and runs
                // ApiFailureTask2 after 5 seconds.
                Timer().schedule(ApiFailureTask2(manager, status), 5000)
            }

            // Undelivered SMS or rejected token: no retry
            status.subParam.customerStatus == "sim_binding_sms_dlvrd_fail" ||
                status.code == 203 ||
                status.code == 205 ||
                status.subParam.customerStatus == "sim_binding_token_eval_fail" -> {
                manager.logVerificationOutcome(status, "failed")
                manager.bottomSheetCallbacks.takeAction(status)
                // These cases never retry, whatever retryCount is left.
                Timer().schedule(ApiFailureTimerTask(manager, status), 5000)
            }

            else -> {
                // With retryCount 2, two more attempts run 3 seconds apart before the failure
                // path. Resetting startTime makes the next log time only the new attempt.
                if (manager.retryCount > 0) {
                    manager.startTime = System.currentTimeMillis()
                    Timer().schedule(SimBindingTimerTask(manager), 3000L)
                    manager.retryCount--
                } else {
                    manager.logVerificationOutcome(status, "failed")
                    manager.progress.hide()
                    manager.bottomSheetCallbacks.takeAction(status)
                    // The final failure hides the progress indicator before notifying, then runs
                    // ApiFailureCallbackTask 5 seconds later.
                    Timer().schedule(ApiFailureCallbackTask(manager, status), 5000)
                }
            }
        }
    }
}
