/*
 * Builds the Retrofit Api proxies the SDK uses, reading the base URL from the SDK instance and the
 * client id and environment from PrefsUtil. createApi records a client name, then builds from a
 * lazily made Retrofit builder whose OkHttp client stamps every request with API key, token,
 * product, client id and version headers. Unless that name is TOKEN_API, the client also gets
 * EncryptionInterceptor and a TokenRefreshInterceptor. The refresh interceptor is given a separate
 * header-only Retrofit builder and a token request. The lazy builder is made once, so the first
 * createApi call decides whether encryption is on for this instance.
 */
package com.elvevio.tridentity_headless.network

import android.content.Context

import com.elvevio.tridentity_headless.HeadlessTridentitySDK
import com.elvevio.tridentity_headless.encryption.EncryptionHelper
import com.elvevio.tridentity_headless.encryption.EncryptionInterceptor
import com.elvevio.tridentity_headless.encryption.RetryInterceptor
import com.elvevio.tridentity_headless.encryption.TokenRefreshInterceptor
import com.elvevio.tridentity_headless.encryption.TokenStore
import com.elvevio.tridentity_headless.model.TokenRequestObject
import com.elvevio.tridentity_headless.util.PrefsUtil

import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

import kotlin.Lazy

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The context is used only to make PrefsUtil.
 */
class NetworkClient(context: Context) {
    /**
     * This is first read from the TokenRefreshInterceptor setup. An empty SDK URL throws, and one
     * trailing slash is removed before ApiUrlResolver gets the URL.
     */
    val baseUrlHolder: Lazy<ApiUrlResolver> = lazy {
        val url = HeadlessTridentitySDK.getInstance().url
        if (url.isNotEmpty()) {
            return@lazy ApiUrlResolver(url.removeSuffix("/"))
        } else {
            throw IllegalArgumentException("Invalid parameters provided. Please check your input and try again.")
        }
    }
    /**
     * Both lazies throw IllegalArgumentException for an empty SDK URL on first use, not when the
     * object is constructed.
     */
    private val retrofitClient: Lazy<Retrofit.Builder> = lazy {
        val logging = HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.NONE)
        val url = HeadlessTridentitySDK.getInstance().url

        if (url.isNotEmpty()) {
            val specs: MutableList<Protocol> = mutableListOf(
                Protocol.HTTP_1_1,
                Protocol.HTTP_2
            )
            // httpClient has no encryption or refresh step. It backs only the builder handed to
            // TokenRefreshInterceptor.
            val httpClient: OkHttpClient? = OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .addInterceptor(headerInterceptor())
                .addInterceptor(logging)
                .protocols(specs)
                .addInterceptor(RetryInterceptor())
                .build()

            // Every client except the token API gets encryption and token refresh
            val isEnc =
                !baseClient.equals("TOKEN_API", ignoreCase = true)
            val specs2: MutableList<Protocol> = mutableListOf(
                Protocol.HTTP_1_1,
                Protocol.HTTP_2
            )
            // OkHttp runs application interceptors in the order they are added: headers, retry and
            // logging first, then encryption and token refresh if they are attached below. So
            // those last two see requests that already carry the headers.
            val httpEncryptionClient = OkHttpClient.Builder()
                .addInterceptor(headerInterceptor())
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .addInterceptor(RetryInterceptor())
                .addInterceptor(logging).protocols(specs2)

            if (isEnc) {
                // The result is sent as transactionId in the token request.
                val ecPublicKey = EncryptionHelper.getPublicKey(2)
                val retrofitBuilder = Retrofit.Builder()
                    .baseUrl(url)
                    .client(httpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                httpEncryptionClient.addInterceptor(EncryptionInterceptor())
                    .addInterceptor(
                        TokenRefreshInterceptor(
                            retrofitBuilder,
                            TokenRequestObject(
                                clientId = prefs.apiKey,
                                apiKey = "TRIDENTITY-APP",
                                publicKey = ecPublicKey,
                                preferredLanguage = "en"
                            ), baseUrlHolder.value
                        )
                    )
            }
            // The OkHttp client is built only here, after the optional interceptors are attached,
            // and every Api built from this builder shares it.
            return@lazy Retrofit.Builder()
                .baseUrl(url)
                .client(httpEncryptionClient.build())
                .addConverterFactory(GsonConverterFactory.create())
        } else {
            throw IllegalArgumentException("Invalid parameters provided. Please check your input and try again.")
        }
    }
    /**
     * Built by DefaultRetrofitFactory, so calls through validateTokenApi get neither the stamped
     * headers nor encryption.
     */
    val retrofitClientValidateToken: Lazy<Retrofit.Builder> = lazy {
        DefaultRetrofitFactory.createRetrofitBuilder()
    }
    val validateTokenApi: Lazy<Api> = lazy {
        retrofitClientValidateToken
            .value.build()
            .create(Api::class.java)
    }
    val apiInterfaceValidateToken: TridentityApi by lazy(ApiServiceFactory(this))

