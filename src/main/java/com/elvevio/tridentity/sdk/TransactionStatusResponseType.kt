/*
 * Gson type token for reading a TransactionStatus object from JSON.
 */
package com.elvevio.tridentity.sdk

import com.google.gson.reflect.TypeToken
import com.elvevio.tridentity_headless.model.TransactionStatus

class TransactionStatusResponseType : TypeToken<TransactionStatus>()
