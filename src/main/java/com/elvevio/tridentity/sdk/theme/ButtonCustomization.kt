/*
 * Holds button styling: nested primary and secondary settings plus shared corner radius, font and
 * text-transform values, each with a default.
 */
package com.elvevio.tridentity.sdk.theme

data class ButtonCustomization(
    var primaryButtonCustomization: PrimaryButtonCustomization? = PrimaryButtonCustomization(),
    var secondaryButtonCustomization: SecondaryButtonCustomization? = SecondaryButtonCustomization(),
    var buttonCornerRadius: Int? = 12,
    var fontSize: Float? = 14f,
    var fontName: String? = "roboto_regular",
    var buttonTextTransform: String? = "DEFAULT"
)
