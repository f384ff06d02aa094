/*
 * Animator listener that runs the given callback when an animation ends, including after a cancel.
 */
package com.elvevio.tridentity.sdk.ui.dialogs.custombottomsheet

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

internal class AnimateResultProgressBarListener(
    private val onComplete: () -> Unit
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        onComplete()
    }
}
