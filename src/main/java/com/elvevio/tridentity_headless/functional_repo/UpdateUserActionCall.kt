/*
 * Checks a user-action payload and, only when every required field is present, posts it through
 * the transaction repository's updateUserActionV2. Six fields are read with
 * FunctionalRepository.getTrimmedField, and the ACS transaction ID is read through acsTxnIdOrNull.
 * If any of them is null, no request is made; instead the missing field names and the payload's
 * key names are logged as a transaction event.
 */
package com.elvevio.tridentity_headless.functional_repo

import com.google.gson.JsonObject
import com.elvevio.tridentity_headless.model.UpdateUserActionRequest

class UpdateUserActionCall(
    private val repo: FunctionalRepository,
    private val jsonObject: JsonObject
) { private fun acsTxnIdOrNull(): String? {
    // When both spellings are present, the lower-case key "acstxnid" is used. A JSON null, or a
    // value that cannot be read as a string, gives null.
    val el = when {
        jsonObject.has("acstxnid") -> jsonObject.get("acstxnid")
        jsonObject.has("acsTxnId") -> jsonObject.get("acsTxnId")
        else -> null
    }
    if (el == null || el.isJsonNull) return null
    return try { el.asString } catch (_: Exception) { null }
}

    suspend fun run() {
        try {
            val customerId = FunctionalRepository.getTrimmedField(jsonObject, repo, "customerId")
            val event = FunctionalRepository.getTrimmedField(jsonObject, repo, "event")
            val reason = FunctionalRepository.getTrimmedField(jsonObject, repo, "reason")
            val clientId = FunctionalRepository.getTrimmedField(jsonObject, repo, "clientId")
            val deviceId = FunctionalRepository.getTrimmedField(jsonObject, repo, "deviceId")
            val bankId = FunctionalRepository.getTrimmedField(jsonObject, repo, "bankId")
            val acsTxnId = acsTxnIdOrNull()

            if (customerId == null || event == null || reason == null || clientId == null || deviceId == null || bankId == null || acsTxnId == null) {
                val invalidFields = mutableListOf<String>().apply {
                    if (customerId == null) add("customerId")
                    if (event == null) add("event")
                    if (reason == null) add("reason")
                    if (clientId == null) add("clientId")
                    if (deviceId == null) add("deviceId")
                    if (bankId == null) add("bankId")
                    if (acsTxnId == null) add("acstxnid_or_acsTxnId")
                }
                // Only key names are logged, sorted and joined with commas, so keys event and
                // bankId give "bankId,event". Field values are never written to the log.
                val receivedKeys = jsonObject.entrySet().map { it.key }.sorted().joinToString(",")
                val details = "invalidOrBlank=$invalidFields; jsonKeys=[$receivedKeys]"
                FunctionalRepository.logTransactionEvent(repo, "UpdateUserAction", "UpdateUserAction validation failed; API call skipped", details, 24)
                return
            }
            val response = repo.transactionRepository.value.updateUserActionV2(
                UpdateUserActionRequest(
                    customerId = customerId,
                    event = event,
                    reason = reason,
                    clientId = clientId,
                    deviceId = deviceId,
                    bankId = bankId,
                    acsTxnId = acsTxnId
                ), bankId
            )
            // The response body is closed without being read, which releases the connection's
            // resources.
            response.body()?.close()
        } catch (e: Exception) {
            // Failures of this call are not reported to the caller
        }
    }

}
