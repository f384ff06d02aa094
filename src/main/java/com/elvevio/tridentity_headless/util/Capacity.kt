package com.elvevio.tridentity_headless.util

/**
 * The name LoggingUtils uses for Availability when it reads available or total memory.
 */
typealias Capacity = Availability
