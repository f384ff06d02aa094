/*
 * Shows a SIM-movement notification after a deregistration attempt, whether the attempt succeeded
 * or failed.
 */
package com.elvevio.tridentity.sdk

import android.content.Context
import com.elvevio.tridentity.sdk.utils.showSimMovementNotification
import com.elvevio.tridentity_headless.di.DeregCallback

internal class DeregNotifyCallback(
    private val sdk: BaseTridentSDK,
    private val context: Context,
) : DeregCallback {

    override fun onSuccess(message: String) {
        // Success and error build the notification the same way, from the API message and the same
        // fixed sentence given to parseDeregApiMessage.
        showSimMovementNotification(
            context,
            sdk.parseDeregApiMessage(
                message,
                "Biometric authentication disabled due to sim movement. Please re-register to continue payments without OTP"
            )
        )
    }

    override fun onError(message: String) {
        showSimMovementNotification(
            context,
            sdk.parseDeregApiMessage(
                message,
                "Biometric authentication disabled due to sim movement. Please re-register to continue payments without OTP"
            )
        )
    }
}
