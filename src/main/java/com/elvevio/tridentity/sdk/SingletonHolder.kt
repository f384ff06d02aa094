/*
 * Lazily creates a single instance with double-checked locking. The volatile read gives a
 * lock-free fast path, and the second check inside synchronized keeps two threads from both
 * running the constructor.
 */
package com.elvevio.tridentity.sdk

open class SingletonHolder<out T : Any>(constructor: () -> T) {
    val constructor: () -> T = constructor

    @Volatile
    private var instance: T? = null

    fun getInstance(): T {
        val i = instance
        if (i != null) {
            return i
        }

        return synchronized(this) {
            val i2 = instance
            if (i2 != null) {
                i2
            } else {
                val created = constructor()
                instance = created
                created
            }
        }
    }
}
