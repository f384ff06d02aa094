/*
 * Gson-mapped wrapper holding one device ID, read from the JSON key deviceId.
 */
package com.elvevio.tridentity_headless.model

import com.google.gson.annotations.SerializedName

data class DeviceIDInfo(
        @SerializedName("deviceId")
        val deviceID: String
)
