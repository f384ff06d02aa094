/*
 * Outcome states an analytics event can carry, from Initiated through the final results.
 */
package com.elvevio.tridentity_headless.util

internal enum class Status {
  Initiated,
  Success,
  Failure,
  Cancelled,
  Unknown
}
