/*
 * Each invocation builds a fresh TridentitySDK; nothing is cached here.
 */
package com.elvevio.tridentity.sdk

/**
 * Creates a new [TridentitySDK] instance.
 */
private object SdkInstanceHolder : () -> TridentitySDK {
    override fun invoke(): TridentitySDK = TridentitySDK()
}
