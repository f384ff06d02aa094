/*
 * Device status reply as read by Gson: numeric code, message, status text and a nested
 * CustomerObject, with every field marked @Expose.
 */
package com.elvevio.tridentity_headless.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class DeviceStatus(
    @Expose @SerializedName("code") val code: Int,
    @Expose @SerializedName("message") val message: String,
    @Expose @SerializedName("status") val status: String,
    @Expose @SerializedName("subParam") val subParam: CustomerObject
)
