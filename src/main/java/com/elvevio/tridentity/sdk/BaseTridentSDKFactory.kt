/*
 * Creates a new BaseTridentSDK on each invocation; one shared factory instance.
 */
package com.elvevio.tridentity.sdk

class BaseTridentSDKFactory : () -> BaseTridentSDK  {
    override fun invoke(): BaseTridentSDK {
        return BaseTridentSDK()
    }
    companion object {
        val instance = BaseTridentSDKFactory()
    }
}
