package com.elvevio.tridentity_headless.model

/**
 * The capitalised property name is the key if serialized reflectively; keep that spelling.
 */
data class CustomerData(
    val Customer: MutableList<com.elvevio.tridentity_headless.model.Customer>
)
