/*
 * Severity levels for events; logEvents receives them by name, as in Severity.High.name.
 */
package com.elvevio.tridentity_headless.util

internal enum class Severity {
  Low, Medium, High
}
