/*
 * Holds a phone number split into a country code and visible and masked pieces.
 */
package com.elvevio.tridentity.sdk.utils

data class MaskedNumberParts(
    val countryCode: String,
    val visiblePrefix: String,
    val maskedMiddle: String,
    val visibleSuffix: String
)
