/*
 * Immutable options for a custom bottom sheet: text, layout and behaviour flags, two timeouts and
 * a permission guide type.
 */
package com.elvevio.tridentity.sdk.ui.dialogs.custombottomsheet

/**
 * Every parameter has a default, so callers set only what differs; title and subtitle accept null.
 */
data class BottomSheetConfig(
        val title: String? = "",
        val subtitle: String? = "",
        val simLayout: Boolean = false,
        val success: Boolean = false,
        val permission: Boolean = false,
        val biometric: Boolean = false,
        val autoTimeEnabled: Boolean = false,
        val regTimeOut: Long = 0L,
        val txnTimeOut: Long = 0L,
        val deferSimBindingForBiometric: Boolean = false,
        val retainAfterPermissionGranted: Boolean = false,
        val useMandatoryPermissionSkipError: Boolean = false,
        val dismissOnlyOnSkip: Boolean = false,
        val permissionGuideType: PermissionGuideType = PermissionGuideType.SMS,
)
