/*
 * Holds the Tnc pop-up OK button label, a nullable string defaulting to "OK".
 */
package com.elvevio.tridentity.sdk.theme

data class TncScreenConfiguration(var tncPopUpOkButtonText : String ? = "OK")
