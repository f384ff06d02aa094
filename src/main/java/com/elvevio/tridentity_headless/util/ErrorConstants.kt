/*
 * Holds the SDK's error and status vocabulary and four helpers that turn a code into display text.
 * The vocabulary covers numeric codes kept as strings, the user-facing texts for those codes,
 * analytics labels for permission checks and uppercase tokens for local registration checks.
 * biometricCallbackMessage asks biometricFailureTitle for a title, picks a matching message itself
 * and joins the two with combinedErrorMessage, so both lookups must list the same codes.
 * registrationFailureContent builds a title and body pair for a failed number verification from a
 * CustomerObject.
 */
package com.elvevio.tridentity_headless.util

import com.elvevio.tridentity_headless.model.CustomerObject

const val TRIDENTITY_APP_REG_FAILED = "Registration Failed"
/**
 * Internal, so it is visible only inside this module, unlike the public constants around it.
 */
internal const val TRIDENTITY_ERR_GENERIC_MSG = "Something went wrong. Please try again later."
internal const val TRIDENTITY_ERR_GENERIC_MESSAGE =  "We encountered an error loading this page. Please try again."
const val TRIDENTITY_ERR_CONSENT_FETCH = "Unable to fetch consent"
const val TRIDENTITY_ERR_UN_SUPPORTED_TYPE = "Unsupported data type"
/**
 * Codes are String values, so a when on an error code matches "400", not the number 400.
 */
const val CODE_400 = "400"
const val CODE_401 = "401"
const val CODE_403 = "403"
const val CODE_500 = "500"
const val BAD_GATEWAY_CODE = "502"
const val CODE_300 = "300"
const val CODE_301 =  "301"
const val CODE_301_MSG =  "Please try again later."
/**
 * Same text as CODE_362_MSG, but the two constants are separate, so changing one leaves the other
 * as it is.
 */
const val CODE_301_MSG_TXN =  "Biometric authentication has timed out. Redirecting to OTP authentication"
const val CODE_302 = "302"
/**
 * Declared here, apart from CODE_19 further down, though both carry the number 19.
 */
const val CODE_19_BIOMETRIC= "Device is not compatible for biometric authentication. Please try registration from another device."// Device is not compatible for enabling biometric authentication.
const val CODE_303 = "303"//Biometric is disabled.
const val CODE_303_MSG = "Biometric is disabled. Please enable the same to register for biometric authentication"//Biometric is disabled.
const val CODE_304 = "304"//Too many failed attempts.
/**
 * biometricFailureTitle also uses this title for code 301.
 */
const val CODE_304_TITLE = "Too many failed attempts"//title
const val CODE_304_MSG = "Please try again later."
const val CODE_304_MSG_TXN = "Too many failed attempts. Please try again later"
const val CODE_309 = "309"//User cancelled Biometric authentication..
const val CODE_309_BIOMETRIC_ERROR = "User cancelled Biometric authentication."
const val CODE_309_BIOMETRIC_ERROR_TRANSACTION="User cancelled Biometric authentication. Redirecting to OTP Flow"//User cancelled Biometric authentication..
/**
 * An Int, not a String like most codes here, so it can't be matched directly against a String code
 * without a conversion.
 */
