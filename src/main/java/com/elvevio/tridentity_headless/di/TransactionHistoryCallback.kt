/*
 * Non-null parameter of getTransactionHistory; adds nothing to BaseCallback.
 */
package com.elvevio.tridentity_headless.di

interface TransactionHistoryCallback : BaseCallback {
}
