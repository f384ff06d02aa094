/*
 * The results SdkViewModel and TransactionViewModel stream, under the names the view models use
 * for the backend's replies.
 */
package com.elvevio.tridentity.sdk

import com.elvevio.tridentity_headless.model.CallbackResponse
import com.elvevio.tridentity_headless.model.ResponseObjectConfig
import com.elvevio.tridentity_headless.model.ResponseObjectDevice
import com.elvevio.tridentity_headless.model.SIBTokenResponseObject
import com.elvevio.tridentity_headless.model.TransactionStatus

/**
 * Wraps one reply posted to a transaction stream.
 */
class Resource<out T>

typealias RegisterResponse = ResponseObjectDevice
typealias ChallengeResponse = TransactionStatus
typealias SeTokenResponse = SIBTokenResponseObject
typealias ConfigSyncResponse = ResponseObjectConfig
typealias PushTokenUpdateResponse = CallbackResponse
