/*
 * A deregistration callback that ignores both success events and errors.
 */
package com.elvevio.tridentity_headless.util

import com.elvevio.tridentity_headless.di.DeregCallback

class NoOpDeregCallback : DeregCallback {
    override fun onSuccess(event: String) {}
    override fun onError(error: String) {}
}
