/*
 * Assembles a Retrofit builder whose OkHttp client carries header, retry and logging interceptors
 * and, except for the token API client, token interceptors. A second, plainer OkHttp client backs
 * the Retrofit instance that TokenRefreshInterceptor uses, so refresh calls skip the token
 * interceptors, pinning and custom trust store. The prefs.sp flag turns on certificate pinning and
 * a BKS trust store from raw resources, both chosen by prefs.env; otherwise the platform's default
 * trust store is used. invoke also writes sslContext, trustManager and trustManagerX509 onto
 * networkClient, so those fields hold these values only after it has run.
 */
package com.elvevio.tridentity_headless.network

import android.content.Context

import com.elvevio.tridentity.sdk.R
import com.elvevio.tridentity_headless.HeadlessTridentitySDK
import com.elvevio.tridentity_headless.encryption.EcKeyProvider
import com.elvevio.tridentity_headless.encryption.RetryInterceptor
import com.elvevio.tridentity_headless.encryption.TokenInterceptor
import com.elvevio.tridentity_headless.encryption.TokenRefreshInterceptor
import com.elvevio.tridentity_headless.model.TokenRequestObject

import java.io.InputStream
import java.security.KeyStore
import java.security.SecureRandom
import java.security.Security
import java.util.Collections
import java.util.concurrent.TimeUnit

import javax.net.ssl.KeyManager
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import okhttp3.CertificatePinner
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.logging.HttpLoggingInterceptor

import org.bouncycastle.jce.provider.BouncyCastleProvider

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the Retrofit client with the API headers, token handling,
 * certificate pinning and the configured trust store.
 */
