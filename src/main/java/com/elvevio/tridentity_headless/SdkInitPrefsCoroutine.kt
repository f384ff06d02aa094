/*
 * Exposes the SDK's asynchronous preference setup as a single suspend call.
 */
package com.elvevio.tridentity_headless

internal class SdkInitPrefsCoroutine(
    private val sdk: HeadlessTridentitySDK
) {
    suspend operator fun invoke() {
        sdk.setInitPrefsAsync()
    }
}
