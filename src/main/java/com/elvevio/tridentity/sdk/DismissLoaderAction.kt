/*
 * Zero-argument action that dismisses the SDK's transaction biometric loader.
 */
package com.elvevio.tridentity.sdk

internal class DismissLoaderAction(val sdk: BaseTridentSDK): () -> Unit {
    override fun invoke() {
        sdk.dismissTxnBiometricLoader()
    }
}
