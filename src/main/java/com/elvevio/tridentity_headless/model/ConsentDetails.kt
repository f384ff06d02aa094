/*
 * Gson fills these response fields by reflection; a missing JSON key leaves a non-null property
 * null.
 */
package com.elvevio.tridentity_headless.model

import com.google.gson.annotations.SerializedName

data class ConsentDetails(
    @SerializedName("code")
    var code: String,
    @SerializedName("result")
    var result: String,
    @SerializedName("status")
    var status: String,
    @SerializedName("subParam")
    var subParam: Consent
)
