/*
 * Holds secondary button hex color strings per state; the disabled defaults match the primary
 * button's.
 */
package com.elvevio.tridentity.sdk.theme

 data class SecondaryButtonCustomization(
     var enabledBackgroundColor: String? = "#E3361C1A",
     var enabledTextColor: String? = "#121822",

     var disabledBackgroundColor: String? = "#AFAFAF",
     var disabledTextColor: String? = "#FFFFFF",
)
