/*
 * Checks the encrypted session: an encrypted POST under the token that configure() obtained, a
 * forced token expiry, and a prod config with pinning on. Every test calls configure() first,
 * because device() clears TokenStore before each test and post() fails on a null token.
 */
package com.elvevio.tridentity_headless

import com.elvevio.tridentity_headless.encryption.EncryptionHelper
import com.elvevio.tridentity_headless.encryption.TokenStore
import com.elvevio.tridentity_headless.util.PrefsUtil
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Test

/** The session the client token opens: the EC key exchange, the encrypted wire and token expiry. */
class EncryptionTest : HeadlessHarness() {

    /**
     * Sends the encrypted body as text/plain under the session's x-api-token. The backend decrypts
     * any non-blank body with that session's key and answers 537 once the token is unknown or
     * expired.
     */
    private fun post(path: String, body: String) = OkHttpClient().newCall(Request.Builder()
        .url("${backend.url}/$path").header("x-api-token", TokenStore.token!!)
        .post(body.toRequestBody("text/plain".toMediaType())).build()).execute()

    @Test
    fun messagesRoundTripThroughTheBackendUnderTheSessionKey() {
        configure()
        val reply = post("client/v2/getFeatures", EncryptionHelper.encrypt("{\"clientId\":\"$CLIENT\"}"))
        assertEquals(200, reply.code)
        // The reply must be decrypted before parsing. The count is 3 because backendWith gives the
        // backend OFFLINE, BIOMETRIC and PUSH by default.
        assertEquals(3, json(EncryptionHelper.decrypt(reply.body!!.string())).getAsJsonObject("subParam").getAsJsonArray("features").size())
    }

    @Test
    fun anExpiredTokenIsFetchedAgainAndTheCallStillSucceeds() {
        configure()
        backend.expireTokens()
        val probe = await(Probe().also { sdk.getFeatures(context, it) })
        assertEquals("200", json(probe.successes.single()).code())
        // drop(1) leaves out the request configure() made. What follows must be, in order, the
        // rejected call, a fresh token and the retried call.
        assertEquals(listOf("client/v2/getFeatures 537", "clientToken/generate/token 200", "client/v2/getFeatures 200"),
            backend.requests().drop(1).map { it.path + " " + it.response.get("code").asString })
    }

    @Test
    fun aProdClientWithPinningOnOpensItsTrustStore() {
        // The flag is set before configSdk runs with env prod. The test passes as long as
        // configure() still answers 200.
        PrefsUtil(context).setSP(true)
        configure(config().apply { addProperty("env", "prod") })
    }
}
