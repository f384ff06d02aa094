package com.elvevio.tridentity_headless.model

import com.google.gson.annotations.SerializedName

/**
 * Reply to the SDK config request: the analytics URL and the feature and theme configuration.
 */
data class ResponseObjectConfig(
    @SerializedName("code")
    var code: Int,
    @SerializedName("analyticsURL")
    var analyticsURL: String? = null,
    @SerializedName("sdkConfig")
    var sdkConfig: SDKConfig = SDKConfig()
)
