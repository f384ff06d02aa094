/*
 * Builds a Retrofit builder with no encryption or token refresh, which NetworkClient uses for
 * validateTokenApi. Requests pass through RetryInterceptor, then a pass-through step, then a
 * logger set to NONE. The client underneath also retries failed connections on its own.
 */
package com.elvevio.tridentity_headless.network

import com.elvevio.tridentity_headless.HeadlessTridentitySDK
import com.elvevio.tridentity_headless.encryption.RetryInterceptor

import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object DefaultRetrofitFactory {

    /**
     * The base URL is read from the SDK instance each time this runs, so the SDK must be set up
     * first. Retrofit's baseUrl throws if it cannot parse that URL.
     */
    fun createRetrofitBuilder(): Retrofit.Builder {

        val logging = HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.NONE)
        // OkHttp requires HTTP_1_1 to be in the protocol list.
        val specs: MutableList<Protocol> = mutableListOf(
            Protocol.HTTP_1_1,
            Protocol.HTTP_2
        )


        val httpClient = OkHttpClient.Builder()
            .retryOnConnectionFailure(true)
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .addInterceptor(RetryInterceptor())
            .protocols(specs)
            .addInterceptor { chain ->
                proceedWithRequest(chain)
            }
            .addInterceptor(logging)
            .build()



        return Retrofit.Builder()
            .client(httpClient)
            .baseUrl(HeadlessTridentitySDK.getInstance().url)
            .addConverterFactory(GsonConverterFactory.create())
    }

    /**
     * Rebuilds the request without any change and forwards it, so this step leaves the headers and
     * body as they were.
     */
    fun proceedWithRequest(chain: Interceptor.Chain): Response {
        val request: Request = chain.request().newBuilder()
            .build()
        return chain.proceed(request)
    }
}
