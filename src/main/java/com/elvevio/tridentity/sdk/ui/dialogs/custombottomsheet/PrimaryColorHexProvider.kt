/*
 * Function object that returns the theme's current primary color as a hex string on each call.
 */
package com.elvevio.tridentity.sdk.ui.dialogs.custombottomsheet

import com.elvevio.tridentity.sdk.theme.ThemeStyler

internal object PrimaryColorHexProvider : () -> String {
    override fun invoke(): String = ThemeStyler.getPrimaryColorHex()
}
