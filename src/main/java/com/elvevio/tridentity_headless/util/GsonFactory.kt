package com.elvevio.tridentity_headless.util

import com.google.gson.Gson
import com.google.gson.GsonBuilder

object GsonFactory {
    /**
     * With exposeOnly set, only fields marked @Expose are written and read; otherwise every field.
     */
    fun createGson(exposeOnly: Boolean): Gson =
        GsonBuilder().apply { if (exposeOnly) excludeFieldsWithoutExposeAnnotation() }.create()
}
