/*
 * Exposes the theme's primary button colour hex as a zero-argument function object.
 */
package com.elvevio.tridentity.sdk.ui.dialogs.custombottomsheet

import com.elvevio.tridentity.sdk.theme.ThemeStyler

internal object PrimaryButtonColorHexProvider: () -> String {
    /**
     * Asks ThemeStyler on each call, so nothing is cached here.
     */
    override fun invoke(): String {
        return ThemeStyler.getPrimaryButtonColorHex()
    }
}
