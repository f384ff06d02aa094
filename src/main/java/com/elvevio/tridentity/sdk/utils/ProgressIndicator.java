package com.elvevio.tridentity.sdk.utils;

public interface ProgressIndicator {
}
