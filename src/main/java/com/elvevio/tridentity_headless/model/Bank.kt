/*
 * Holds a bankid, its dereg fields, its cards and a nullable signingAlgo as read-only properties.
 */
package com.elvevio.tridentity_headless.model

data class Bank(
    val bankid: String,
    val dereg: Boolean,
    val deregCode:String,
    val deregTimeStamp: Long,
    val deregReason: String,
    val cards: List<Card>,
    val signingAlgo: String?,
)