const val CODE_305 = 305// Device deregistered as unable to fetch details.
const val CODE_305_MSG = "Device deregistered as unable to fetch records. "// Device deregistered as unable to fetch details.
const val CODE_305_MSG_MFA = "Fingerprint is disabled due to app reinstallation or device change. Set it up again to make payments without OTP."// Device deregistered as unable to fetch details.
const val CODE_308 = "308"// Invalid input params
const val CODE_308_MSG = "Invalid parameters provided. Please check your input and try again."
const val CODE_331 = "331"//  Device Debugging detection
const val CODE_331_MSG = "Device Debugging detected."//  Device Debugging detection
const val CODE_332 = "332"
const val CODE_332_MSG = "Device security check failed. Please try from a more secure device"
const val CODE_333 = "333"// Rooting detection
const val CODE_333_MSG = "Device Rooting detected (JailBreak), Can't Proceed."// Rooting detection
const val CODE_333_MSG_MFA = "Fingerprint is disabled because your device’s security settings have changed. Set it up again to make payments without OTP."// Rooting detection
const val CODE_361 = "361"// Device offline.
const val CODE_361_MSG = "No network connection available. Please check your internet connection and try again"// Device offline.
const val CODE_362 = "362"
const val CODE_362_MSG = "Biometric authentication has timed out. Redirecting to OTP authentication"
const val CODE_363 = "363"// Biometric authentication timed out.
const val CODE_363_TITLE = "Fingerprint verification timed out"// Biometric authentication timed out.
const val CODE_363_MSG = "Please try again later."// Biometric authentication timed out.
const val CODE_367 = "367"// Device in airplane mode.
const val CODE_367_MSG = "Device is in airplane mode. Please turn off airplane mode and try again"// Device in airplane mode.
const val CODE_368 = "368"
const val CODE_368_MSG = "Something went wrong. Please try again later."
/**
 * Also an Int, like CODE_305.
 */
const val CODE_390 = 390
const val CODE_390_MSG = "Please Insert SIM and try again"
const val CODE_390_MSG_MFA = "Please Insert SIM and try again"
const val SIM_NOT_PRESENT = "SIM not detected"
const val CODE_391 = "391"// Required permissions not granted
const val CODE_391_MSG = "Required permissions not granted. Please allow access in settings and try again."// Required permissions not granted
const val CODE_392 = "392"
const val CODE_392_MSG = "Device deregistered due to sim movement detection"
const val CODE_392_MSG_MFA = "Fingerprint is disabled due to a SIM change on your device. Set it up again to make payments without OTP."
const val CODE_310 = "310"// Session timed out.
const val CODE_310_TITLE = "Session timed out"// title
const val CODE_310_TIME_OUT = "Please try again later"// Session timed out.
const val CODE_311 = "311"// SDK initialization failed
const val CODE_311_MSG = "Unable to initialize SDK. Please try again later"// SDK initialization failed
const val CODE_374 = "374"// User cancelled Registration
const val CODE_374_MSG = "Registration cancelled by the user "// User cancelled Registration
const val CODE_375 = "375"
const val CODE_375_REG_MSG = "Registration timeout parameter is missing or invalid."// Registration timeout parameter is missing or invalid.
const val CODE_375_TXN_MSG = "Transaction timeout parameter is missing or invalid."// Transaction timeout parameter is missing or invalid.
const val CODE_376 = "376"// Unable to open Biometric authentication.
const val CODE_376_BIOMETRIC = "Unable to open Biometric, Try again"// Unable to open Biometric authentication.
const val CODE_377_TITLE = "Registration couldn't be completed"
const val CODE_377_MSG = "Please try again later."
const val SMS_VERIFY_FAIL_TITLE = "Mobile Number Verification Failed"
const val SMS_VERIFY_FAIL_MSG = "We weren't able to verify your number. Please try again."

const val CODE_10 = "10"
const val CODE_11 = "11"
/**
 * Same text as the next constant, whose name differs only in case; editing one does not change the
 * other.
 */
const val CODE_11_App_DATA_CLEAR_MESSAGE= "Device deregistered due to app data cleared"
const val CODE_11_APP_DATA_CLEAR_MESSAGE  = "Device deregistered due to app data cleared"
const val CODE_12 = "12"
const val CODE_12_SIM_CHECK= "SIM check failed. Device deregistered due to SIM change"

const val CODE_13 = "13"
const val CODE_13_Debugging = "Device Debugging detected. Please disable USB debugging"

const val CODE_15 = "15"
const val CODE_15_Rooting = "Device Rooting detected (JailBreak), Can't Proceed"

const val CODE_16 = "16"
const val CODE_16_mandatory_per = "Mandatory permissions missing"

