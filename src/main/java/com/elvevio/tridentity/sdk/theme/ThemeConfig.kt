package com.elvevio.tridentity.sdk.theme

/*
Change theme of the sdk
 */

data class ThemeConfig(var uiCustomization: UICustomization? = UICustomization(),
                       var textCustomization: TextCustomization? = TextCustomization()
)
