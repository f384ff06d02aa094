/*
 * Holds mutable, nullable text color, font size and font name settings with defaults.
 */
package com.elvevio.tridentity.sdk.theme

data class SubHeadingCustomization(
    var textColor: String? = "#25272C",
    var fontSize:Float? = 16f,
    var fontName:String? = "roboto_regular"
)
