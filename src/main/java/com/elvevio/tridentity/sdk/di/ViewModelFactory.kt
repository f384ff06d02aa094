/*
 * Builds the SDK's view models for ViewModelProvider and gives each one a new repository created
 * from the factory's Context.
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

class ViewModelFactory(private val context: Context) : ViewModelProvider.NewInstanceFactory() {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Classes are matched by exact equality, so a subclass of a listed view model falls
        // through to the exception. The unchecked cast to T holds because the class is identical.
        return when {
            modelClass == RegisterViewModel::class.java -> {
                RegisterViewModel(TridentityRepository(context)) as T
            }
            modelClass == TransactionViewModel::class.java -> {
                TransactionViewModel(TransactionRepository(context)) as T
            }
            modelClass == SdkViewModel::class.java -> {
                SdkViewModel(SdkRepository(context)) as T
            }
            else -> throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
