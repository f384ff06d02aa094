/*
 * Declares an enum with exactly two event kinds, Info and Error, which carry no data.
 */
package com.elvevio.tridentity_headless.util

enum class EventType {
    Info,
    Error;
}
