package com.elvevio.tridentity_headless.network

class BaseUrlBuilder(val baseUrl: String) {
    /**
     * A null or empty networkBaseUrl is dropped, so base with "a" and "b" gives base/a/b.
     */
    fun buildUrl(endpoint: String, networkBaseUrl: String? = null): String {
        return if (networkBaseUrl.isNullOrEmpty()) {
            "$baseUrl/$endpoint"
        } else {
            "$baseUrl/$endpoint/$networkBaseUrl"
        }
    }

    fun resolveUrl(endpoint: String, networkBaseUrl: String? = null): String = buildUrl(endpoint, networkBaseUrl)

    fun resolve(endpoint: String, networkBaseUrl: String? = null): String = buildUrl(endpoint, networkBaseUrl)
}
