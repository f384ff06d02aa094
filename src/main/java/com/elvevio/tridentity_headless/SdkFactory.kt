/*
 * A singleton function object that builds a new HeadlessTridentitySDK on every invocation.
 */
package com.elvevio.tridentity_headless

object SdkFactory: () -> HeadlessTridentitySDK {
    override fun invoke(): HeadlessTridentitySDK {
       return HeadlessTridentitySDK()
    }

}
