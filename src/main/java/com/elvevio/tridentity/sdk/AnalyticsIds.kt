package com.elvevio.tridentity.sdk

/**
 * Identifiers sent with analytics events.
 */
object AnalyticsIds {
    /**
     * The current time in milliseconds, the session id the SDK's events carry.
     */
    fun sessionId(): String = System.currentTimeMillis().toString()
}
