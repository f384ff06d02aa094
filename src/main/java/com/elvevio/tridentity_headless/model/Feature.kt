/*
 * Gson model for a feature: numeric id, string value and whether push is enabled.
 */
package com.elvevio.tridentity_headless.model

import com.google.gson.annotations.SerializedName

data class Feature(
    @SerializedName("id") val id: Int,
    @SerializedName("value") val value: String,
    @SerializedName("pushEnabled") val pushEnabled: Boolean
)