const val CODE_17 = "17"
const val CODE_17_BIOMETRIC = "Biometric settings changed. Please re-register"

const val CODE_19 = "19"// Device is not compatible for enabling biometric authentication.

const val CODE_22 = "22"
const val CODE_22_NETWORK_FAILED = "Network request failed. Please check your internet connection"

//Device Deregistor ErrorCode
const val CODE_4 = "4"
/**
 * Texts for device deregistration. Only 4 has a code constant (CODE_4, above), while 5 to 7 have
 * texts alone.
 */
const val CODE_DE_REG_4= "Device deregistered due to Malware Detection"

const val CODE_DE_REG_5 = "Device deregistered due to Device Rooting(JailBreak) detection"

const val CODE_DE_REG_6 = "User de-registered"

const val CODE_DE_REG_7 = "Fingerprint is disabled because your device’s biometric settings have changed. Set it up again to make payments without OTP."

/**
 * Same text as CODE_16_mandatory_per.
 */
const val CODE_16_mandatory_per_missing = "Mandatory permissions missing"

const val CODE_16_mandatory_permission = "Mandatory permissions"

const val CODE_16_mandatory_per_granted = "Mandatory permissions granted"

/**
 * From here each permission has three texts: missing, the bare name and granted, grouped under an
 * analytics code. Code 161's constant is named ANALYTICS_CODE_161, while the others use the CODE_
 * prefix.
 */
const val ANALYTICS_CODE_161   = "161"
const val CODE_161_MANDATORY_PERMISSION_MISSING   = "Mandatory permissions READ_PHONE_STATE missing"

const val CODE_161_MANDATORY_PERMISSION   = "Mandatory permissions READ_PHONE_STATE"

const val CODE_161_MANDATORY_PERMISSION_GRANTED   = "Mandatory permissions READ_PHONE_STATE granted"

const val CODE_163   = "163"
const val CODE_163_MANDATORY_PERMISSION_MISSING   = "Mandatory permission Notification missing"

const val CODE_163_MANDATORY_PERMISSION   = "Mandatory permission Notification"

const val CODE_163_MANDATORY_PERMISSION_GRANTED   = "Mandatory permission Notification granted"

const val CODE_164   = "164"
const val CODE_164_MANDATORY_PERMISSION_MISSING   = "Mandatory permission SMS missing"

const val CODE_164_MANDATORY_PERMISSION   = "Mandatory permission SMS"

const val CODE_164_MANDATORY_PERMISSION_GRANTED   = "Mandatory permission SMS granted"

const val CODE_165   = "165"
const val CODE_165_MANDATORY_PERMISSION_MISSING   = "Mandatory permission BIOMETRIC missing"

const val CODE_165_MANDATORY_PERMISSION   = "Mandatory permission BIOMETRIC"

const val CODE_165_MANDATORY_PERMISSION_GRANTED   = "Mandatory permission BIOMETRIC granted"

const val  CODE_400_CONFIG_MESSAGE  = "Unable to initialize SDK"

const  val  CODE_403_CONFIG_MESSAGE  = "Unable to initialize SDK, Please provide SMS permission and try again"

const val ERROR_Coroutine  = "Unable to proceed due to a technical issue. Please try again later.."

const  val NOTALLOWDED  = "This method isn't allowed "

const val AUTHENTICATION_TIMEOUT = "Authentication Timeout"

const val AUTO_TIME_DISABLED = "Auto Time Disabled"

/**
 * A plain val, not const, so it is not a compile-time constant and can't be used where one is
 * required, such as an annotation argument.
 */
val ERROR_LOADING_PAGE = "We found error while loading page"

val NO_INTERNET_CONNECTION = "No Internet Connection"

const val CONST_FAILED = "failed"

const val UNABLE_TO_FETCH_FEATURES = "Unable to fetch features"

/**
 * Camel-case identifiers, not display text; their names tie them to codes 308 and 305.
 */
