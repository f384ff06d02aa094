/*
 * Creates one shared instance per holder from the given constructor, only on first use, and runs
 * the constructor at most once even when threads race on that first call.
 */
package com.elvevio.tridentity_headless

open class SingletonHolder<T>(val constructor: () -> T) {
    @Volatile
    private var instance: T? = null

    /**
     * Gets the instance of this singleton.
     */
    fun getInstance(): T {
        var temp: T? = instance
        if (temp != null) {
            return temp
        }
        // A second null check under the lock stops a thread that was waiting from building a
        // duplicate.
        return synchronized(this) {
            temp = instance
            if (temp != null) {
                temp
            } else {
                val created = constructor()
                instance = created
                created
            }
        }
    }
}
