/*
 * Supplies a new TridentitySDK on each invocation.
 */
package com.elvevio.tridentity.sdk

object TridentitySDKFactory: () -> TridentitySDK {
    override operator fun invoke() = TridentitySDK()
}
