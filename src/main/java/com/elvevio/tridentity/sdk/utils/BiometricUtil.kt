/*
 * Exposes the biometric keystore secret alias, read from build configuration, to this module only.
 */
package com.elvevio.tridentity.sdk.utils

import com.elvevio.tridentity.sdk.BuildConfig

class BiometricUtil {
    companion object{
        internal val BIOMETRIC_KEYSTORE_SECRET_ALIAS: String = BuildConfig.BIOMETRIC_KEYSTORE_SECRET_ALIAS
    }

}
