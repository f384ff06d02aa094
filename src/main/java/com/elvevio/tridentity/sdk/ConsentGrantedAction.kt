/*
 * Forwards a consent grant for the bound permission name to the SDK.
 */
package com.elvevio.tridentity.sdk

internal class ConsentGrantedAction(val sdk: BaseTridentSDK, val permissionName: String): () -> Unit {
    override fun invoke() {
        sdk.onConsentPermissionGranted(permissionName)
    }
}
