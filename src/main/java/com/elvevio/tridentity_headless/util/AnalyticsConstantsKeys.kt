/*
 * Defines fixed string keys, grouped into nested singleton objects by feature area, which callers
 * reference as AnalyticsConstantsKeys.Area.NAME. There is no state or logic here. Every entry is a
 * const val, so the compiler copies each string into the code that uses it, and an edited value
 * only reaches that code once it is recompiled. The nesting is only a namespace, so the same
 * member name can appear in several groups with different strings.
 */
package com.elvevio.tridentity_headless.util

/**
 * Contains nothing but nested objects, so callers never create it and it holds nothing mutable.
 */
object AnalyticsConstantsKeys {

    /**
     * Nothing here checks values for uniqueness within or across groups. Each string is used
     * exactly as written, including case, spaces and separators.
     */
    object Network {
        const val NETWORK_REQUEST = "NetworkRequest"
        const val API_RETRY = "API Retry Server error"
        const val CONNECTIVITY_CHECK = "Network_Connectivity_Check"
    }

    object Token {
        const val TOKEN_ERROR = "TokenError"
        const val TOKEN_REFRESH = "Token_Refresh"
        const val VALIDATE_CLIENT_TOKEN = "Validate_Client_Token"
        const val FETCH_CLIENT_TOKEN = "FetchClientToken"
    }

    object Security {
        const val SECURITY_PERMISSION_EVENT = "SecurityAndPermissionEvent"
        const val SECURITY_EVENT = "Security_Event"
    }

    /**
     * BIOMETRIC_AUTH and BIOMETRIC_AUTHENTICATION hold different strings, so code that picks one
     * or the other records distinct keys.
     */
    object Biometric {
        const val BIOMETRIC_CHECK = "BiometricCheck"
        const val BIOMETRIC_AUTH = "Biometric_Authentication"
        const val BIOMETRIC_AUTHENTICATION = "Bio_Authentication"
        const val BIOMETRIC_PROMPT_INVOCATION = "BIOMETRIC_PROMPT"
        const val HANDLE_TRANSACTION_FAILURE = "handleTranactionFailure"
    }

    object Deregister {
        const val USER_DEREGISTRATION = "UserDeRegistration"
    }

    /**
     * API_ERROR here and API_ERROR in TransactionUpdate share a member name but hold different
     * strings. The group name used to qualify the member decides which value is sent.
     */
    object TransactionHistory {
        const val TRANSACTION_HISTORY_FETCH = "FetchTransactionHistory"
        const val REQUEST = "Transaction_History_Request"
        const val SUCCESS = "Transaction_History_Success"
        const val ERROR = "Transaction_History_Error"
        const val API_ERROR = "Transaction_History_API_Error"
    }

    object TransactionUpdate {
        const val UPDATE_TRANSACTION_STATUS = "UpdateTransactionStatus"
        const val TRANSACTION_UPDATE = "Transaction_Update_Request"
        const val UPDATE_USER_ACTION = "UpdateUserAction"
        const val API_ERROR = "Transaction_Update_API_Error"
        const val EXCEPTION = "Transaction_Update_Exception"
        const val UPDATE_PAYMENT_STATUS = "UpdatePaymentStatus"
    }

    object TransactionProcessing {
        const val INITIATED = "TransactionProcessing"
        const val SET_TRANSACTION_ID = "SetTransactionId"
        const val POST_SECURITY_ACTION = "Transaction_Post_Security_Action"
    }

    /**
     * Member names in this group do not match their strings; for example, TRIDENTITY_SDK holds
     * "Config". A search by string value will not turn up the member name.
     */
    object Configuration {
        const val TRIDENTITY_SDK = "Config"
        const val TRIDENTITY_SDK_BASE = "ConfigBase"
        const val TRIDENTITY_SDK_PROCEED = "proceedWithConfigSdkSetup"
        const val THEME_CONFIGURATION = "ThemeConfiguration"
    }

    object Features {
        const val GET_FEATURES = "GetFeatures"
    }

    object Sim {
        const val AVAILABILITY_CHECK = "simAvailablityCheck "
        const val CUSTOM_UI_PROMPT_INVOCATION = "customSimUiPromptInvocation"
        const val CUSTOM_UI_PROMPT_EXCEPTION = "customSimUiPromptException"
        const val SET_SIM_INFO = "SET_SIM_INFO "
    }

    /**
     * KEY holds the same string as RegistrationFlow.KEY, so anything that groups events only by
     * that string cannot tell the two groups apart.
     */
    object Registration {
        const val KEY = "Registration"
        const val STATUS_CHECK = "RegistrationStatusCheck"
        const val SCREEN_RENDER = "registrationScreenRender"
        const val UPDATE_REGISTRATION_STATUS = "UpdateRegistrationStatus"
        const val SIM_SELECTOR_SETUP = "SIM_Selector"
        const val POST_SECURITY_ACTION = "Registration_Post_Security_Action"
        const val LOCAL_REG_CHECK = "LOCAL_REG_CHECK"
        const val INTACT_CHECK = "IntactCheck"
        const val KEY_BASE_SDK = "Key base sdk"
    }

