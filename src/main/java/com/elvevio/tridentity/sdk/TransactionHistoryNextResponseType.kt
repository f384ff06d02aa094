/*
 * Gson type token for reading a TransactionHistory object from JSON.
 */
package com.elvevio.tridentity.sdk

import com.google.gson.reflect.TypeToken
import com.elvevio.tridentity_headless.model.TransactionHistory

class TransactionHistoryNextResponseType : TypeToken<TransactionHistory>()
