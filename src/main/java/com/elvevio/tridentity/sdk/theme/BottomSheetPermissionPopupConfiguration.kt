/*
 * Holds nullable, mutable text for a permission prompt: its headers, the reason the permission is
 * needed, and the labels for its allow and skip buttons.
 */
package com.elvevio.tridentity.sdk.theme

/**
 * All six fields have defaults, so a caller can build it with no arguments or name only the
 * strings it changes.
 */
data class BottomSheetPermissionPopupConfiguration(



    var topHeaderText:String? = "Set-up Biometric",
    var topSubHeaderText:String? = "Setting up your biometric - Your payment is confirmed.",
    var headerTextForContents:String? = "SMS Permissions Required",
    var subTextForContents:String? = "This is required to match the mobile number in your SIM card with your Bank registered mobile number.",
    var buttonTextForAllowPermissions:String? = "Open Settings",
    var buttonTextForSkipPermissions:String? = "Continue Without Registration",


    )
