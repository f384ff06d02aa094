/*
 * Nullable parameter of getOfflineOTP; adds no members to BaseCallback.
 */
package com.elvevio.tridentity_headless.di

interface OfflineTransactionCallback : BaseCallback
