/*
 * Holds heading text colour as a hex string, plus font size and name.
 */
package com.elvevio.tridentity.sdk.theme

data class HeadingContentCustomization(
    var textColor: String? = "#25272C",
    var fontSize: Float? = 17f,
    var fontName: String? = ""
)
