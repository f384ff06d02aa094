package com.elvevio.tridentity_headless.network

class BaseUrlBuilder(val baseUrl: String) {
    /**
     * A null or empty suffix is dropped, so base with "a" and "b" gives base/a/b.
     */
    fun buildUrl(endpoint: String, suffix: String? = null): String {
        return if (suffix.isNullOrEmpty()) {
            "$baseUrl/$endpoint"
        } else {
            "$baseUrl/$endpoint/$suffix"
        }
    }
}
