package com.elvevio.tridentity_headless.di

/**
 * onRegistrationProgress has an empty default, so implementors that ignore progress need no
 * changes.
 */
interface RegistrationStatusCallBack : BaseCallback{
    /**
     * Callback invoked when a registration step has been completed.
     *
     * @param progressJson JSON string containing progress information
     */
    fun onRegistrationProgress(progressJson: String) {}
}
