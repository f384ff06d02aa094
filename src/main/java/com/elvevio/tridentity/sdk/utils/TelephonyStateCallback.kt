package com.elvevio.tridentity.sdk.utils

import android.os.Build
import android.telephony.TelephonyCallback
import android.util.Log
import androidx.annotation.RequiresApi

/**
 * The callback PhoneStateListener registers from API 31; it logs each call-state change under the
 * receiver's tag.
 */
@RequiresApi(Build.VERSION_CODES.S)
class TelephonyStateCallback(private val receiver: PhoneStateListener) : TelephonyCallback(),
    TelephonyCallback.CallStateListener {
    override fun onCallStateChanged(state: Int) {
        Log.i(receiver.tag, "CALL_STATE$state")
    }
}
