/*
 * Wraps a mutable map as a key-value store: put and get take string keys, while equality, hashing
 * and printing all defer to the map.
 */
package com.elvevio.tridentity_headless.model

internal data class JsonObject (
    val map: MutableMap<Any,Any> = mutableMapOf<Any,Any>()
) {

    fun put(key: String, value: Any?){
        // A null value fails the cast to Any and throws, so no stored value is null.
        map.put(key,value as Any)
    }

    fun get(key: String): Any?{
        return map.get(key)
    }

    override fun hashCode(): Int {
        var result = map.hashCode()
        return result
    }



    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is JsonObject) return false
        val that = other as JsonObject
        return when {
            map != that.map -> false
            else -> true
        }
    }

    override fun toString(): String {
        return "$map"
    }
}
