/*
 * Holds primary button hex color strings for background and text in enabled and disabled states.
 */
package com.elvevio.tridentity.sdk.theme

 data class PrimaryButtonCustomization (

     var enabledBackgroundColor: String? = "#0D1B2E",
     var enabledTextColor: String? = "#FFFFFF",

     var disabledBackgroundColor: String? = "#AFAFAF",
     var disabledTextColor: String? = "#FFFFFF",
)
