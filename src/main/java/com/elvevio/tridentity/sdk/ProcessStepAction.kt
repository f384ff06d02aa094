/*
 * Each call starts the SDK's retry polling with the argument 2.
 */
package com.elvevio.tridentity.sdk

internal class ProcessStepAction(private val sdk: BaseTridentSDK) : () -> Unit {

    override fun invoke() {
        sdk.startRetryPolling(2)
    }
}
