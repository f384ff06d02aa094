/*
 * Pairs a name with a Drawable; imageId holds the image itself, not an id.
 */
package com.elvevio.tridentity_headless.model

import android.graphics.drawable.Drawable

data class RootedPackageInfo(
    val name: String,
    val imageId: Drawable
)
