/*
 * Holds the de-registration pop-up's header, body and OK/Cancel texts; every field is a nullable
 * var with a default.
 */
package com.elvevio.tridentity.sdk.theme

data class DeRegPopupConfiguration(
    var topHeaderText: String? = "y",
    var topSubHeaderText: String? = "abc",
    var headerTextForContents: String? = "De-Register",
    var subTextForContents: String? = "This action will De-Register from Secure Pay. Is this what you intended to do?",
    var okButtonText: String? = "OK",
    var cancelButtonText: String? = "Cancel"
)
