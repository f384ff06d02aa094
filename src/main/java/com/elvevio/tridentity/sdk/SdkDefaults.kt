/*
 * The SDK's one configuration: the feature flags (merchant setFeatureConfig or server sdkConfig),
 * the theme the sheets read, the merchant's backup theme and the cached bank logo. SdkConfigHolder
 * and ConfigHolder are other names for the same values, so what one file writes another reads.
 */
package com.elvevio.tridentity.sdk

import android.graphics.Bitmap
import com.elvevio.tridentity.sdk.theme.ThemeConfig
import com.elvevio.tridentity_headless.model.FeatureConfig

object SdkDefaults {
    var featureConfig = FeatureConfig()
    var defaultTheme = ThemeConfig()
    var backupTheme = ThemeConfig()
    var logo: Bitmap? = null
}

/**
 * Reads of [SdkDefaults] under the names the dialogs and SIM-binding handlers use.
 */
object SdkConfigHolder {
    val logo get() = SdkDefaults.logo
    val config get() = SdkDefaults.featureConfig
    val configHolder get() = SdkDefaults.featureConfig
    val sdkConfig get() = SdkDefaults.featureConfig
    @get:JvmName("getConfigHolderObject")
    val ConfigHolder get() = SdkDefaults.featureConfig
    val customization get() = SdkDefaults.defaultTheme
    val customizationHolder get() = SdkDefaults.defaultTheme
    val uiCustomization get() = SdkDefaults.defaultTheme
    @get:JvmName("getCustomizationHolderObject")
    val CustomizationHolder get() = SdkDefaults.defaultTheme
    val enableDeviceBinding get() = SdkDefaults.featureConfig.enableDeviceBinding
    val deviceBindingUI get() = SdkDefaults.featureConfig.deviceBindingUI
    val primaryIdentifier get() = SdkDefaults.featureConfig.primaryIdentifier
}

/**
 * Features and theme of [SdkDefaults] as written by the config callbacks.
 */
object ConfigHolder {
    var features: FeatureConfig
        get() = SdkDefaults.featureConfig
        set(value) { SdkDefaults.featureConfig = value }
    var themeConfig: ThemeConfig
        get() = SdkDefaults.defaultTheme
        set(value) { SdkDefaults.defaultTheme = value }
}

/**
 * Registration flags shared by the SDK, the sheet controller and the SIM-binding callbacks.
 * isInitialized is cleared when a registration starts and set when its session times out;
 * initialized is the same flag.
 */
object SdkFlags {
    var isInitialized = false
    @set:JvmName("setInitializedFlag")
    var initialized by ::isInitialized
    var isDisabled = false
    var inSdkInternalTestingMode = false
}
