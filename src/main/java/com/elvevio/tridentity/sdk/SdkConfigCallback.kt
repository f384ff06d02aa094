/*
 * Parses the config response into ResponseObjectConfig, publishes its feature list to both
 * featureConfig and the headless SDK, and caches its theme.
 */
package com.elvevio.tridentity.sdk

import com.google.gson.Gson
import com.elvevio.tridentity.sdk.theme.ThemeConfig
import com.elvevio.tridentity_headless.HeadlessTridentitySDK
import com.elvevio.tridentity_headless.di.SDkConfigCallBack
import com.elvevio.tridentity_headless.model.ResponseObjectConfig

/**
 * Stores the feature and theme configuration returned by the SDK config call.
 */
class SdkConfigCallback(private val sdk: BaseTridentSDK) : SDkConfigCallBack {
    override fun onSuccess(event: String) {
        super.onSuccess(event)
        val sdkConfig = Gson().fromJson(event, ResponseObjectConfig::class.java)
        // The !! throws when the response has no features, before the headless SDK or the theme is
        // updated.
        SdkDefaults.featureConfig = sdkConfig.sdkConfig.features!!
        HeadlessTridentitySDK.getInstance().featureConfig = sdkConfig.sdkConfig.features

        // Without themes, the stored apiTheme and defaultTheme keep their earlier values; onError
        // instead clears apiTheme.
        sdkConfig.sdkConfig.themes?.let {
            sdk.preferenceHelper.apiTheme = sdkConfig.sdkConfig.themes.toString()

            val configTheme = Gson().fromJson(sdkConfig.sdkConfig.themes.toString(), ThemeConfig::class.java)
            SdkDefaults.defaultTheme = configTheme
        }
    }

    override fun onError(error: String) {
        super.onError(error)
        sdk.preferenceHelper.apiTheme = ""
    }
}
