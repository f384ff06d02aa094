/*
 * Wraps a lambda as an Android animator listener that runs it whenever an animation ends.
 */
package com.elvevio.tridentity.sdk.ui.dialogs.custombottomsheet

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

/**
 * Invokes [onComplete] when the animation ends.
 */
class AnimationEndListener(private val onComplete: () -> Unit): AnimatorListenerAdapter() {
    /**
     * Other callbacks keep the adapter's no-op defaults, and a cancelled animator still ends here.
     */
    override fun onAnimationEnd(animation: Animator) {
        onComplete()
    }
}
