/*
 * Forwards a consent denial for the bound permission name to the SDK.
 */
package com.elvevio.tridentity.sdk

internal class ConsentDeniedAction(val sdk: BaseTridentSDK, val permissionName: String): () -> Unit {
    override fun invoke() {
        sdk.onConsentPermissionDenied(permissionName)
    }
}
