package com.elvevio.tridentity.sdk.utils

/**
 * Hands the outcome of a ConsentPermissionHostFragment request to its grant or deny callback,
 * then detaches the fragment.
 */
class PermissionResultListener(private val fragment: ConsentPermissionHostFragment) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        if (granted) fragment.onGranted?.invoke() else fragment.onDenied?.invoke()
        fragment.removeSelf()
    }
}
