/*
 * Holds five nullable, mutable text settings for a popup, each with English default copy.
 */
package com.elvevio.tridentity.sdk.theme

/**
 * Every field can be reassigned after construction, and the subTextForContents default contains
 * inline <b> tags.
 */
data class BottomSheetRegistrationSuccessfulPopupConfiguration(
     var topHeaderText: String? = "Bind Your SIM",
     var topSubHeaderText: String? = "For Secure Access",
     var headerTextForContents: String? = "Fingerprint Enabled!",
     var subTextForContents: String? = "You're all set. Pay with just your <b>Fingerprint</b> next time, no OTP ever again.",
     var buttonText: String? = ""
)
