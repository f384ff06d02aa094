/*
 * Marks a transaction EXPIRED with reason E03 whatever error arrives. It records the error code
 * and message, submits the status through the headless flow and logs a failed event.
 */
package com.elvevio.tridentity.sdk

import com.google.gson.JsonObject
import com.elvevio.tridentity.sdk.utils.EventLogUtil
import com.elvevio.tridentity_headless.util.EventType
import com.elvevio.tridentity_headless.util.Severity
import com.elvevio.tridentity_headless.util.Status

internal class BiometricExpiryHandler(val statusObject: JsonObject, val sdk:BaseTridentSDK, val notifyClient:Boolean):
    (String,String) -> Unit {
    override fun invoke(error:String,code:String) {
        statusObject.addProperty("code", code)
        statusObject.addProperty("message", error)
        statusObject.addProperty("status", "EXPIRED")
        statusObject.addProperty("reasonCode", "E03")
        sdk.processTransactionWithHeadless(sdk.context, statusObject, notifyClient)

        val errorEvent = JsonObject()
        errorEvent.addProperty("code", code)
        errorEvent.addProperty("message", error)
        EventLogUtil.logEvent(
            sdk.context,
            "Biometric_Authentication",
            "failed",
            sdk.configParams.clientId,
            sdk.configParams.uid,
            errorEvent.toString(),
            null,
            Severity.High.name,
            EventType.Info.name,
            Status.Failure.name,
            null,
            code.toIntOrNull(),
            5440
        )
    }
}
