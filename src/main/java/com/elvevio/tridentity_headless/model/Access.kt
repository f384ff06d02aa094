/*
 * Three boolean flags, which Gson maps to the JSON keys notification, biometric and faceId.
 */
package com.elvevio.tridentity_headless.model

import com.google.gson.annotations.SerializedName

data class Access(
    @SerializedName("notification") var notification: Boolean,
    @SerializedName("biometric") var biometric: Boolean,
    @SerializedName("faceId") var faceId: Boolean
)