internal class RetrofitClientInitializer(
    private val networkClient: NetworkClient,
    private val context: Context
) : () -> Retrofit.Builder {

    /**
     * Each call re-reads prefs and builds fresh clients, so a change to env or sp takes effect on
     * the next call; it returns an unbuilt Retrofit.Builder, leaving build() to the caller.
     */
    override fun invoke(): Retrofit.Builder {
        // With Level.NONE the logging interceptor passes requests through without logging
        // anything.
        val level = HttpLoggingInterceptor.Level.NONE
        val defaultRetrofitClient = HeadlessTridentitySDK.instance.url
        val logging = HttpLoggingInterceptor().setLevel(level)
        val protocols: MutableList<Protocol> = ArrayList(3)
        protocols.add(Protocol.HTTP_1_1)
        protocols.add(Protocol.HTTP_2)
        // This client has no token interceptors, pinning or custom socket factory, and it is used
        // only by retrofitClient2 below. Application interceptors run in the order they are added,
        // so headers are set before logging and retry see the request.
        val client = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .addInterceptor(networkClient.headerInterceptor())
            .addInterceptor(logging)
            .protocols(protocols)
            .addInterceptor(RetryInterceptor())
            .build()

        // Any env value other than "prod" in any case, including an empty one, selects the UAT pin
        // and the non-prod trust store.
        val isProd = networkClient.prefs.env.equals("prod", ignoreCase = true)
        // A separate protocol list for the main client; OkHttp requires HTTP_1_1 to be in it
        // alongside HTTP_2.
        val protocols2: MutableList<Protocol> = ArrayList(3)
        protocols2.add(Protocol.HTTP_1_1)
        protocols2.add(Protocol.HTTP_2)
        // Kept as an open builder so that token interceptors, pinning and the SSL socket factory
        // can be added to it below.
        val httpClient = OkHttpClient.Builder()
            .addInterceptor(networkClient.headerInterceptor())
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .addInterceptor(RetryInterceptor())
            .addInterceptor(logging)
            .protocols(protocols2)
        // only for non token APIs
        if (!networkClient.baseClientName.equals("TOKEN_API", ignoreCase = true)) {
            // The name check ignores case, so "token_api" also skips this block. The key obtained
            // here is sent in the token request body that TokenRefreshInterceptor uses.
            val branchEcKey = EcKeyProvider.getPublicKey(2)

            val retrofitClient2 = Retrofit.Builder()
                .baseUrl(defaultRetrofitClient)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
            // These are added after the header, retry and logging interceptors, so they run later
            // in the chain, with TokenRefreshInterceptor last of all.
            httpClient.addInterceptor(TokenInterceptor())
            // Reading tokenSourceLazy.value forces the lazy value to be created now, while the
            // client is being built.
            httpClient.addInterceptor(
                TokenRefreshInterceptor(
                    retrofitClient2,
                    TokenRequestObject(
                        networkClient.prefs.apiKey,
                        "TRIDENTITY-APP",
                        branchEcKey,
                        "en"
                    ),
                    networkClient.tokenSourceLazy.value
                )
            )
        }


        // A pin applies only to the exact hostname given, so requests to any other host are not
        // pinned. The pin string joins the three networkClient host fields ahead of the slash and
        // hash.
        if (networkClient.prefs.sp) {
            if (isProd) {
                httpClient.certificatePinner(
                    CertificatePinner.Builder()
                        .add(
                            "prod-api.example",
                            "${networkClient.hostPrefix}${networkClient.hostMiddle}${networkClient.hostSuffix}/3aDcrBwJG2PPaiBU9iSw3tPSLT9HRGa9kCEaPYBa6vs="
                        )
                        .build()
                )
            }else {
                httpClient.certificatePinner(
                    CertificatePinner.Builder().add(
                        "uat-api.example",
                        "${networkClient.hostPrefix}${networkClient.hostMiddle}${networkClient.hostSuffix}/UQMRQI5qajCCSh34HK5zYzelU7fKXLPXsU2YU569Tlg="
                    ).build()
                )
            }
        }
        // This TLSv1.2 context is initialised only at the init call further down, after the trust
        // managers have been checked.
        networkClient.sslContext = SSLContext.getInstance("TLSv1.2")
        val trustManagerFactory: TrustManagerFactory
        if (networkClient.prefs.sp) {
            val store: KeyStore
            // Each environment loads its own raw trust store with its own password below.
            val trustStoreId: Int =
                if (isProd) R.raw.truststore_bks_prod_ca else R.raw.truststore_bks_non_prod_ca //trust store file must be applied
            val password = if (isProd) "<PROD_TRUSTSTORE_PASSWORD>" else "<NON_PROD_TRUSTSTORE_PASSWORD>"
            val passwordChars = password.toCharArray()
            var inputStream: InputStream? = null
            try {
                // Add BouncyCastleProvider explicitly.
                if (Security.getProvider("BC") == null) {
                    // The provider is registered only when none named BC exists, so repeated
                    // invoke calls don't stack providers; getInstance("BKS", "BC") below needs it.
                    Security.addProvider(BouncyCastleProvider())
                }
                store = KeyStore.getInstance("BKS", "BC")
                val location = context.resources.getResourceName(trustStoreId)
                inputStream = context.resources.openRawResource(trustStoreId)
                // load throws if the password does not match or the resource is not a valid BKS
                // store. The exception then leaves invoke after the finally block closes the
                // stream.
                store.load(inputStream, passwordChars)
                for (alias in Collections.list(store.aliases())) {
                }
                trustManagerFactory = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm())
                trustManagerFactory.init(store)
            } finally {
                if (inputStream != null) {
                    inputStream.close()
                }
            }
        }else {
            // Passing a null KeyStore makes the factory use the platform's default CA
            // certificates.
            trustManagerFactory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            trustManagerFactory.init(null as KeyStore?)
        }
        val trustManagers = trustManagerFactory.trustManagers
        // OkHttp's sslSocketFactory takes a single X509TrustManager, so any other result, for
        // example two managers, fails here with IllegalStateException.
        if (trustManagers.size != 1 || !(trustManagers[0] is X509TrustManager)) {
            throw IllegalStateException("Unexpected default trust managers:" + trustManagers.contentToString())
        }
        networkClient.trustManager = trustManagers
        // An empty KeyManager array means no client certificate is offered during the handshake.
        networkClient.sslContext.init(arrayOf<KeyManager>(), networkClient.trustManager, SecureRandom())
        networkClient.trustManagerX509 = networkClient.trustManager[0] as X509TrustManager
        val sslSocketFactory = networkClient.sslContext.getSocketFactory()
        httpClient.sslSocketFactory(
            sslSocketFactory,
            networkClient.trustManagerX509
        )
        val okHttpClient = httpClient.build()
        // This uses the same base URL as retrofitClient2 but with the fully configured client.
        return Retrofit.Builder()
            .baseUrl(defaultRetrofitClient)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
    }
}
