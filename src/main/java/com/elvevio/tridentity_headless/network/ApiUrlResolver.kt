package com.elvevio.tridentity_headless.network

/**
 * The name NetworkClient and TokenRefreshInterceptor use for BaseUrlBuilder.
 */
typealias ApiUrlResolver = BaseUrlBuilder
