/*
 * Maps a biometric error message and code onto the transaction status object. It dismisses the
 * biometric loader, submits the status through the headless flow and logs a failed event with the
 * code and message.
 */
package com.elvevio.tridentity.sdk

import com.google.gson.JsonObject
import com.elvevio.tridentity.sdk.utils.EventLogUtil
import com.elvevio.tridentity_headless.util.EventType
import com.elvevio.tridentity_headless.util.Severity
import com.elvevio.tridentity_headless.util.Status

internal class BiometricErrorHandler(val statusObject: JsonObject, val sdk:BaseTridentSDK, val notifyClient:Boolean):
    (String,String) -> Unit {
    override fun invoke(error:String,code:String) {
        sdk.dismissTxnBiometricLoader()
        statusObject.addProperty("code", code)
        statusObject.addProperty("message", error)
        // Code 362 or the exact timeout message gives EXPIRED/E02. The exact user-cancel message
        // gives CANCELLED/C02. Anything else, for example code 500 with another message, falls
        // through to EXPIRED/E03. Messages are compared exactly, case included.
        if (code == "362" || error == "Biometric authentication has timed out. Redirecting to OTP authentication") {
            statusObject.addProperty("reasonCode", "E02")
            statusObject.addProperty("status", "EXPIRED")
        } else if(error == "User cancelled Biometric authentication. Redirecting to OTP Flow"){
            statusObject.addProperty("reasonCode", "C02")
            statusObject.addProperty("status", "CANCELLED")

        }
        else {
            statusObject.addProperty("reasonCode", "E03")
            statusObject.addProperty("status", "EXPIRED")
        }


        sdk.processTransactionWithHeadless(sdk.context, statusObject, notifyClient)
        val errorEvent = JsonObject()
        errorEvent.addProperty("code", code)
        errorEvent.addProperty("message", error)
        // A non-numeric code is logged as null through toIntOrNull.
        EventLogUtil.logEvent(sdk.context,  "Biometric_Authentication","failed", sdk.configParams.clientId, sdk.configParams.uid,errorEvent.toString(),null, Severity.High.name,EventType.Error.name,Status.Failure.name, null, code.toIntOrNull(), 5440)
    }
}
