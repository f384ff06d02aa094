/*
 * Builds each repository by calling its constructor with the given Context. The object holds no
 * state, so each call returns a new instance rather than a cached one, and callers wanting a
 * shared repository must keep it themselves.
 */
package com.elvevio.tridentity_headless.di

import android.content.Context
import com.elvevio.tridentity_headless.SdkRepository
import com.elvevio.tridentity_headless.TransactionRepository
import com.elvevio.tridentity_headless.TridentityRepository

object RepositoryFactory {
    
    /**
     * Create TridentityRepository
     */
    fun createTridentRepository(context: Context): TridentityRepository {
        return TridentityRepository(context)
    }
    
    /**
     * Create TransactionRepository
     */
    fun createTransactionRepository(context: Context): TransactionRepository {
        return TransactionRepository(context)
    }
    
    /**
     * Create SdkRepository
     */
    fun createSdkRepository(context: Context): SdkRepository {
        return SdkRepository(context)
    }
}
