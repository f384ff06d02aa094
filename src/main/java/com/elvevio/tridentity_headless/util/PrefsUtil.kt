/*
 * Persists app settings and secrets in a private SharedPreferences file, most of them encrypted.
 * Nearly every typed setter hands its value to saveEncrypted, which turns it into text, encrypts
 * it with AES/GCM using a key from KeyStoreCrypto, and writes the Base64 ciphertext under the
 * entry name and the IV under the name plus "_iv". Each matching getter calls getDecryptedData
 * with the same name and the expected class, then casts or stringifies the result. A missing or
 * unreadable entry comes back as an empty string, 0, false or 0L. The SP flag and the byte-array
 * helpers skip encryption but write to the same file.
 */
package com.elvevio.tridentity_headless.util

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.nio.charset.Charset
import javax.crypto.Cipher

/**
 * Every instance opens the same TDYPREFS file, so separate instances read and overwrite the same
 * entries. Writes made through saveEncrypted use apply: they show in memory at once and reach disk
 * later, with no result reported.
 */
class PrefsUtil(context: Context) : IPreferenceHelper {

    private val prefsFileName = "TDYPREFS"
    private val prefs: SharedPreferences =
        context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE)

    override fun setApiKey(apiKey: String) {
        saveEncrypted(API_KEY, apiKey)
    }

    /**
     * getDecryptedData never gives null for String, so this returns "" when the key was never set
     * or cannot be decrypted.
     */
    override fun getApiKey(): String {
        val value = getDecryptedData(API_KEY, String::class.java)
        return value.toString()
    }

    /**
     * setEnv and setEnvQA both write the "ENV" entry, so whichever ran last wins, and getEnv and
     * getEnvQA return the same value.
     */
    override fun setEnv(value: String) {
        saveEncrypted("ENV", value)
    }

    override fun getEnv(): String {
        val value = getDecryptedData("ENV", String::class.java)
        return value.toString()
    }

    override fun setSubscriptionId(id: Int) {
        saveEncrypted("SIMID", id)
    }

    /**
     * Example: setSubscriptionId(3) stores the text "3", and this getter parses it back to 3. An
     * unset entry returns 0.
     */
    override fun getSubscriptionId(): Int {
        val value = getDecryptedData("SIMID", Int::class.java)
        return value as Int
    }

    override fun setSIMIndex(id: Int) {
        saveEncrypted("SIM_POSITION", id)
    }

    override fun getSIMIndex(): Int {
        val value = getDecryptedData("SIM_POSITION", Int::class.java)
        return value as Int
    }

    override fun setAppClosure(value: Boolean) {
        saveEncrypted("AppClosure", value)
    }

    /**
     * Booleans are stored as "true" or "false". Only text equal to "true", ignoring case, reads
     * back as true, and an unset entry reads as false.
     */
    override fun getAppClosure(): Boolean {
        val value = getDecryptedData("AppClosure", Boolean::class.java)
        return value as Boolean
    }

    /**
     * The literal "aes_key" equals AES_KEY, which getAesKey reads. Keep the two in step if either
     * name changes.
     */
    override fun setAesKey(aesKey: String) {
        saveEncrypted("aes_key", aesKey)
    }

    override fun getAesKey(): String {
        val value = getDecryptedData(AES_KEY, String::class.java)
        return value as String
    }

    /**
     * Although the parameter is named aesKey, the value goes to the separate "Sk" entry and leaves
     * the aes_key entry untouched.
     */
    override fun setSk(aesKey: String) {
        saveEncrypted("Sk", aesKey)
    }

    override fun getSk(): String {
        val value = getDecryptedData("Sk", String::class.java)
        return value as String
    }

    override fun setLastSecurityCheck(time: String) {
        saveEncrypted(SECURITY_CHECK_TIME, time)
    }

    override fun getLastSecurityCheck(): String {
        val value = getDecryptedData(SECURITY_CHECK_TIME, String::class.java)
        return value as String
    }

    override fun setClientId(userId: String) {
        saveEncrypted(CLIENT_ID, userId)
    }

    override fun getClientId(): String {
        val value = getDecryptedData(CLIENT_ID, String::class.java)
        return value as String
    }

    /**
     * CUST_ID is "user_id", so the customer id is stored under that name rather than under one
     * containing "cust".
     */
    override fun setCustId(custId: String) {
        saveEncrypted(CUST_ID, custId)
    }

    override fun getCustId(): String {
        val value = getDecryptedData(CUST_ID, String::class.java)
        return value as String
    }

    override fun setQRCustId(custId: String) {
        saveEncrypted(QR_CUST_ID, custId)
    }

    override fun getQRCustId(): String {
        val value = getDecryptedData(QR_CUST_ID, String::class.java)
        return value as String
    }

    override fun setQRClientId(userId: String) {
        saveEncrypted(QR_CLIENT_ID, userId)
    }

    override fun getQRClientId(): String {
        val value = getDecryptedData(QR_CLIENT_ID, String::class.java)
        return value as String
    }

    override fun setLatitude(latitude: String) {
        saveEncrypted(LATITUDE, latitude)
    }

    override fun getLatitude(): String {
        val value = getDecryptedData(LATITUDE, String::class.java)
        return value as String
    }

    override fun setLongitude(longitude: String) {
        saveEncrypted(LONGITUDE, longitude)
    }

    override fun getLongitude(): String {
        val value = getDecryptedData(LONGITUDE, String::class.java)
        return value as String
    }

    override fun setblockSSandSM(value: Boolean) {
        saveEncrypted("blockSSandSM", value)
    }

    override fun getblockSSandSM(): Boolean {
        val value = getDecryptedData("blockSSandSM", Boolean::class.java)
        return value as Boolean
    }

    override fun setMerchantName(value: String) {
        saveEncrypted("clientName", value)
    }

    override fun getMerchantName(): String {
        val value = getDecryptedData("clientName", String::class.java)
        return value as String
    }

    override fun setTxnAmount(value: String) {
        saveEncrypted("txnAmount", value)
    }

    override fun getTxnAmount(): String {
        val value = getDecryptedData("txnAmount", String::class.java)
        return value as String
    }

    override fun setBT(value: String) {
        saveEncrypted("BT", value)
    }

    override fun getBT(): String {
        val value = getDecryptedData("BT", String::class.java)
        return value as String
    }

    override fun setBinId(value: String) {
        saveEncrypted("BIN_ID", value)
    }

    override fun getBinId(): String {
        val value = getDecryptedData("BIN_ID", String::class.java)
        return value as String
    }

    override fun setBankid(value: String) {
        saveEncrypted("BANK_ID", value)
    }

    override fun getBankId(): String {
        val value = getDecryptedData("BANK_ID", String::class.java)
        return value.toString()
    }

    override fun setAuthType(value: String) {
        saveEncrypted("AUTH_TYPE", value)
    }

    override fun getAuthType(): String {
        val value = getDecryptedData("AUTH_TYPE", String::class.java)
        return value.toString()
    }

    /**
     * Replaces the whole stored string on each call. Nothing is appended, so callers must pass the
     * complete list text.
     */
    override fun updateBcIdList(bcid: String) {
        saveEncrypted("BcIdList", bcid)
    }

    override fun getBcIdList(): String {
        val value = getDecryptedData("BcIdList", String::class.java)
        return value.toString()
    }

    override fun setSecurity(value: Boolean) {
        saveEncrypted("Security", value)
    }

    override fun isSecured(): Boolean {
        val value = getDecryptedData("Security", Boolean::class.java)
        return value as Boolean
    }

    override fun setUID(uid: String) {
        saveEncrypted("UID", uid)
    }

    override fun getUID(): String {
        val value = getDecryptedData("UID", String::class.java)
        return value as String
    }

    // Stored in plain form, not encrypted
    override fun setSP(value: Boolean) {
        prefs.edit()
            .putBoolean("SP", value)
            .apply()
    }

    /**
     * Returns false until setSP has run. This entry has no "_iv" companion, so getDecryptedData
     * must not be used to read it.
     */
    override fun getSP(): Boolean {
        return prefs.getBoolean("SP", false)
    }

    override fun setOverLay(value: Boolean) {
        saveEncrypted("isOverLay", value)
    }

    override fun isOverLay(): Boolean {
        val value = getDecryptedData("isOverLay", Boolean::class.java)
        return value as Boolean
    }


    override fun setFKeys(value: String) {
        saveEncrypted("FKey", value)
    }

    override fun getFkey(): String {
        val value = getDecryptedData("FKey", String::class.java)
        return value as String
    }


    override fun setApiTheme(value: String) {
        saveEncrypted("theme", value)
    }

    override fun getApiTheme(): String {
        val value = getDecryptedData("theme", String::class.java)
        return value as String
    }

    override fun setAnalyticsUrl(value: String) {
        saveEncrypted("analyticsUrl", value)
    }

    override fun getAnalyticsUr(): String {
        val value = getDecryptedData("analyticsUrl", String::class.java)
        return value as String
    }

    override fun saveCustomerData(value: String) {
        saveEncrypted(KEY_CUSTOMER_DATA, value)
    }

    override fun getCustomerData(): String {
        val value = getDecryptedData(KEY_CUSTOMER_DATA, String::class.java)
        return value as String
    }

    override fun setDeviceID(androidId: String) {
        saveEncrypted(ANDROID_ID, androidId)
    }

    override fun getDeviceID(): String {
        val value = getDecryptedData(ANDROID_ID, String::class.java)
        return value.toString()
    }

    override fun setRegistered(value: Boolean) {
        saveEncrypted(IS_REGISTERED, value)
    }

    override fun setDynamicCodeEnabled(value: Boolean) {
        saveEncrypted(IS_DYNAMIC_CODE_ENABLED, value)
    }

    override fun isDynamicCodeEnabled(): Boolean {
        val value = getDecryptedData(IS_DYNAMIC_CODE_ENABLED, Boolean::class.java)
        return value as Boolean
    }


    override fun isRegistered(): Boolean {
        val value = getDecryptedData(IS_REGISTERED, Boolean::class.java)
        return value as Boolean
    }

    override fun setTokenValidated(value: Boolean) {
        saveEncrypted(IS_TOKEN_VALIDATED, value)
    }

    override fun isTokenValidated(): Boolean {
        val value = getDecryptedData(IS_TOKEN_VALIDATED, Boolean::class.java)
        return value as Boolean
    }

    override fun setConsetUpdated(value: Boolean) {
        saveEncrypted(CONSENT_UPDATED, value)
    }

    override fun isConsentUpdated(): Boolean {
        val value = getDecryptedData(CONSENT_UPDATED, Boolean::class.java)
        return value as Boolean
    }


    /**
     * Removes every entry in the file: the encrypted values with their IVs, the plain SP flag, and
     * any bytes written by saveByteArray. Getters called afterwards return their defaults.
     */
    override fun clearPrefs() {
        prefs.edit().clear().apply()
    }

    override fun setPushEnabled(value: Boolean) {
        saveEncrypted(PUSH, value)
    }

    override fun pushEnabled(): Boolean {
        val value = getDecryptedData(PUSH, Boolean::class.java)
        return value as Boolean
    }

    override fun setBiometricEnabled(value: Boolean) {
        saveEncrypted(BIOMETRIC, value)
    }

    override fun biometricEnabled(): Boolean {
        val value = getDecryptedData(BIOMETRIC, Boolean::class.java)
        return value as Boolean
    }


    override fun setOFFLINEEnabled(value: Boolean) {
        saveEncrypted(OFFLINE, value)
    }
    override fun setTxnEnabled(value: Boolean) {
        saveEncrypted(TXNHISTORY, value)
    }

    override fun offlineEnabled(): Boolean {
        val value = getDecryptedData(OFFLINE, Boolean::class.java)
        return value as Boolean
    }

    override fun txnEnabled(): Boolean {
        val value = getDecryptedData(TXNHISTORY, Boolean::class.java)
        return value as Boolean
    }

    override fun setKey(value: String) {
        saveEncrypted(SECRET_KEY, value)
    }

    override fun getKey(): String {
        val value = getDecryptedData(SECRET_KEY, String::class.java)
        return value.toString()
    }

    override fun setIV(value: String) {
        saveEncrypted(INIT_VEC, value)
    }

    override fun getIV(): String {
        val value = getDecryptedData(INIT_VEC, String::class.java)
        return value.toString()
    }

    override fun setDC(value: String) {
        saveEncrypted(DEVICE_C_TOKEN, value)
    }

    override fun getDC(): String {
        val value = getDecryptedData(DEVICE_C_TOKEN, String::class.java)
        return value.toString()
    }

    override fun setTxnId(value: String) {
        saveEncrypted(TXN_ID, value)
    }

    override fun getTxnId(): String {
        val value = getDecryptedData(TXN_ID, String::class.java)
        return value.toString()
    }

    /**
     * SERVER_IP is "base_url", so this value shares nothing with any entry named after IP
     * addresses.
     */
    override fun getServeIpAddress(): String {
        val value = getDecryptedData(SERVER_IP, String::class.java)
        return value.toString()
    }

    override fun setServeIpAddress(value: String) {
       saveEncrypted(SERVER_IP, value)
    }

    override fun setEnvQA(value: String) {
        saveEncrypted("ENV", value)
    }

    override fun getEnvQA(): String {
        val value = getDecryptedData("ENV", String::class.java)
        return value.toString()
    }

    override fun setBindingStatus(value: Boolean) {
        saveEncrypted("BINDING", value)
    }

    override fun getBindingStatus(): Boolean {
        val value = getDecryptedData("BINDING", Boolean::class.java)
        return value as Boolean
    }

    override fun setServiceStatus(state: String) {
        saveEncrypted("SERVICE", state)
    }

    override fun getServiceStatus(): String {
        val value = getDecryptedData("SERVICE", String::class.java)
        return value.toString()
    }

    override fun setMalwareStatus(value: Boolean) {
        saveEncrypted("MALWARE", value)
    }

    override fun getMalwareStatus(): Boolean {
        val value = getDecryptedData("MALWARE", Boolean::class.java)
        return value as Boolean
    }

    override fun setHeadlessStatus(value: Boolean) {
        saveEncrypted("HEADLESS_SDK", value)
    }

    override fun getHeadlessStatus(): Boolean {
        val value = getDecryptedData("HEADLESS_SDK", Boolean::class.java)
        return value as Boolean
    }

    override fun setMobileNum(mobile: String) {
        saveEncrypted("MobileNum", mobile)
    }

    override fun setUSBStatus(value: Boolean) {
        saveEncrypted("USB", value)
    }

    override fun getUSBStatus(): Boolean {
        val value = getDecryptedData("USB", Boolean::class.java)
        return value as Boolean
    }

    override fun getMobileNum(): String {
        val value = getDecryptedData("MobileNum", String::class.java)
        return value.toString()
    }

    override fun setCallState(value: Int) {
        saveEncrypted("CALL_STATE", value)
    }

    override fun getCallState(): Int {
        val value = getDecryptedData("CALL_STATE", Int::class.java)
        return value as Int
    }

    override fun setJailbreak(value: Boolean) {
        saveEncrypted("JAILBREAK", value)
    }

    override fun getJailbreak(): Boolean {
        val value = getDecryptedData("JAILBREAK", Boolean::class.java)
        return value as Boolean
    }

    override fun setconsentVersion(version: String) {
        saveEncrypted("VERSION", version)
    }

    override fun getconsentVersion(): String {
        val value = getDecryptedData("VERSION", String::class.java)
        return value.toString()
    }

    override fun settandcVersion(version: String) {
        saveEncrypted("TNCVERSION", version)
    }

    override fun gettandcersion(): String {
        val value = getDecryptedData("TNCVERSION", String::class.java)
        return value.toString()
    }

    /**
     * Reopens the same file through the given context instead of the prefs field. Returns null
     * when the key is absent, and Base64.decode throws on malformed text. The bytes come back
     * without decryption, so only keys written by saveByteArray or saveByteArraySync give
     * meaningful results here.
     */
    fun getByteArray(context: Context, key: String): ByteArray? {
        val prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE)
        val encodedValue = prefs.getString(key, null)
        return encodedValue?.let {
            Base64.decode(it, Base64.DEFAULT)
        }
    }




    /**
     * Writes the Base64 text with apply, so the call returns at once with no success result.
     */
    fun saveByteArray(context: Context, key: String, byteArray: ByteArray) {
        val prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE)
        prefs.edit()
            .putString(key, Base64.encodeToString(byteArray, Base64.DEFAULT))
            .apply()
    }

    /**
     * commit writes on the calling thread and blocks it until the disk write finishes, returning
     * true only if the write succeeded.
     */
    fun saveByteArraySync(context: Context, key: String, byteArray: ByteArray): Boolean {
        val prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE)
        return prefs.edit()
            .putString(key, Base64.encodeToString(byteArray, Base64.DEFAULT))
            .commit()
    }

    // Decrypts the value stored under key (IV under key_iv) into dataType; a missing or unreadable value gives the type's default
    fun getDecryptedData(key: String, dataType: Class<*>): Any? {
        // The IV entry name comes from appending "_iv", so no stored name may equal another name
        // plus "_iv". Otherwise the two entries would overwrite each other.
        val ivKey = "${key}_iv"
        val base64Iv = prefs.getString(ivKey, null)
        val base64EncryptedData = prefs.getString(key, null)

        // Both entries must be present. If either is missing, decryption is skipped and the
        // defaults further down apply.
        return if (base64Iv != null && base64EncryptedData != null) {
            try {
                val iv = Base64.decode(base64Iv, Base64.DEFAULT)
                val encryptedBytes = Base64.decode(base64EncryptedData, Base64.DEFAULT)
                // Any failure in Base64 decoding or in KeyStoreCrypto.decrypt jumps to the catch
                // block, which returns the type default instead of propagating.
                val decryptedString = KeyStoreCrypto.decrypt(iv, encryptedBytes)

                // Converts the decrypted text to the requested class. toIntOrNull and toLongOrNull
                // give null for text such as "abc", while "42" becomes 42.
                when (dataType) {
                    String::class.java -> decryptedString
                    Int::class.java -> decryptedString.toIntOrNull()
                    Boolean::class.java -> decryptedString.toBoolean()
                    Long::class.java -> decryptedString.toLongOrNull()
                    else -> throw IllegalArgumentException("Unsupported data type")
                }
            } catch (e: Exception) {
                e.message
                // An unsupported class throws inside the try, is caught here, and is thrown again
                // from this when's else branch. For such a class, callers get
                // IllegalArgumentException whether or not the entry exists.
                when (dataType) {
                    String::class.java -> ""
                    Int::class.java -> 0
                    Boolean::class.java -> false
                    Long::class.java -> 0L
                    else -> throw IllegalArgumentException("Unsupported data type")
                }
            }
        } else {
            // No stored entry, so the default for the class is returned: "" for String, 0 for Int,
            // false for Boolean, 0L for Long.
            when (dataType) {
                String::class.java -> ""
                Int::class.java -> 0
                Boolean::class.java -> false
                Long::class.java -> 0L
                else -> throw IllegalArgumentException("Unsupported data type")
            }
        }
    }

    // Encrypts the value with AES/GCM and stores the ciphertext under key and the IV under key_iv
    fun saveEncrypted(key: String, value: Any) {
        // Turns the value into text before encryption, for example 42 becomes "42" and true
        // becomes "true". Any other type, such as Double, throws before anything is written.
        val data = when (value) {
            is String -> value
            is Int -> value.toString()
            is Boolean -> value.toString()
            is Long -> value.toString()
            else -> throw IllegalArgumentException("Unsupported data type")
        }

        // maskSensitive receives the value only when it is a String. For Int, Boolean or Long it
        // receives null through the safe cast.
        LoggingUtils.maskSensitive(value as? String)


        // A new cipher is created on every call. Because init is given no IV, the provider
        // generates a fresh random one, so the same value encrypted twice yields different
        // ciphertext and the IV has to be stored with it.
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, KeyStoreCrypto.getOrCreateSecretKey())

        val iv = cipher.iv
        // For GCM, doFinal returns the ciphertext with the authentication tag appended. A single
        // altered stored byte makes decryption fail, and getDecryptedData then returns the
        // default.
        val encryptedBytes = cipher.doFinal(data.toByteArray(Charset.forName("UTF-8")))

        // Base64.DEFAULT inserts line breaks, which Base64.decode with DEFAULT accepts when
        // reading. Both strings go through one editor below, so the IV and the data are applied
        // together.
        val (base64Iv, base64Data) = Pair(
            Base64.encodeToString(iv, Base64.DEFAULT),
            Base64.encodeToString(encryptedBytes, Base64.DEFAULT)
        )

        // Save encrypted data and IV to SharedPreferences
        prefs.edit()
            .putString("${key}_iv", base64Iv)
            .putString(key, base64Data)
            .apply()
    }

    /**
     * These strings are the stored entry names. Renaming one leaves existing data under the old
     * name, and the getters then return defaults.
     */
    companion object {

        const val API_KEY = "api_key"
        const val AES_KEY = "aes_key"
        const val SECURITY_CHECK_TIME =  "time"
        const val CUST_ID = "user_id"
        const val LATITUDE = "latitude"
        const val KEY_CUSTOMER_DATA = "customer_data"
        const val LONGITUDE = "longitude"
        const val QR_CUST_ID = "qr_user_id"
        const val CLIENT_ID = "client_id"
        const val QR_CLIENT_ID = "qr_client_id"
        const val ANDROID_ID = "android_id"
        const val IS_REGISTERED = "is_registered"
        const val IS_TOKEN_VALIDATED = "is_token"
        const val BIOMETRIC = "biometric"
        const val CONSENT_UPDATED = "consent_updated"
        const val PUSH = "push"
        const val OFFLINE = "offline"
        const val TXNHISTORY = "txnHistory"
        const val SECRET_KEY = "secret_key"
        const val INIT_VEC = "initialization_vector"
        const val DEVICE_C_TOKEN = "device_c_token"
        const val SERVER_IP = "base_url"
        const val IS_DYNAMIC_CODE_ENABLED = "is_dynamic_code_enabled"
        const val TXN_ID = "TXN_ID"
    }

}
