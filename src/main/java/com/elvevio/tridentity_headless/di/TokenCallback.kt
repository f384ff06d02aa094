/*
 * Callback type for ISecurity.getClientToken; inherits BaseCallback's empty defaults.
 */
package com.elvevio.tridentity_headless.di

interface TokenCallback: BaseCallback {
}