    /**
     * Every name the callers use for the base URL builder; all read baseUrlHolder.
     */
    val tokenSourceLazy: Lazy<BaseUrlBuilder> get() = baseUrlHolder
    val baseUrlBuilder: BaseUrlBuilder get() = baseUrlHolder.value
    val tokenSourceConfig: BaseUrlBuilder get() = baseUrlHolder.value
    val urlResolver: BaseUrlBuilder get() = baseUrlHolder.value
    val baseUrl: BaseUrlBuilder get() = baseUrlHolder.value
    val baseURL: BaseUrlBuilder get() = baseUrlHolder.value

    /**
     * Built by RetrofitClientInitializer, which adds certificate pinning and the trust store to
     * the clients above when prefs.sp is set. It fills sslContext and the trust managers below.
     */
    private val retrofitClientLazy: Lazy<Retrofit.Builder> = lazy(RetrofitClientInitializer(this, context))
    lateinit var sslContext: SSLContext
    lateinit var trustManager: Array<TrustManager>
    lateinit var trustManagerX509: X509TrustManager
    val hostPrefix = "sha"
    val hostMiddle = "25"
    val hostSuffix = "6"

    /**
     * It is declared after the lazies, but it is read only when they or the interceptors run,
     * which is after construction, so it is set by then.
     */
    internal val prefs = PrefsUtil(context)
    /**
     * It matters only when retrofitClient is evaluated for the first time.
     */
    var baseClient:String=""
        private set
    val baseClientName: String get() = baseClient

    /**
     * Later calls reuse the cached builder and client. A different baseClient changes the recorded
     * name but not the interceptors already in place.
     */
    fun createApi(baseClient: String): Api {
        this.baseClient = baseClient
        return retrofitClientLazy.value.build().create(Api::class.java)
    }

    internal fun headerInterceptor(): Interceptor {
        return Interceptor { chain ->
            addHeaders(chain)
        }
    }
    /**
     * Runs for every request on both clients above. Example: a tdyAPIKey of only spaces trims to
     * empty, so an env of "Prod" picks API_KEY_PROD. Any env other than PROD, including empty,
     * picks API_KEY_STG.
     */
    private fun addHeaders(chain: Interceptor.Chain): Response {
        val sdkPlatformHeader = HeadlessTridentitySDK.getInstance().sdkPlatformHeaderOrNull()

        val tdyApiKey = HeadlessTridentitySDK.getInstance().configParams.tdyAPIKey?.trim() ?: ""

        val apiKey = tdyApiKey.ifEmpty {
            if (prefs.env.equals("PROD", ignoreCase = true)) {
                API_KEY_PROD
            } else {
                API_KEY_STG
            }
        }

        val builder = chain.request()
            .newBuilder()
            .addHeader("x-api-key", apiKey)
            .addHeader("x-api-token", TokenStore.cachedToken.toString())
            .addHeader("x-product-key", "TRIDENTITY-APP")
            .addHeader("clientId", prefs.apiKey)
            .addHeader("tdyVersion", VERSION)
        // sdk_platform is added only when the SDK returns a non-empty value.
        if (!sdkPlatformHeader.isNullOrEmpty()) {
            builder.addHeader("sdk_platform", sdkPlatformHeader)
        }
        return chain.proceed(builder.build())
    }

    /**
     * The two keys are used only when configParams.tdyAPIKey is blank after trimming, and VERSION
     * goes out as the tdyVersion header.
     */
    companion object {
        private const val API_KEY_STG = "YOUR_STG_API_KEY"
        private const val API_KEY_PROD = "YOUR_PROD_API_KEY"
        private const val VERSION = "2.0.0"
    }
}
