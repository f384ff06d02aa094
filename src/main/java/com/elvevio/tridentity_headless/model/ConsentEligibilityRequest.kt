/*
 * Pairs clientId and customerId, written under those exact JSON keys by Gson.
 */
package com.elvevio.tridentity_headless.model

import com.google.gson.annotations.SerializedName

data class ConsentEligibilityRequest(
    @SerializedName("clientId")
    var clientId: String,
    @SerializedName("customerId")
    var customerId: String
)