    /**
     * This group is separate from Deregister, and the two hold different strings, so choosing one
     * group over the other changes the recorded key.
     */
    object Deregistration {
        const val KEY = "Deregistration"
        const val AUTO_DEREGISTRATION = "Auto_De-Reg"
        const val AUTO_DEREGISTRATION_DIFF_DEV = "Auto_De-Reg-diff-device"
    }

    /**
     * Every value in this group except KEY begins with "MerchantCallback_", so filtering on that
     * prefix leaves KEY out.
     */
    object MerchantCallback {
        const val KEY = "CT_MerchantCallback"
        const val PERMISSION_DENIED_CT = "MerchantCallback_Permission_Denied"
        const val BIOMETRIC_FAILURE_CT = "MerchantCallback_Biometric_Failure"
        const val REG_STATUS_SUCCESS_CT = "MerchantCallback_Reg_Status_Success"
        const val REG_STATUS_FAILURE_CT = "MerchantCallback_Reg_Status_Failure"
        const val ERROR_CALLBACK_CT = "MerchantCallback_Error"
        const val TXN_CALLBACK_CT = "MerchantCallback_Transaction"
        const val VIEWMODEL_ERROR_CT = "MerchantCallback_ViewModel_Error"
    }

    object OfflineOtp {
        const val GET_OFFLINE_OTP = "GetOfflineOtp"
        const val POST_SECURITY_ACTION = "OfflineOtp_Post_Security_Action"
    }

    object Consent {
        const val FETCH_CONSENT_AND_TNC = "FetchConsentAndTnC"
        const val ELIGIBILITY_CHECK = "ConsentEligibilityCheck"
        const val FETCH_TNC = "FetchTnC"
        const val UPDATE_CONSENT = "UpdateConsent"
        const val FETCH_IS_TNC_UPDATED = "FetchIsTnCUpdated"
    }

    /**
     * PERMISSION_CHECK is scoped to Sms. No other group defines a member with that string.
     */
    object Sms {
        const val SMS = "SMS"
        const val FAILED_TO_SEND = "FailedToSendSMS"
        const val SMS_DELIVERY_STATUS = "SMSDeliveryStatus"
        const val SEND_SMS = "Send_SMS"
        const val PERMISSION_CHECK = "Permission_Check"
    }

    object SimBinding {
        const val KEY = "SIM_Binding"
        const val DEVICE_BINDING_ERROR = "DeviceBindingError"
    }

    object HeadlessSdk {
        const val INITIALIZATION = "HeadlessSDK_Initialization"
    }

    object BaseTridentSdk {
        const val ON_SUPPORT_NAVIGATE_UP = "onSupportNavigateUp"
    }

    object Fcm {
        const val PROCESS_NOTIFICATION = "ProcessNotification"
        const val REGISTER_FCM_TOKEN = "RegisterFCMToken"
        const val GET_SMS_TOKEN = "GetSMSToken"
    }

    object MlDsa {
        const val KEY_MATERIAL = "MlDsaKeyMaterial"
        const val KEY_STORE = "MlDsaKeyStore"
        const val SIGNING = "MlDsaSigning"
        const val KEYSTORE_SECURITY = "MlDsaKeystoreSecurity"
    }

    /**
     * Transaction and TransactionRepo each carry only a KEY string, and no other constant in this
     * object repeats either value.
     */
    object Transaction {
        const val KEY = "Transaction"
    }

    object TransactionRepo {
        const val KEY = "TransactionRepo"
    }

    // Registration flow analytics event keys.
    object RegistrationFlow {
        /**
         * Unlike most groups, the event names below use lower snake case. Nothing here converts
         * between naming styles, so consumers receive these strings verbatim.
         */
        const val KEY = "Registration"
        const val BIOMETRIC_PERMISSION_ACTION = "biometric_permission_action"
        const val BIOMETRIC_CAPTURE_OUTCOME = "biometric_capture_outcome"
        const val SIM_SELECTION_SCREEN_SKIPPED = "sim_selection_screen_skipped"
        const val VERIFICATION_OUTCOME = "verification_outcome"
        const val BACK_INTERCEPTION_CTA_TAPPED = "back_interception_cta_tapped"
        const val BACK_BUTTON_PRESSED = "back_button_pressed"
        const val REGISTRATION_FAILURE_SCREEN_VIEWED = "registration_failure_screen_viewed"
        const val REGISTRATION_SUCCESS_SCREEN_VIEWED = "registration_success_screen_viewed"
        const val SIM_SELECTION_PROCEED_TAPPED = "sim_selection_proceed_tapped"
    }
}
