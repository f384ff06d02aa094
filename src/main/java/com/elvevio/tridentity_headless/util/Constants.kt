/*
 * Declares top-level names, codes, messages and a validation pattern for the package. Most are
 * const val and inlined into callers at compile time; the three var entries below can be
 * reassigned by any code, and every later reader sees the new value.
 */
package com.elvevio.tridentity_headless.util

const val KEYALIAS = "${'$'}3CUR3K3Y"
var TRIDENTITY_STATUS = "status"
var TRANSACTION_ID = "txnId"
var TRIDENTITY_SECRET_HASH = "hashKey"
/**
 * Action codes form separate families whose values overlap: actionReg, actionConfigSecurity and
 * actionFeaturesToken are all 0, so a code means something only within its own family.
 */
const val actionReg = 0
const val actionTxn = 1
const val actionConfigSecurity = 0
const val actionRegStatusSecurity = 1
const val actionTransactionSecurity = 2
const val actionDeregister = 4
const val actionFeaturesToken = 0
const val actionTransactionToken = 2
const val actionRegStatusToken = 3
const val actionUpdateRegToken = 4
const val CODE_200=  "200"
const val CODE_201=  "210"
const val CODE_200_SECURITY_CHECK_PASSED=  "Security check passed"
const val CODE_200_SECURITY_CHECK_STILL_VALID=  "Security still Valid"
const val SUCCESS = "SUCCESS"
const val FAILED = "FAILED"
const val PUSH="PUSH"
const val OFFLINE="OFFLINE"
const val BIOMETRIC="BIOMETRIC"
const val CODE_200_CONFIG_MESSAGE = "Configuration Successful"
const val CODE_200_CONFIG_MESSAGE_ENABLE_PUSH = "Configuration Successful, Please enable Push Notifications Permission"
const val CODE_200_CONFIG_MESSAGE_ENABLE_BIOMETRIC = "Configuration Successful, Please enable Biometrics"
const val TAG_SUB_INFO_ELSE = "TAG subscriptionInfo_else"
const val TAG_SUB_INFO = "TAG subscriptionInfo"
const val SIM_ID = "SIM_ID: "
const val SUBSCRIPTION_ID = "subscriptionId"
const val SIM_INDEX = "simIndex"
const val SIM_FETCHED = "Sim fetched"
/**
 * Kept as two-digit strings, so "1" does not equal SKIP_SIM_BINDING.
 */
const val SKIP_SIM_BINDING = "01"
const val SIM_BINDING_MANDATORY = "02"
const val MFA_TIMER = 5000L
/**
 * Matches an optional plus, 91, a digit from 6 to 9, then nine digits: "+919876543210" passes,
 * "9876543210" fails; \$ yields the end anchor.
 */
val INDIAN_MOBILE_NUM_VALIDATION_REGEX = "^\\+?91[6-9][0-9]{9}\$"
val HEADLESS_SDK_GET_TRANSACTION_HISTORY = "Headless SDK:getTransactionHistory "
const val UID = "uid"
const val CLIENT_ID = "clientId"
const val TRIDENTITY_APP = "TRIDENTITY-APP"
const val MERCHANT_NAME = "merchantName"
const val CUSTOMER_ID = "customerId"
const val BANK_ID = "bankId"
const val ACS_TXN_ID = "acsTxnId"
const val MOBILE_NUMBER = "mobileNumber"
const val RETRY = "retry"
const val STATUS_SUCCESS = "Success"
const val CODE = "code"
const val MESSAGE = "message"
const val DEREG_REASON = "deRegReason"


const val EXPIRY = "expiry"
const val LIMIT = "limit"
const val OFFSET = "offset"
const val TOKEN_API = "TOKEN_API"
const val SDK_PLATFORM = "sdk_platform"
/**
 * The standard Java name accepted by javax.crypto.Mac.getInstance for HMAC with SHA-256.
 */
const val HMAC_SHA256 = "HmacSHA256"
const val LOCAL_REG_CHECK_CALLBACK_MSG_200 = "Local intact success"
const val LOCAL_REG_CHECK_LOCAL_SUCCESS = "CHECK_REGISTRATION_STATUS_LOCAL_SUCCESS"
