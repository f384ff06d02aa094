/*
 * Holds nullable, mutable text for a failure screen, with defaults for its headers and the message
 * shown when number verification fails.
 */
package com.elvevio.tridentity.sdk.theme

/**
 * Being a data class, copy can replace one string while keeping the other defaults.
 */
data class BottomSheetFailureScreenConfiguration(


    var topHeaderText:String? = "Bind Your SIM",
    var topSubHeaderText:String? = "For Secure Access",
    var headerTextForContents:String? = "Could not verify mobile number",
    var subTextForContents:String? = "We couldn't verify your number because it doesn't match what your bank has on record. To set up biometric, make sure both numbers match, then try again",
    var buttonText:String? = "",



    )
