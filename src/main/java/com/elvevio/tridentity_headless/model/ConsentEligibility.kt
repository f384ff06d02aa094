/*
 * JSON shape with an Int code and a message key; subParam nests the consentUpdated flag.
 */
package com.elvevio.tridentity_headless.model

import com.google.gson.annotations.SerializedName

data class ConsentEligibility(
    @SerializedName("code")
    var code: Int,
    @SerializedName("message")
    var message: String,
    @SerializedName("status")
    var status: String,
    @SerializedName("subParam")
    var subParam: ConsentEligibilitysubParam
)
