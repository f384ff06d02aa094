/*
 * Settings read with Gson: themes stays raw JSON, and features falls back to a new FeatureConfig
 * when absent.
 */
package com.elvevio.tridentity_headless.model

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

data class SDKConfig(
    @SerializedName("themes")
    var themes: JsonObject?= null,
    @SerializedName("features")
    var features: FeatureConfig = FeatureConfig()

)
