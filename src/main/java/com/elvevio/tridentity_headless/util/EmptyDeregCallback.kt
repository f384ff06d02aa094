/*
 * A deregistration callback that ignores both success and error, passed by deRegister when no
 * caller needs the outcome.
 */
package com.elvevio.tridentity_headless.util

import com.elvevio.tridentity_headless.di.DeregCallback

class EmptyDeregCallback : DeregCallback {
    override fun onError(error: String) {}

    override fun onSuccess(event: String) {}
}
