/*
 * Supplies a TransactionRepository on demand as a function object, asking RepositoryFactory for
 * one with owner.context on each invoke call.
 */
package com.elvevio.tridentity_headless.functional_repo

import com.elvevio.tridentity_headless.TransactionRepository
import com.elvevio.tridentity_headless.di.RepositoryFactory

internal class TransactionRepositoryProvider(
    private val owner: TransactionApiRepository,
) : () -> TransactionRepository {
    override fun invoke(): TransactionRepository =
        RepositoryFactory.createTransactionRepository(owner.context)
}
