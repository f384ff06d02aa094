/*
 * Wraps a client RegistrationStatusCallBack and filters what reaches it. On success it passes the
 * event through responseToClient. When notifyClient is false it first checks that biometrics are
 * intact and deregisters if they are not. On error it parses the text as JSON, possibly wrapped in
 * quotes, and forwards the parsed code and message, falling back to CODE_311 if parsing fails.
 * Each outcome sent to the callback is also logged.
 */
package com.elvevio.tridentity.sdk

import android.content.Context
import com.elvevio.tridentity.sdk.utils.BiometricUtil
import com.elvevio.tridentity.sdk.utils.EventLogUtil
import com.elvevio.tridentity.sdk.utils.SdkHelper
import com.elvevio.tridentity_headless.di.RegistrationStatusCallBack
import com.elvevio.tridentity_headless.util.CODE_311
import com.elvevio.tridentity_headless.util.EventType
import com.elvevio.tridentity_headless.util.Severity
import org.json.JSONObject

internal class RegistrationStatusForwarder(
    val notifyClient: Boolean,
    val callback: RegistrationStatusCallBack,
    val sdk: BaseTridentSDK,
    val context: Context
) : RegistrationStatusCallBack {

    override fun onSuccess(event: String) {
        // With notifyClient true the biometric check is skipped and success is reported at once.
        if (notifyClient) {
            callback.onSuccess(sdk.responseToClient(JSONObject(event)))
            EventLogUtil.logEvent(context,  "MerchantCallback_Reg_Status_Success","success", sdk.configParams.clientId, sdk.configParams.uid,"Registration status check success - local check",System.currentTimeMillis().toString(),eventType = EventType.Info.name,severity = Severity.Low.name, methodName = 15616)
            return
        }
        if (BiometricUtil().isBiometricIntact(context)) {
            callback.onSuccess(sdk.responseToClient(JSONObject(event)))
            EventLogUtil.logEvent(context,  "MerchantCallback_Reg_Status_Success","success", sdk.configParams.clientId, sdk.configParams.uid,"Registration status check success - biometric intact",System.currentTimeMillis().toString(),eventType = EventType.Info.name,severity = Severity.Low.name, methodName = 15616)
        } else {
            // SdkHelper.deregister receives the client callback, and callback.onSuccess is not
            // called from this branch.
            SdkHelper.deregister(context, callback)
        }
    }

    override fun onError(error: String) {
        try {
            // An error wrapped in outer double quotes, with inner quotes escaped as
            // backslash-quote, is unwrapped and unescaped before parsing; other text is parsed
            // after trimming.
            val jsonObject = if (error.trim().startsWith("\"") && (error.trim().endsWith("\""))) {
                JSONObject(error.trim().substring(1, error.trim().length - 1).replace("\\\"", "\""))
            } else {
                val cleanRes = error.trim()
                JSONObject(cleanRes)
            }
            callback.onError(sdk.parseJsonErrorCode(jsonObject), sdk.parseJsonErrorMessage(jsonObject))
            EventLogUtil.logEvent(context,  "MerchantCallback_Reg_Status_Failure","failed", sdk.configParams.clientId, sdk.configParams.uid,"Registration status check failed: ${sdk.parseJsonErrorCode(jsonObject)}",System.currentTimeMillis().toString(),eventType = EventType.Error.name,severity = Severity.High.name, methodName = 15616)
        } catch (e: Exception) {
            // Any parse failure, including plain non-JSON text, reaches the client as CODE_311
            // with the exception message.
            callback.onError(CODE_311.toInt(), e.message.toString())
            EventLogUtil.logEvent(context,  "MerchantCallback_Reg_Status_Failure","failed", sdk.configParams.clientId, sdk.configParams.uid,"Registration status check failed - JSON parse exception: ${e.message}",System.currentTimeMillis().toString(),eventType = EventType.Error.name,severity = Severity.High.name, methodName = 15616)
        }
    }
}
