package com.elvevio.tridentity.sdk.utils

import android.content.Context
import com.elvevio.tridentity_headless.util.PrefsUtil

/**
 * The customer and uid stored on the device, sent with the consent that starts registration.
 */
class DeviceInfoUtil(private val context: Context) {
    val custId: String get() = PrefsUtil(context).getCustId()
    val uid: String get() = PrefsUtil(context).getUID()
}
