/*
 * Checks where an Android Keystore secret key actually lives and refuses keys that are only
 * software-backed. enforceHardwareBackedKey ranks the key's security level from 1 (StrongBox) to 5
 * (unreported) and reports it as telemetry. For a software key it deletes the alias and throws
 * KeystoreRejectedKeyException; every other level returns normally. isStrongBoxPreferred combines
 * an API-level check with the SDK feature flag.
 */
package com.elvevio.tridentity_headless.encryption

import android.os.Build
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import com.elvevio.tridentity_headless.HeadlessTridentitySDK
import com.elvevio.tridentity_headless.util.AnalyticsEvent
import com.elvevio.tridentity_headless.util.EventType
import com.elvevio.tridentity_headless.util.LoggingUtils
import com.elvevio.tridentity_headless.util.Severity
import com.elvevio.tridentity_headless.util.Status
import java.security.KeyStore
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory

/**
 * Central place for Keystore hardware enforcement rules used for ML-DSA keys.
 */
internal object KeystoreSecurityPolicy {

    /**
     * StrongBox needs API 28 (P) or later, so the flag is ignored below that. A null flag counts
     * as false through the == true comparison.
     */
    fun isStrongBoxPreferred(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
            HeadlessTridentitySDK.getInstance().featureConfig.preferStrongBoxKeys == true

    fun enforceHardwareBackedKey(
        alias: String,
        key: SecretKey,
        strongBoxRequested: Boolean
    ) {
        val level = try {
            val factory = SecretKeyFactory.getInstance(key.algorithm, "AndroidKeyStore")
            val info = factory.getKeySpec(key, KeyInfo::class.java) as KeyInfo
            // Before API 31 (S) KeyInfo has no securityLevel, so only the secure-hardware flag is
            // read and any hardware key is ranked as TRUSTED_ENVIRONMENT.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                if (info.isInsideSecureHardware) 2 else 4
            } else {
                when (info.securityLevel) {
                    KeyProperties.SECURITY_LEVEL_STRONGBOX -> 1
                    KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT -> 2
                    KeyProperties.SECURITY_LEVEL_UNKNOWN_SECURE -> 3
                    KeyProperties.SECURITY_LEVEL_SOFTWARE -> 4
                    else -> 5
                }
            }
        } catch (_: Exception) {
            // Failing to read KeyInfo counts as unreported (5), not software, so the key is kept.
            5
        }

        val levelName = when (level) {
            1 -> "STRONGBOX"
            2 -> "TRUSTED_ENVIRONMENT"
            3 -> "UNKNOWN_SECURE"
            4 -> "SOFTWARE"
            5 -> "UNKNOWN"
            else -> "null"
        }

        val detail = "level=$levelName strongBoxRequested=$strongBoxRequested enforced=true"

        // Only values 1 to 5 are produced above, so no other branch is needed.
        when (level) {
            1, 2, 3 -> logTelemetry(detail, Severity.Low, EventType.Info, Status.Success)
            5 -> logTelemetry("level unreported, allowed — $detail", Severity.Medium, EventType.Error, Status.Unknown)
            4 -> {
                logTelemetry("software-backed key rejected — $detail", Severity.High, EventType.Error, Status.Failure)
                try {
                    // The entry is deleted before throwing, so the rejected software key does not
                    // stay under this alias. A failed delete is only logged, and the exception is
                    // still thrown.
                    val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
                    ks.deleteEntry(alias)
                } catch (cleanup: Exception) {
                    android.util.Log.w(
                        "KeystoreSecurityPolicy",
                        "could not delete rejected key (${cleanup.javaClass.simpleName})"
                    )
                }
                throw KeystoreRejectedKeyException()
            }
        }
    }

    /**
     * Telemetry failures are swallowed, so logging can never change whether a key is accepted or
     * rejected.
     */
    private fun logTelemetry(
        message: String,
        severity: Severity,
        eventType2: EventType,
        status: Status
    ) = try {
        LoggingUtils.kibanaLogging(
            HeadlessTridentitySDK.getInstance().context,
            AnalyticsEvent("MlDsaKeystoreSecurity", message, severity, eventType2, status)
        )
    } catch (e: Exception) {
        android.util.Log.w("KeystoreSecurityPolicy", "telemetry failed (${e.javaClass.simpleName})")
    }
}
