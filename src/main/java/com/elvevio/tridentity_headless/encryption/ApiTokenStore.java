package com.elvevio.tridentity_headless.encryption;

public abstract class ApiTokenStore {
    public static String keyId;
    public static Long expiryMillis;
}
