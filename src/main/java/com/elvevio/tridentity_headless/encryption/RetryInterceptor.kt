/*
 * Sends a request up to maxRetries times. It returns the first successful or non-5xx response and
 * closes a 5xx response before trying again. Socket timeouts are caught and counted, other
 * exceptions are logged and rethrown, and after the loop the last response received is returned or
 * an IOException is thrown.
 */
package com.elvevio.tridentity_headless.encryption

import android.util.Log
import java.io.IOException
import java.net.SocketTimeoutException
import okhttp3.Interceptor
import okhttp3.Response

class RetryInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        var response: Response? = null
        // Counts total sends, not extra retries, so the request goes out at most twice.
        val maxRetries = 2

        val url = chain.request().url.toString()
        val method = chain.request().method

        var attempt = 0
        while (attempt < maxRetries) {
            try {
                // The same chain request is resent each time, with no body or header change.
                val request = chain.request()
                response = chain.proceed(request)

                if (response!!.isSuccessful) {
                    return response
                } else if (response.code >= 500) {
                    if (attempt + 1 >= maxRetries) return response
                    Log.w("RetryInterceptor", "Server error (HTTP ${response.code}), retrying...")
                    response.close() // Important to avoid connection leaks
                } else {
                    return response // Return non-retryable response
                }

            } catch (e: SocketTimeoutException) {
                Log.w("RetryInterceptor", "Connection timeout on attempt ${attempt + 1}: ${e.localizedMessage}")
                attempt++
                if (attempt >= maxRetries) throw e
                continue
            } catch (e: Exception) {
                Log.w("RetryInterceptor", "Exception on attempt $attempt: ${e.localizedMessage}")
                // Any failure other than a timeout, including other IOExceptions, stops retrying
                // at once.
                throw e
            }
            attempt++
        }

        // Returns the last response received, or throws IOException when no response arrived.
        return response ?: throw IOException("Failed to complete the request after $maxRetries retries")
    }
}
