/*
 * The listener roles a registration sheet takes on towards SimBindingHelper and the dialogs.
 */
package com.elvevio.tridentity.sdk.utils

import androidx.appcompat.app.AlertDialog

/**
 * Closes the sheet that hosts the SIM-binding flow.
 */
typealias DialogDismissCallback = SimCardListener

/**
 * The skip confirmation's answer; the AlertDialog form is told of the dialog itself.
 */
interface ConfirmationListener : SkipConfirmationListener {
    fun mDismiss(dialog: AlertDialog)
}

/**
 * Marks the holder of the permission page buttons.
 */
interface PermissionClickListener

/**
 * Marks the holder of the SIM-binding page buttons.
 */
interface SimBindingClickListener
