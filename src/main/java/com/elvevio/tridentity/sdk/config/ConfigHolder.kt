/*
 * The feature flags of SdkDefaults under the name the biometric failure handler reads.
 */
package com.elvevio.tridentity.sdk.config

import com.elvevio.tridentity.sdk.SdkDefaults

val ConfigHolder get() = SdkDefaults.featureConfig
