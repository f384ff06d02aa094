/*
 * Callback whose two added hooks both have default no-op bodies.
 */
package com.elvevio.tridentity_headless.di

interface UpdateTransactionCallback : BaseCallback {
    fun onTransactionProgress(progressJson: String) {
        // No-op by default
    }

    /**
     * Implementers need not override this.
     */
    fun onNotificationClick(remoteMessage: Map<String, String>) {}
}
