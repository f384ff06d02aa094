/*
 * Groups nullable text settings for a SIM binding screen, each with a default value.
 */
package com.elvevio.tridentity.sdk.theme

/**
 * Being a data class, copy() can override one text while keeping the other defaults.
 */
data class SimBindingScreenConfiguration(
    var appBarText: String? = "Registration",
    var topHeaderText: String? = "Bind Your SIM",
    var topSubHeaderText: String? = "For Secure Access",
    var headerTextForContents:String? = "Benefits of Binding",
    var subTextForContents:String? = "Faster, secure transactions.",
    var textForFullScreenSubContent:String? = "We need to send an SMS to verify the Mobile Number. Select the SIM to send an SMS",
    var buttonTextForProceed: String? ="Proceed",
)
