/*
 * deRegisterImp takes the callback first and reason second, with no default, unlike
 * deRegistration.
 */
package com.elvevio.tridentity_headless.di

interface ISecurity {

    fun getClientToken(tokenCallback: TokenCallback)

    fun deRegisterImp(deregCallback: DeregCallback, reason: String)
}
