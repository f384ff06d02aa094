/*
 * Holds mutable, nullable display strings for an offline OTP screen; each field starts with a
 * preset default text.
 */
package com.elvevio.tridentity.sdk.theme

 data class OfflineOTPScreenConfiguration (
     var appBarText: String? = "Swipe to Pay",
     var topHeaderText: String? = "Offline OTP",
     var topSubHeaderText: String? = "abc",
     var headerTextForContents: String? = "abc",
     var subTextForContents: String? = "text",
     var copyText: String? = "Copy to Clipboard"
)
