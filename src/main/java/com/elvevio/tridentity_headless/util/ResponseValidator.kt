/*
 * Accepts a response only with a non-empty token and non-null, non-empty status and clientId
 * strings.
 */
package com.elvevio.tridentity_headless.util

import android.text.TextUtils
import com.google.gson.JsonObject

object ResponseValidator {
    fun isValidStatusResponse(jsonObject: JsonObject, token: String?): Boolean {
        // Each has and isJsonNull check comes before asString, which throws on a missing or
        // JSON-null member.
        return !token.isNullOrEmpty()
                && jsonObject.has("status")
                && !jsonObject["status"].isJsonNull
                && !jsonObject["status"].asString.isNullOrEmpty()
                && jsonObject.has("clientId")
                && !jsonObject["clientId"].isJsonNull
                && !TextUtils.isEmpty(jsonObject["clientId"].asString)
    }
}
