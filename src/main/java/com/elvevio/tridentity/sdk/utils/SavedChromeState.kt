package com.elvevio.tridentity.sdk.utils

import android.view.View

// Holds all the state we torch when an overlay hides the host chrome
internal data class SavedChromeState(
    var actionBarWasShowing: Boolean,
    val toolbarVisibilities: MutableList<Pair<View, Int>>,
    val hostContentVisibilities: MutableList<Pair<View, Int>>
)
