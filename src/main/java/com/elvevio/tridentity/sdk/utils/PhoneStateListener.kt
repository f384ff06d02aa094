/*
 * Reacts to each broadcast by registering a call-state listener with the telephony service. On
 * Android 12 (S) and later it registers a TelephonyCallback run on the main executor; on older
 * versions it calls listen with LISTEN_CALL_STATE. The registered object is kept in a companion
 * field shared by every instance, so the next broadcast can remove it first.
 */
package com.elvevio.tridentity.sdk.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import android.util.Log

class PhoneStateListener : BroadcastReceiver() {

    internal val tag = "PhoneStateListener"

    override
    fun onReceive(context: Context, intent: Intent?) {
        // Each broadcast replaces the callback registered by the previous one.
        Log.i(tag, "RECEIVE_PHONE_STATE_DATA" + intent?.extras)

        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (activeCallback as? TelephonyCallback)?.let { telephonyManager.unregisterTelephonyCallback(it) }
            val callback = TelephonyStateCallback(this)
            telephonyManager.registerTelephonyCallback(
                context.mainExecutor,
                callback
            )
            activeCallback = callback
        } else {
            (activeCallback as? android.telephony.PhoneStateListener)?.let {
                telephonyManager.listen(it, android.telephony.PhoneStateListener.LISTEN_NONE)
            }
            val listener = LegacyPhoneStateListener()
            telephonyManager.listen(
                listener,
                android.telephony.PhoneStateListener.LISTEN_CALL_STATE
            )
            activeCallback = listener
        }
    }

    companion object {
        /**
         * Typed Any so it can hold either API's object. The safe cast in onReceive yields null
         * when nothing was stored yet, and unregistering is then skipped.
         */
        private var activeCallback: Any? = null
    }
}
