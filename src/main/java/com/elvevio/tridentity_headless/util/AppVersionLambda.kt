/*
 * Wraps the app-version lookup as a no-argument function that delegates to the given LoggingUtils
 * and its context.
 */
package com.elvevio.tridentity_headless.util

class AppVersionLambda(private val utils: LoggingUtils) : () -> Any? {
    override fun invoke(): String {
        return utils.resolveAppVersionName(utils.context)
    }
}
