/*
 * Bundles the fields of one analytics event, matching the parameters of logEvents but with typed
 * severity, event type and status.
 */
package com.elvevio.tridentity_headless.util

internal data class AnalyticsEvent(
  val key: String?,
  val value: String?,
  val txnID: String?,
  val clientId: String?,
  val uid: String?,
  val data: String?,
  val eventTime: String?,
  val severity: Severity?,
  val bindingType: String?,
  val eventType: EventType?,
  val eventIndex: Int?,
  val status: Status?,
  val errorCode: Int?,
) {
  /**
   * Builds an event from only key, value, severity, event type and status, and sets every other
   * field to null.
   */
  constructor(
    key: String?,
    value: String?,
    severity: Severity?,
    eventType: EventType?,
    status: Status?,
  ) : this(key, value, null, null, null, null, null, severity, null, eventType, null, status, null)
}
