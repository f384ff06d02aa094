/*
 * Yields the app version name, resolved from the logging utilities' own context.
 */
package com.elvevio.tridentity_headless.util

class AppVersionSupplier(val loggingUtils: LoggingUtils) : () -> Any {
    override fun invoke(): Any {
        return loggingUtils.resolveAppVersionName(loggingUtils.context)
    }
}
