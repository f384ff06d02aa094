/*
 * Immutable result saying whether deregistration occurred, with an optional time, reason and code.
 */
package com.elvevio.tridentity_headless.model

data class BankDeregStatus(
    val isDeregistered: Boolean,
    val deregTimestamp: Long? = null,
    val deregReason: String? = null,
    val deregCode: String? = null
)
