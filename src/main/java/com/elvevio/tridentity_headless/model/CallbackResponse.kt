/*
 * Carries a callback reply that Gson maps field by field to the JSON keys named in each
 * annotation.
 */
package com.elvevio.tridentity_headless.model

import com.google.gson.annotations.SerializedName

/**
 * All properties default to null, so absent keys stay null.
 */
data class CallbackResponse(
    @SerializedName("code")
    var code: String? = null,
    @SerializedName("message")
    var message: String? = null,
    @SerializedName("status")
    var status: String? = null,
    @SerializedName("deRegReason")
    var deRegReason: String? = null,
    @SerializedName("data")
    var data: CallBackData? = null,
    @SerializedName("offlineOTP")
    var offlineOTP:String? = null,
    @SerializedName("smsBody")
    var smsBody:String?=null
)
