/*
 * Groups the string values that analytics events carry into nested objects, which act only as
 * namespaces, so call sites write AnalyticsConstantsValues.Group.NAME. Every member is a const
 * val, which Kotlin inlines into each call site at compile time, so a changed value reaches only
 * modules recompiled against it. No member holds state or logic. Many values repeat across groups
 * and within a group, so a recorded string alone does not always tell which constant produced it.
 */
package com.elvevio.tridentity_headless.util

/**
 * Analytics constants for CleverTap event tracking.
 * Holds the constant values shared by the different analytics event types.
 */
object AnalyticsConstantsValues {
    
    // ===== COMMON STATUSES =====
    object Status {
        const val SUCCESS = "success"
        const val FAILED = "failed"
        const val API_INIT = "api_init_params"
        /**
         * INIT has the same text as SimBinding.INITIATE_PARAMS and CleverTapStatus.INITIATED, so
         * the three are interchangeable wherever only the value is compared.
         */
        const val INIT = "init_params"
        const val API_SUCCESS = "api_success"
        const val API_FAILED = "api_failed"
        /**
         * ERROR holds the same text as API_FAILED, so an event recorded with either is identical
         * and cannot be filtered apart.
         */
        const val ERROR = "api_failed"
        /**
         * Matching is exact and case-sensitive, and FALLBACK is capitalised while the other
         * statuses are lower-case snake form.
         */
        const val FALLBACK = "Fallback"
    }
    
    // ===== COMMON MESSAGES =====
    object Message {
        /**
         * These operation values are upper snake case and equal to their own constant names, so a
         * recorded value can be searched for directly in code.
         */
        const val CONFIGURE_SDK = "CONFIGURE_SDK"
        const val GET_FEATURES = "GET_FEATURES"
        const val INITIATE_REGISTRATION = "INITIATE_REGISTRATION"
        const val DEREGISTER_USER = "DEREGISTER_USER"
        const val CHECK_REGISTRATION_STATUS = "CHECK_REGISTRATION_STATUS"
        const val GET_OFFLINE_OTP = "GET_OFFLINE_OTP"
        const val PROCESS_TRANSACTION = "PROCESS_TRANSACTION"
        const val BASE_CONFIGURE_SDK = "BASE_CONFIGURE_SDK"
        const val UPDATE_CONSENT = "UPDATE_CONSENT"
        /**
         * Unlike its neighbours, this value is lower case and does not mirror the constant name,
         * so searching recorded events by the constant name will not find it.
         */
        const val AUTO_DEREGISTRATION_TRIGGER = "biometric_auto_deregistration_tdy"
        const val INVOKE_SDK_INIT = "INVOKE_SDK_INIT"

        
        // Headless SDK messages
        const val HEADLESS_SDK_SIMAVAILABILITY_CHECK_INIT = "PAYU_TridentitySDK:simAvailablityCheck "
        /**
         * The headless SDK messages share one prefix, and the simAvailablityCheck message just
         * above ends in a space that must be kept when it is compared exactly.
         */
        const val HEADLESS_SDK_SEND_SMS_RESULT_ERROR_RADIO_OFF = "PAYU_TridentitySDK: Send SMS RESULT_ERROR_RADIO_OFF"
        const val HEADLESS_SDK_SEND_SMS_CATCH_BLOCK = "PAYU_TridentitySDK: Send SMS Catch Block"
        // Transaction processing messages
        const val HEADLESS_TRANSACTION_PROCESSING_FAILED = "failed"
        
        
        // Failure Messages
        const val FAIL_MANDATORY_PERMISSION_FAIL = "Mandatory Permission fail"
        const val FAIL_SECURITY_FAILED = "Security failed"
        /**
         * This is the same string as Status.API_FAILED and Status.ERROR, so network failures and
         * general API failures report identically.
         */
        const val FAIL_NETWORK_FAILURE = "api_failed"
        const val FAIL_SIM_NOT_PRESENT = "SIM Not Present"
        const val FAILED_DUE_TO_SIM_MOVEMENT_DETECTION = "Failed Due to SIM movement detection"

