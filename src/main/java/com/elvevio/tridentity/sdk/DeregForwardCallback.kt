/*
 * Passes a deregistration result on to a transaction callback, and it always passes it as an
 * error.
 */
package com.elvevio.tridentity.sdk

import com.elvevio.tridentity_headless.di.DeregCallback
import com.elvevio.tridentity_headless.di.UpdateTransactionCallback

internal class DeregForwardCallback(
    private val callback: UpdateTransactionCallback,
    private val code: Int,
    private val message: String,
) : DeregCallback {

    override fun onError(code: Int, message: String) {
        callback.onError(code, message)
    }

    /**
     * A successful deregistration still reports an error, using the code and message saved at
     * construction.
     */
    override fun onSuccess(message: String) {
        callback.onError(code, this.message)
    }
}
