/*
 * Holds nullable, mutable strings with defaults for an authentication sheet's headers, content
 * text, and decline and swipe-to-pay labels.
 */
package com.elvevio.tridentity.sdk.theme

data class BottomSheetAuthenticationPopupConfiguration(


    var topHeaderText:String? = "Authentication History",
    var topSubHeaderText:String? = "abc",
    var headerTextForContents:String? = "Swipe To Pay",
    var subTextForContents:String? = "text",
    var declineButtonText:String? = "Decline",
    var swipeToPayButtonText:String? = "Swipe To Pay"


)
