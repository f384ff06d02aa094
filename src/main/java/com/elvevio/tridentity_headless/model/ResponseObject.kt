package com.elvevio.tridentity_headless.model

import com.google.gson.annotations.SerializedName

/**
 * General reply and error body: code, message and status, plus the reason a deregistration gives.
 * Keys missing from the JSON stay null.
 */
data class ResponseObject(
    @SerializedName("code")
    var code: Int? = null,
    @SerializedName("message")
    var message: String? = null,
    @SerializedName("status")
    var status: String? = null,
    @SerializedName("deRegReason")
    var deRegReason: String? = null
)
