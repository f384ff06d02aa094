/*
 * Wraps startBiometricSetup as a no-argument function for callers expecting a () -> Unit.
 */
package com.elvevio.tridentity.sdk

/**
 * Invokes [BaseTridentSDK.startBiometricSetup].
 */
class StartBiometricSetupAction(private val sdk: BaseTridentSDK) : () -> Unit {
    override fun invoke() {
        sdk.startBiometricSetup()
    }
}
