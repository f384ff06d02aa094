/*
 * Holds the string keys and fixed values that CleverTapLoggingUtils puts into its analytics JSON,
 * plus event names for the SDK's flows; @Keep on the class and on its companion keeps these
 * members from being removed or renamed by code shrinking.
 */
package com.elvevio.tridentity_headless

import androidx.annotation.Keep

@Keep
class LoggingConstants {

    @Keep
    companion object {
        /**
         * Passed as the initiator identifier when the analytics client is configured.
         */
        const val THREE_DS_PACKAGE_CORE = "com.elvevio.tridentity_headless"

        // CleverTap event keys
        const val THREE_DS_EVENT_NAME = "evtName"
        /**
         * Key for the transaction id joined with the merchant name.
         */
        const val THREE_DS_IDENTITY = "identity"
        const val THREE_DS_TYPE = "type"
        const val THREE_DS_MERCHANT_IDENTIFIER = "Merchant Identifier"
        const val THREE_DS_DEVICE = "Device"
        const val THREE_DS_DEVICE_NAME = "Device name"
        const val THREE_DS_DEVICE_VERSION = "Device version"
        const val THREE_DS_SDK_VERSION = "SDK version"
        const val THREE_DS_IS_SEAMLESS_FLOW = "Is Seamless"
        const val THREE_DS_TXNID = "Transaction identifier"
        /**
         * Key under which the nested map of device, merchant and transaction details is placed.
         */
        const val THREE_DS_EVENT_DATA = "evtData"
        const val THREE_DS_DEVICE_DETAILS_STATUS ="status"

        const val SUCCESS = "success"

        // CleverTap constants
        const val THREE_DS_EVENT = "event"
        const val THREE_DS_ANDROID = "Android"

        const val BIOMETRIC_AUTHENTICATION = "BIOMETRIC_AUTHENTICATION"

        const val SIM_BINDING = "SIM_BINDING"

        const val OOB_AUTO_DEREGISTRATION = "OOB_AUTO_DEREGISTRATION"

        const val OOB_REGISTRATION = "OOB_REGISTRATION"

        const val OOB_DEREGISTRATION = "OOB_DEREGISTRATION"

        const val OOB_PROCESS_TRANSACTION = "OOB_PROCESS_TRANSACTION"

    }
}
