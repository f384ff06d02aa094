package com.elvevio.tridentity_headless

/**
 * Start of the current SDK session in epoch milliseconds; event_time is measured from it.
 */
object SessionTimer {
    @Volatile
    var startTime: Long = System.currentTimeMillis()
}
