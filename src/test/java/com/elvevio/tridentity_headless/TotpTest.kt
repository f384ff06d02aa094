/*
 * Checks that registering FCM again replaces the offline OTP key held by the backend, and that the
 * OTP and a transaction then both follow the new key.
 */
package com.elvevio.tridentity_headless

import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The offline OTP key: made at each registration call and sent with it. */
class TotpTest : HeadlessHarness() {

    @Test
    fun otpFollowsTheKeyResentWhenFcmRegisters() {
        val customerId = register()
        val firstKey = backend.customers().single().otpKey
        await(Probe().also { sdk.registerFCM(context, "fcm-token-2", it) })
        // The registration that registerFCM triggered sent a new offlineOtpSecretKey.
        assertNotEquals(firstKey, backend.customers().single().otpKey)
        val asked = System.currentTimeMillis()
        val otp = json(await(Probe().also { sdk.getOfflineOTP(context, JsonObject(), it) }).successes.single()).get("offlineOTP").asString
        assertTrue(otp, otp in setOf(backend.totp(customerId, asked), backend.totp(customerId)))
        // The backend checks verificationToken against the current key, so a 200 shows that the
        // SDK's transaction also uses the new one.
        assertEquals("200", json(transact(customerId).successes.single()).code())
    }
}
