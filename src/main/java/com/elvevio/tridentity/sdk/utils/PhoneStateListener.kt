package com.elvevio.tridentity.sdk.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.telephony.TelephonyManager
import android.util.Log

class PhoneStateListener : BroadcastReceiver() {

    internal val tag = "PhoneStateListener"

    override
    fun onReceive(context: Context, intent: Intent?) {
        // Each broadcast registers another callback. Nothing here unregisters earlier ones.
        Log.i(tag, "RECEIVE_PHONE_STATE_DATA" + intent?.extras)

        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // From API 31 the callback API runs on the main executor. Older releases fall back to
        // listen(), which reports call-state changes only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            telephonyManager.registerTelephonyCallback(
                context.mainExecutor,
                TelephonyStateCallback(this)
            )
        } else {
            telephonyManager.listen(
                LegacyPhoneStateListener(),
                android.telephony.PhoneStateListener.LISTEN_CALL_STATE
            )
        }
    }
}
