/*
 * Unlike BaseCallback, its one method has no default body, so implementers must define it.
 */
package com.elvevio.tridentity_headless.di

interface BiometricCallBack {
    fun postBiometric(isSuccess: Boolean, remainingTime: Long, code: String, message: String)
}
