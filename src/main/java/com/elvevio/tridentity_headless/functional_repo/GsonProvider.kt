/*
 * A function object that returns a new Gson on every call. instance is one shared provider, not a
 * shared Gson.
 */
package com.elvevio.tridentity_headless.functional_repo

import com.google.gson.Gson

class GsonProvider : () -> Gson {
    companion object {
        val instance = GsonProvider()
    }

    override fun invoke(): Gson {
        return Gson()
    }
}