        // SMS Send Result Messages
        const val SMS_DELIVERED_SUCCESS = "delivered"
        /**
         * RESULT_CANCELED shares "failed" with HEADLESS_TRANSACTION_PROCESSING_FAILED, and
         * GENERIC_FAILURE and NO_SERVICE share "failed_errorCode", so the specific SMS outcome
         * cannot be recovered from this value alone.
         */
        const val SMS_FAILED_RESULT_CANCELED = "failed"
        const val SMS_FAILED_GENERIC_FAILURE = "failed_errorCode"
        const val SMS_FAILED_NO_SERVICE = "failed_errorCode"
        
        const val FAILED_TIMER_FINISH = "failed - Timer Finish"
        
        // BaseTridentSDK Messages
        const val BASE_TRIDENT_SDK_ON_SMS_PERMISSION_GRANTED = "success"
        const val BASE_TRIDENT_SDK_ON_SMS_PERMISSION_DENIED = "failed_errorCode"
        const val BASE_TRIDENT_SDK_BIOMETRIC_PROMPT_INVOCATION = "base_trident_sdk_biometric_prompt_invocation"
        const val BASE_TRIDENT_SDK_CUSTOM_SIM_UI_PROMPT_INVOCATION = "base_trident_sdk_custom_sim_ui_prompt_invocation"
        const val BASE_TRIDENT_SDK_CUSTOM_SIM_UI_CATCH_BLOCK = "base_trident_sdk_custom_sim_ui_catch_block"
        
        /**
         * These deregistration values are full sentences; BANK_NOT_FOUND here has different text
         * from Security.BANK_NOT_FOUND, so the two same-named constants are not interchangeable.
         */
        const val SIM_MOVEMENT = "Deregistered all banks due to SIM movement"
        const val ALL_BANKS_INITIATED = "Deregistering all banks for customer"
        const val GLOBAL = "Globally deregistered all banks"
        const val BANK_SPECIFIC = "Deregistering specific bank for customer"
        const val BANK_NOT_FOUND = "Bank not found for customer during deregistration"
        
        // Transaction history
        const val FETCH_TRANSACTION_HISTORY = "getTransactionHistory"
        const val TRANSACTION_HISTORY_EXCEPTION = "Exception fetching transaction history"
        
        // FCM
        const val REGISTER_FCM_TOKEN = "REGISTER_FCM_TOKEN"
        
        // Timeout
        const val TIMEOUT = "Network_Timeout"
        const val TIMEOUT_MISSING = "BaseTridentSDK Timeout missing"
        const val TIMEOUT_MAX_RETRIES = "Network_Timeout_MaxRetries"
        const val EXCEPTION = "Network_Exception"
        /**
         * API_FAILED and API_SUCCESS here differ from the Status constants of the same names
         * ("Network_API_Failed" against "api_failed"), so qualify them by group when importing
         * both.
         */
        const val API_FAILED = "Network_API_Failed"
        const val API_SUCCESS = "API call successful"
        
        // Fingerprint enrollment
        const val BASE_TRIDENT_SDK_FINGERPRINT_ENROLLED_CHECK = "base_trident_sdk_fingerprint_enrolled_check"
        const val FINGERPRINT_ENROLLED_TRUE = "fingerprint_enrolled_true"
        const val FINGERPRINT_ENROLLED_FALSE = "fingerprint_enrolled_false"
        
        const val CHECK_CONSENT_ELIGIBILITY = "CHECK_CONSENT_ELIGIBILITY"
        
        // Biometric satisfactory check
        const val CHECK_BIOMETRIC_SATISFACTORY = "check_biometric_satisfactory"
        const val CHECK_BIOMETRIC_SATISFACTORY_ON_SUCCESS = "check_biometric_satisfactory_onSuccess"
        const val CHECK_BIOMETRIC_SATISFACTORY_ON_FAILED = "check_biometric_satisfactory_onFailed"
        const val CHECK_BIOMETRIC_SATISFACTORY_ON_ERROR = "check_biometric_satisfactory_onError"
        const val CHECK_BIOMETRIC_SATISFACTORY_CATCH_BLOCK = "check_biometric_satisfactory_catch_block"

        
        // Activity
        const val ACTIVITY_ON_SUPPORT_NAVIGATE_UP = "Register Activity onSupportNavigateUp"
    }
    
