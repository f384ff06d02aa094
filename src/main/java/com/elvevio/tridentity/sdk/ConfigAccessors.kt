/*
 * Getter-style reads of the merchant Config, in the form the SDK's flows call them.
 */
package com.elvevio.tridentity.sdk

import com.elvevio.tridentity_headless.model.Config

internal fun Config.getClientId() = clientId
internal fun Config.getUid() = uid
internal fun Config.getTxnId() = txnId
internal fun Config.getCustomerId() = customerId
internal fun Config.getAcsTxnId() = acsTxnId
internal fun Config.getEnv() = env
internal fun Config.getThemeConfig() = themeConfig
internal fun Config.getRegistrationTimeout() = registrationTimeout
internal fun Config.getTransactionTimeout() = transactionTimeout
