/*
 * Carries a customer status update with client, consent, reason and device details, turned into
 * JSON by Gson.
 */
package com.elvevio.tridentity_headless.model

import com.google.gson.annotations.SerializedName

/**
 * The uid field goes under the JSON key tempCardId and is an empty string when the caller omits
 * it.
 */
data class UpdateStatus(
    @SerializedName("clientId")
    var clientId: String,
    @SerializedName("customerStatus")
    var customerStatus: String,
    @SerializedName("consent")
    var consent: String,
    @SerializedName("reason")
    var reason: String,
    @SerializedName("deviceInfo")
    var deviceInfo: DeviceIDInfo,
    @SerializedName("tempCardId")
    var uid : String = ""
)
