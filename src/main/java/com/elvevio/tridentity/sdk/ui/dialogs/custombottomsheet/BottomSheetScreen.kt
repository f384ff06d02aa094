/*
 * Models the closed set of screens a bottom sheet can show, each variant holding the text and
 * options that screen needs.
 */
package com.elvevio.tridentity.sdk.ui.dialogs.custombottomsheet

import androidx.annotation.DrawableRes
import com.elvevio.tridentity_headless.model.DeviceStatus

/**
 * Sealed, so a when over it can be exhaustive without an else branch.
 */
sealed class BottomSheetScreen {
    /**
     * Data-free screens are singletons.
     */
    object SimBinding : BottomSheetScreen()
    object FingerprintSetup : BottomSheetScreen()
    object Permission : BottomSheetScreen()
    data class BiometricPermission(
        val title: String?,
        val subtitle: String?
    ) : BottomSheetScreen()

    data class AutoTimeSettings(
        val title: String?,
        val subtitle: String?
    ) : BottomSheetScreen()

    /**
     * Its texts are non-null, unlike other variants; showRetryButton is true unless passed false.
     */
    data class GuidedSetup(
        @DrawableRes val logoRes: Int,
        val title: String,
        val subtitle: String,
        val steps: List<String>,
        val disclaimer: String,
        val primaryButtonLabel: String,
        val secondaryButtonLabel: String,
        val showRetryButton: Boolean = true
    ) : BottomSheetScreen()

    data class Success(
        val headerText: String?,
        val subText: String?,
        val buttonText: String?,
        val countdownText: String
    ) : BottomSheetScreen()

    /**
     * deviceStatus and analyticsMap default to null; countdownText is required here and in
     * Success.
     */
    data class Failure(
        val title: String?,
        val subtitle: String?,
        val buttonText: String?,
        val countdownText: String,
        val deviceStatus: DeviceStatus? = null,
        val analyticsMap: Map<String, Any>? = null
    ) : BottomSheetScreen()
}