    // ===== TRANSACTION UPDATE =====
    object TransactionUpdate {
        /**
         * Mostly sentences, but EXCEPTION is an underscore token, and CANCELLED differs from
         * CleverTapStatus.CANCELLED, which is the single word "Cancelled".
         */
        const val INITIATED = "Transaction status update started"
        const val API_CALL = "Calling transaction update API"
        const val SUCCESS = "Transaction updated successfully"
        const val CANCELLED = "Transaction cancelled by user"
        const val API_ERROR = "API error updating transaction"
        const val EXCEPTION = "Transaction_Update_Exception"
        
        const val UPDATE_USER_ACTION_VALIDATION_FAILED = "UpdateUserAction validation failed; API call skipped"
    }
    
    // ===== TOKEN =====
    object Token {
        /**
         * Some values pair an outcome with detail after a hyphen or colon, such as "success -
         * fetched successfully", so a consumer checking for success must match the whole string.
         */
        const val FETCH_CLIENT_TOKEN_SUCCESS = "success - fetched successfully"
        const val VALIDATION_SUCCESS = "Token Validation Success : Using cached token"
        const val VALIDATION_INITIATED = "Token Validation Initiated"
        const val REFRESH_INITIATED = "Token refresh initiated : Fetching new token"
        const val REFRESH_SUCCESS = "Token refreshed successfully"
        const val REFRESH_FAILED = "Token refresh failed"
        const val VALIDATION_EXCEPTION = "Exception during token validation"
        const val INVALID_EXPIRY = "Invalid token expiry timestamp"
        const val INVALID_EXPIRED = "Token has already expired"
        const val EXPIRING_SOON = "Token expiring within buffer time"
        const val NULL_EXPIRY = "Token expiry is null, refresh required"
        
        // Client token validation
        const val VALIDATE_CLIENT_TOKEN_PASS = "pass"
        /**
         * Both failure values here are "fail_", so the token-data and response failures produce
         * the same text.
         */
        const val VALIDATE_CLIENT_TOKEN_FAIL_TOKEN_DATA = "fail_"

        const val VALIDATE_CLIENT_TOKEN_FAIL_RESPONSE = "fail_"
    }
    
    // ===== BIOMETRIC =====
    object Biometric {
        const val SUCCESS_REGISTERSIMBINDINGUTIL = "RegisterSimBindingUtil CheckBiometric Success"
        const val FAILED_REGISTERSIMBINDINGUTIL_FAILED = "RegisterSimBindingUtil: CheckBiometric failed"
        const val FAILED_REGISTERSIMBINDINGUTIL_ERROR = "RegisterSimBindingUtil: CheckBiometric error"
        /**
         * This is the stem of the failed and error texts without their suffix, while the success
         * text has no colon after the class name.
         */
        const val FAILED_REGISTERSIMBINDINGUTIL_CHECKBIOMETRIC = "RegisterSimBindingUtil: CheckBiometric"
    }
    
    // ===== SMS =====
    object Sms {
        /**
         * FAILED_TO_SEND ends in an underscore like the Token fail values, whereas the other two
         * SMS values repeat their own constant names.
         */
        const val SENT_SMS = "sent"
        const val FAILED_TO_SEND = "failed_"
        const val FAILED_TO_SEND_SMS = "FAILED_TO_SEND_SMS"
        const val RESULT_ERROR_GENERIC_FAILURE = "RESULT_ERROR_GENERIC_FAILURE"
    }
    
    // ===== SIM BINDING =====
    object SimBinding {
        const val INITIATE_SIM_BINDING = "initiate_sim_binding"
        const val INITIATE_PARAMS = "init_params"
        const val SET_SIM_INFO = "Set SIM info"
        const val SET_SIM_INFO_API_CALLED = "Set SIM info: based on user SIM selection"
        const val FAIL_SEND_SMS_ERROR = "fail_sendSMSError"
        const val RECEIVED_SMS_SENT_RECEIVER = "success"
        /**
         * RECEIVED_SMS_SENT_RECEIVER and FETCH_SMS_DELIVERED are both "success", so the value
         * alone does not tell these two steps apart.
         */
        const val FETCH_SMS_DELIVERED = "success"
    }

