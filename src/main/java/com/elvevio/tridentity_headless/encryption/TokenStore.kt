package com.elvevio.tridentity_headless.encryption

/**
 * The client token and its expiry (epoch milliseconds) as kept in ApiTokenStore, under the names
 * its callers use.
 */
object TokenStore {
    var token: String?
        get() = ApiTokenStore.token
        set(value) {
            ApiTokenStore.token = value
        }

    var expiry: Long?
        get() = ApiTokenStore.expiry
        set(value) {
            ApiTokenStore.expiry = value
        }

    val clientToken: String? get() = token
    val cachedToken: String? get() = token
    val apiToken: String? get() = token
    val tokenExpiry: Long? get() = expiry
}
