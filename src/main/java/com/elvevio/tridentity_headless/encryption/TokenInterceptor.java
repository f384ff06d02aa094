/*
 * Runs inside the OkHttp chain and replaces a request body of known, positive length with
 * EcKeyProvider.encrypt output sent as text/plain, keeping the method and rewriting Content-Type
 * and Content-Length.
 */
package com.elvevio.tridentity_headless.encryption;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

/**
 * Encrypts non-empty request bodies with the shared secret before they are sent.
 * If encryption fails, the original request is sent unchanged.
 */
public final class TokenInterceptor implements Interceptor {
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request originalRequest = chain.request();
        Request request = originalRequest;

        RequestBody reqBody = originalRequest.body();
        // Bodies that are empty or of unknown length (-1) pass through untouched.
        if (reqBody != null && (reqBody.contentLength()) > 0L) {
            MediaType contentType = MediaType.parse("text/plain; charset=utf-8");
            // An exception anywhere here, such as encrypt throwing before a shared secret exists,
            // leaves request pointing at the original.
            try {
                Buffer buffer = new Buffer();
                reqBody.writeTo(buffer);
                String requestBody = buffer.readUtf8();
                RequestBody newReqBody = RequestBody.create(EcKeyProvider.encrypt(requestBody), contentType);
                request = originalRequest.newBuilder().header("Content-Type", newReqBody.contentType().toString()).header("Content-Length", String.valueOf(newReqBody.contentLength())).method(originalRequest.method(), newReqBody).build();
            } catch (Exception e) {
                e.toString();
            }
        }
        return chain.proceed(request);
    }
}
