/*
 * Gson maps a JSON response onto code, message and status, with the features list nested inside
 * subParam.
 */
package com.elvevio.tridentity_headless.model

import com.google.gson.annotations.SerializedName

data class Features(
    @SerializedName("code")
    var code: Int,
    @SerializedName("message")
    var message: String,
    @SerializedName("status")
    var status: String,
    @SerializedName("subParam")
    var subParam: FeaturesSubParam
)
