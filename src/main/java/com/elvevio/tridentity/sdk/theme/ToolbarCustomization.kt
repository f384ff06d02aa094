/*
 * Holds nullable toolbar styling values, each with a default.
 */
package com.elvevio.tridentity.sdk.theme

/**
 * Colors are hex strings in "#RRGGBB" form, and the font size is a plain Float.
 */
data class ToolbarCustomization(var backgroundColor : String ? = "#25272C",
                                var textColor : String ? = "#FFFFFF",
                                var fontSize : Float ? = 14f,
                                var fontName : String ? = ""
)
