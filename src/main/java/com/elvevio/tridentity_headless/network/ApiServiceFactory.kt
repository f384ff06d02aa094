/*
 * Each invocation builds a new Retrofit from owner.retrofitClientValidateToken, then creates the
 * TridentityApi proxy from it.
 */
package com.elvevio.tridentity_headless.network

class ApiServiceFactory(private val owner: NetworkClient) : () -> TridentityApi {
    override fun invoke(): TridentityApi {
        val retrofit = owner.retrofitClientValidateToken.value.build()
        return retrofit.create(TridentityApi::class.java)
    }
}
