package com.elvevio.tridentity_headless.model

// Card model class
data class Card(
    val cardid: String
)
