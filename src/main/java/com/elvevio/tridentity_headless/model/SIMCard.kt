/*
 * Immutable value holding a SIM entry's two integer ids and two text names.
 */
package com.elvevio.tridentity_headless.model

data class SIMCard(
    val id: Int,
    val subscriptionId: Int,
    val label: String,
    val displayName: String
)
