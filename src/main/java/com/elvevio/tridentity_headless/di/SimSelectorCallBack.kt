package com.elvevio.tridentity_headless.di

/**
 * This is a plain interface, not a fun interface, so a Kotlin lambda cannot be converted to it.
 */
interface SimSelectorCallBack {
    fun fetchAvailableSims(event: String)
}
