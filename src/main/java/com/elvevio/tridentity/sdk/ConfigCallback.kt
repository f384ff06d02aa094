/*
 * Handles the SDK config reply by parsing the JSON and giving its features to ConfigHolder and the
 * headless SDK. When the reply has theme JSON, that JSON is stored in preferences and also kept as
 * a parsed ThemeConfig.
 */
package com.elvevio.tridentity.sdk

import com.google.gson.Gson
import com.elvevio.tridentity.sdk.theme.ThemeConfig
import com.elvevio.tridentity_headless.HeadlessTridentitySDK
import com.elvevio.tridentity_headless.di.SDkConfigCallBack
import com.elvevio.tridentity_headless.model.ResponseObjectConfig

internal class ConfigCallback(private val sdk: BaseTridentSDK) : SDkConfigCallBack {

    override fun onSuccess(message: String) {
        super.onSuccess(message)
        val config = Gson().fromJson(message, ResponseObjectConfig::class.java)

        config.run {
            ConfigHolder.features = sdkConfig.features
            HeadlessTridentitySDK.getInstance().setFeatureConfig(sdkConfig.features)
            // Themes are optional. When they are absent, the stored theme string and
            // ConfigHolder.themeConfig keep their earlier values.
            if (sdkConfig.themes != null) {
                sdk.preferenceHelper.apiTheme = sdkConfig.themes.toString()
                val themeConfig = Gson().fromJson(sdkConfig.themes.toString(), ThemeConfig::class.java)
                ConfigHolder.themeConfig = themeConfig
            }

        }

    }

    override fun onError(message: String) {
        super.onError(message)
        // A failed config request clears the theme string, so no theme from an earlier success
        // stays stored.
        sdk.preferenceHelper.apiTheme = ""

    }
}
