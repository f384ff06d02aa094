/*
 * A TimerTask that, when run on the Timer's thread, reports error code 304 and its message to the
 * SDK's registration status callback. Nothing is reported if no callback is set.
 */
package com.elvevio.tridentity.sdk.utils

import com.elvevio.tridentity.sdk.TridentitySDK
import com.elvevio.tridentity_headless.util.CODE_304
import com.elvevio.tridentity_headless.util.biometricCallbackMessage
import java.util.TimerTask

class BiometricTimeoutTask : TimerTask() {

    override fun run() {
        val sdk = TridentitySDK.getInstance()
        sdk.registrationStatusCallback?.onError(
            CODE_304.toInt(),
            biometricCallbackMessage("304")!!
        )
    }
}
