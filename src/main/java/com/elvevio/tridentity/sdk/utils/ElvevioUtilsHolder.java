/*
 * Exposes ElvevioUtils.Companion as a static constant for Java callers.
 */
package com.elvevio.tridentity.sdk.utils;

public abstract class ElvevioUtilsHolder {

    public static final ElvevioUtils.Companion utils = ElvevioUtils.Companion;
}
