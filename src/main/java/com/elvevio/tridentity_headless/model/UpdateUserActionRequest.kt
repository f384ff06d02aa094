package com.elvevio.tridentity_headless.model

import com.google.gson.annotations.SerializedName

/**
 * Request body for reporting a user action.
 *
 * [acsTxnId] is optional (nullable) and defaults to an empty string
 * when not provided.
 */
data class UpdateUserActionRequest(
    @SerializedName("customerId") val customerId: String,
    @SerializedName("event") val event: String,
    @SerializedName("reason") val reason: String,
    @SerializedName("clientId") val clientId: String,
    @SerializedName("deviceId") val deviceId: String,
    @SerializedName("bankId") val bankId: String,
    @SerializedName("acstxnid") val acsTxnId: String? = ""
)
