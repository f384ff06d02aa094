/*
 * Shared static values: a direct alias of JsonSorter.Companion and a fixed-order list of ten JSON
 * field names.
 */
package com.elvevio.tridentity_headless.util;

import java.util.List;

import kotlin.collections.CollectionsKt;

public abstract class Constants {
    public static final JsonSorter.Companion sorter;
    public static final List<String> SENSITIVE_KEYS;

    static {
        sorter = JsonSorter.Companion;
        String[] arr_string = {"acsTransId", "clientId", "customerId", "deviceId", "deviceIdentificationId", "latitude", "longitude", "status", "traceId", "verificationToken"};
        // Built once when the class loads; its order follows the array above.
        SENSITIVE_KEYS = CollectionsKt.listOf(arr_string);
    }
}
