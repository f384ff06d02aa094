package com.elvevio.tridentity.sdk.adapter

import android.graphics.drawable.GradientDrawable

/**
 * Builds the plain shape drawables the SIM cards and themed cards are painted with.
 */
object DrawableFactory {
    fun createShapeDrawable(shape: Int): GradientDrawable = GradientDrawable().apply { this.shape = shape }
}
