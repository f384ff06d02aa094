/*
 * Creates the three SDK view models, each backed by its own repository built from the stored
 * context. Requests for any other class throw.
 */
package com.elvevio.tridentity.sdk.di

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.elvevio.tridentity.sdk.SdkViewModel
import com.elvevio.tridentity.sdk.TransactionViewModel
import com.elvevio.tridentity.sdk.ui.activity.register.RegisterViewModel
import com.elvevio.tridentity_headless.SdkRepository
import com.elvevio.tridentity_headless.TransactionRepository
import com.elvevio.tridentity_headless.TridentityRepository

class RegisterViewModelFactory(
    private val context: Context,
    ): ViewModelProvider.NewInstanceFactory() {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The match is on exact class equality, so a subclass of a listed view model falls through
        // to the exception.
        val viewModel = when {
            modelClass == RegisterViewModel::class.java -> {
                RegisterViewModel(TridentityRepository(context))
            }

            modelClass == TransactionViewModel::class.java -> {
                TransactionViewModel(TransactionRepository(context))
            }

            modelClass == SdkViewModel::class.java -> {
                SdkViewModel(SdkRepository(context))
            }

            else -> {
                throw IllegalArgumentException("Unknown ViewModel class")
            }
        }
        // The unchecked cast holds because each branch returns an instance of the class it
        // compared against.
        return viewModel as T
    }
}