const val LOCAL_REG_CHECK_CALLBACK_MSG_308 = "code308InvalidParameters"

const val LOCAL_REG_CHECK_CALLBACK_MSG_305 = "code305BiometricAuthenticationDisabled"

/**
 * Uppercase tokens with no display text; any match against them is an exact, case-sensitive String
 * comparison.
 */
const val LOCAL_REG_CHECK_PARAMETER_VALIDATION_FAILED  = "PARAMETER_VALIDATION_FAILED"

const val LOCAL_REG_CHECK_BANK_ID_UNAVAILABLE ="BANK_ID_UNAVAILABLE"
const val LOCAL_REG_CHECK_BCTID_MISMATCH ="BCTID_MISMATCH"

const val LOCAL_REG_CHECK_APP_DATA_CLEARED="APP_DATA_CLEARED"
const val LOCAL_REG_CHECK_PERMISSION_FAILED="PERMISSION_FAILED"
const val LOCAL_REG_CHECK_SIM_MOVEMENT ="SIM_MOVEMENT"
const val LOCAL_REG_CHECK_AIRPLANE_MODE ="AIRPLANE_MODE"
const val LOCAL_REG_CHECK_ROOT_DETECTED ="ROOT_DETECTED"
const val LOCAL_REG_CHECK_USB_DEBUGGING ="USB_DEBUGGING"

const val LOCAL_REG_CHECK_BIOMETRIC_UNSUPPORTED ="BIOMETRIC_UNSUPPORTED"
const val LOCAL_REG_CHECK_BIOMETRIC_DISABLED ="BIOMETRIC_DISABLED"
const val LOCAL_REG_CHECK_BIOMETRIC_NOT_ENROLLED = "BIOMETRIC_NOT_ENROLLED"

/**
 * Joins with ". ", so a message ending in a full stop keeps it: ("Too many failed attempts",
 * "Please try again later.") gives "Too many failed attempts. Please try again later.", and a
 * title that already ends in "." would end up with two.
 */
internal fun combinedErrorMessage(title: String, message: String): String = "$title. $message"

/**
 * Maps only four codes to a title and returns null for any other, including codes defined above
 * such as "309"; 301 and 304 share the same title.
 */
internal fun biometricFailureTitle(errorCode: String): String? = when (errorCode) {
    CODE_301 -> CODE_304_TITLE
    CODE_304 -> CODE_304_TITLE
    CODE_310 -> CODE_310_TITLE
    CODE_363 -> CODE_363_TITLE
    else -> null
}

/**
 * Returns a full sentence only when both lookups hit. For "363" the title is "Fingerprint
 * verification timed out" and the message is "Please try again later.", giving "Fingerprint
 * verification timed out. Please try again later."; for "309" both are null and the result is
 * null.
 */
internal fun biometricCallbackMessage(errorCode: String): String? {
    val title = biometricFailureTitle(errorCode)
    // Lists the same four codes as biometricFailureTitle; a code added to only one of the two
    // makes this function return null for it.
    val message = when (errorCode) {
        CODE_301 -> CODE_301_MSG
        CODE_304 -> CODE_304_MSG
        CODE_310 -> CODE_310_TIME_OUT
        CODE_363 -> CODE_363_MSG
        else -> null
    }
    // A null result tells the caller there is no combined text for this code.
    return if (title != null && message != null) {
        combinedErrorMessage(title, message)
    } else {
        null
    }
}

/**
 * The title is always SMS_VERIFY_FAIL_TITLE. The body is the customer's reason when that is
 * non-null; otherwise it is a literal with the same text as SMS_VERIFY_FAIL_MSG, so changing that
 * constant does not change this fallback. Only null falls back, and a blank reason is returned as
 * it is.
 */
internal fun registrationFailureContent(customerParam: CustomerObject): Pair<String, String> =
    SMS_VERIFY_FAIL_TITLE to (customerParam.reason
        ?: "We weren't able to verify your number. Please try again.")
