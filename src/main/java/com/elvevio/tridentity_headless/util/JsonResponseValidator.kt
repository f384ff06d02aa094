/*
 * Accepts a parsed response only when the raw text is non-empty and both status and clientId are
 * present with non-empty string values; the first failed check returns false.
 */
package com.elvevio.tridentity_headless.util

import android.text.TextUtils
import com.google.gson.JsonObject

internal object JsonResponseValidator {

  fun isValidResponse(
    jsonObject: JsonObject,
    rawJsonString: String?,
  ): Boolean {
    if (rawJsonString.isNullOrEmpty()) return false
    if (!jsonObject.has("status")) return false
    if (!jsonObject.get("status").isJsonPrimitive || jsonObject.get("status").asString.isNullOrEmpty()) return false
    if (!jsonObject.has("clientId")) return false
    if (!jsonObject.get("clientId").isJsonPrimitive || TextUtils.isEmpty(jsonObject.get("clientId").asString)) return false
    return true
  }

  /**
   * The transaction form: the token (acsTxnId) must be non-empty, and status and clientId present
   * and non-empty, as ResponseValidator checks it.
   */
  fun validate(jsonObject: JsonObject, token: String?): Boolean =
    ResponseValidator.isValidStatusResponse(jsonObject, token)
}
