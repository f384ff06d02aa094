/*
 * Full-screen, non-cancelable dialog fragment that shows the progress layout; onStart stretches
 * its window to match the parent.
 */
package com.elvevio.tridentity.sdk

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.elvevio.tridentity.sdk.databinding.TridentityLayoutProgressDialogBinding

class ProgressDialog : DialogFragment() {


    private lateinit var binding: TridentityLayoutProgressDialogBinding


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = TridentityLayoutProgressDialogBinding.inflate(inflater, container, false)
        // Back presses and outside taps cannot dismiss it, so whoever shows it must also dismiss
        // it.
        isCancelable = false
        return binding.root
    }

    override fun onStart() {
        super.onStart()
        // A null dialog or window makes this a no-op through the safe calls.
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    override fun getTheme(): Int {
        return R.style.myFullscreenAlertDialogStyle
    }

}
