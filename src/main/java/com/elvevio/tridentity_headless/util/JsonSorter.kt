package com.elvevio.tridentity_headless.util

import org.json.JSONException
import org.json.JSONObject

/**
 * Serialises a JSONObject with its top-level keys in a fixed order: first those listed in
 * keyOrder, in that order, then every other key alphabetically. Nested objects keep their own
 * order. The result relies on JSONObject keeping insertion order, and slashes that toString
 * escapes as \/ are turned back into /.
 */
class JsonSorter {

    companion object {
        private val keyOrder: List<String> get() = Constants.SENSITIVE_KEYS

        @Throws(JSONException::class)
        fun sortJsonKeys(jsonObject: JSONObject): String {
            val sortedJsonObject = JSONObject()

            // Sort keys based on the keyOrder list
            for (key in keyOrder) {
                // has() skips keyOrder entries absent from the input, so only the input's keys
                // appear in the output, and an empty object gives "{}".
                if (jsonObject.has(key)) {
                    sortedJsonObject.put(key, jsonObject.get(key))
                }
            }

            // Handle any keys that are not in the keyOrder list
            val remainingKeys = mutableListOf<String>()
            val keys = jsonObject.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                if (!keyOrder.contains(key)) {
                    remainingKeys.add(key)
                }
            }

            // Sort and add remaining keys
            remainingKeys.sorted().forEach { key ->
                sortedJsonObject.put(key, jsonObject.get(key))
            }

            // Convert the JSONObject to a string with the keys in the desired order
            return sortedJsonObject.toString().replace("\\/", "/")
        }
    }
}
