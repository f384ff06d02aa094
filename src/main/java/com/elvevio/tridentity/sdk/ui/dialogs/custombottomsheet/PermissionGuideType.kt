/*
 * The permission kinds that a guide can cover: phone or SMS.
 */
package com.elvevio.tridentity.sdk.ui.dialogs.custombottomsheet

enum class PermissionGuideType { PHONE, SMS }
