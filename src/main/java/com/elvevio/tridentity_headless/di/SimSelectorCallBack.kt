package com.elvevio.tridentity_headless.di

/**
 * A fun interface, so a Kotlin lambda can be passed where it is expected.
 */
fun interface SimSelectorCallBack {
    fun fetchAvailableSims(event: String)
}