    object UiSdk {
        const val REGISTRATION_SCREEN_RENDERED = "Registration screen rendered successfully"
    }

    object Fcm {
        const val NOTIFICATION_RENDERED_SUCCESSFULLY = "Notification rendered successfully"
    }
 
    
    object SimBindingScreen {
        /**
         * This is the bare "success", unlike the sentence values in UiSdk and Fcm.
         */
        const val RENDERED_SUCCESSFULLY = "success"
    }
    
    // ===== SECURITY =====
    object Security {
        const val VALIDATION_INITIATED = "Security validation initiated"
        const val VALIDATION_CACHED = "Security check still valid (cached)"
        const val VALIDATION_COMPLETED = "All security checks passed"
        const val BANK_VALIDATION = "Bank Validation"
        const val BANK_DEREGISTERED = "Bank is deregistered"
        const val BANK_ACTIVE = "Bank active"
        /**
         * Starts in lower case with no subject, unlike the other security sentences, and differs
         * from Message.BANK_NOT_FOUND.
         */
        const val BANK_NOT_FOUND = "not found in customer preferences"
        const val SIM_SWAP_DETECTION = "SIM Swap Detected"
        const val DEVICE_ROOTED = "Device is rooted"
        const val MALWARE_SCAN = "Malware scan initiated"
        const val MALWARE_DETECTED = "Malware detected on device"
        const val USB_DEBUGGING_ENABLED = "USB debugging enabled on device"
        const val FLIGHT_MODE_ENABLED = "Flight mode check"
        const val POST_SECURITY_ACTION = "Performing action after security check"
        const val POST_SECURITY_ACTION_ERROR = "Error in post-security action"
        
        // Permission checks
        const val READ_PHONE_STATE_MISSING = "READ_PHONE_STATE missing"
        /**
         * Permission values come in missing and denied pairs for READ_PHONE_STATE and SMS.
         */
        const val SMS_MISSING = "SMS missing"
        const val READ_PHONE_STATE_DENIED = "READ_PHONE_STATE denied"
        const val SMS_DENIED = "SMS denied"
        
        const val BIOMETRIC_NOT_ENROLLED = "BIOMETRIC not enrolled"
    }
    
    // ===== CLEVERTAP EVENT TYPES =====
    object CleverTapEvent {
        const val OOB_REGISTRATION_INITIATION = "OOB_REGISTRATION_INITIATION"
        const val BIOMETRIC_AUTHENTICATION = "BIOMETRIC_AUTHENTICATION"
        const val SIM_BINDING = "SIM_BINDING"
        const val OOB_REGISTRATION_STATUS = "OOB_REGISTRATION_STATUS"
        const val TDY_MERCHANT_CALLBACK = "TDY_MERCHANT_CALLBACK"
        const val OOB_AUTO_DEREGISTRATION = "OOB_AUTO_DEREGISTRATION"
        const val OOB_PROCESS_TRANSACTION = "OOB_PROCESS_TRANSACTION"
        const val OOB_DEREGISTRATION = "OOB_DEREGISTRATION"
    }
    
    // ===== CLEVERTAP STATUS TYPES =====
    object CleverTapStatus {
        /**
         * INITIATED, SUCCESS and FAILURE equal Status.INIT, Status.API_SUCCESS and
         * Status.API_FAILED, so both groups give the same values; CANCELLED alone is capitalised.
         */
        const val INITIATED = "init_params"
        const val SUCCESS = "api_success"
        const val FAILURE = "api_failed"
        const val CANCELLED = "Cancelled"
    }

    object IntactCheck {
        const val LOCAL_PASS = "local_pass"
        /**
         * Shares the "errorCode" ending used by the SMS and permission failure values.
         */
        const val LOCAL_FAILED = "local_failed_errorCode"
    }
    
}
