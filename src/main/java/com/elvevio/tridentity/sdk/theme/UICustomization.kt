/*
 * Groups label, button and toolbar styling; each field is mutable, nullable and starts as a
 * default-constructed instance.
 */
package com.elvevio.tridentity.sdk.theme

data class UICustomization(
    var labelCustomization: LabelCustomization? = LabelCustomization(),
    var buttonCustomization: ButtonCustomization? = ButtonCustomization(),
    var toolbarCustomization: ToolbarCustomization? = ToolbarCustomization()
)
