/*
 * Static slots for a token string and a boxed expiry, both initially null.
 */
package com.elvevio.tridentity_headless.encryption;

public abstract class ApiTokenStore {
    public static String token;
    public static Long expiry;
}
