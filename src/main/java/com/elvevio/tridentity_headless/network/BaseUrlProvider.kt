/*
 * Each call reads the SDK instance's url and strips one trailing "/", so BaseUrlBuilder never
 * joins with "//".
 */
package com.elvevio.tridentity_headless.network

import com.elvevio.tridentity_headless.HeadlessTridentitySDK

object BaseUrlProvider : () -> BaseUrlBuilder {
    override fun invoke(): BaseUrlBuilder {
        val url = HeadlessTridentitySDK.instance.url
        return BaseUrlBuilder(baseUrl = url.removeSuffix("/"))
    }
}
