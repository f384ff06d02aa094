package com.elvevio.tridentity.sdk

import android.Manifest

/**
 * Runtime permissions registration needs before the SIM-binding sheet: phone state to list the
 * SIMs and SMS to send the binding message.
 */
object Permissions {
    val requiredPermissions = arrayOf(
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.SEND_SMS
    )
}
