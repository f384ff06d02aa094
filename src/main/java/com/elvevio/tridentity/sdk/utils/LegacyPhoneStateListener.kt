package com.elvevio.tridentity.sdk.utils

import android.util.Log

/**
 * The listen() form PhoneStateListener uses before API 31; it reports call-state changes only and
 * logs each one.
 */
@Suppress("DEPRECATION")
class LegacyPhoneStateListener : android.telephony.PhoneStateListener() {
    @Deprecated("Deprecated in Java")
    override fun onCallStateChanged(state: Int, phoneNumber: String?) {
        Log.i("PhoneStateListener", "CALL_STATE$state")
    }
}
