/*
 * Holds the consent pop-up's register and skip button labels, with defaults.
 */
package com.elvevio.tridentity.sdk.theme

data class ConsentScreenConfiguration(
    var consentPopUpRegisterButtonText: String? = "Register",
    var consentPopUpSkipButtonText: String? = "Skip for now,I'll do it later"
)
