/*
 * Groups the text settings for each screen and popup into one object, with every field defaulting
 * to its own newly built configuration instance.
 */
package com.elvevio.tridentity.sdk.theme

/**
 * Each field is a nullable var, so a caller can replace or null out any single screen's settings
 * while the rest keep their defaults. As a data class, equality compares all eleven fields, and
 * copy() duplicates only the outer object, so both copies share the same nested configuration
 * instances.
 */
data class TextCustomization(
    var consentScreenConfiguration: ConsentScreenConfiguration? = ConsentScreenConfiguration(),
    var tncScreenConfiguration: TncScreenConfiguration? = TncScreenConfiguration(),
    var bottomSheetPermissionPopupConfiguration: BottomSheetPermissionPopupConfiguration? = BottomSheetPermissionPopupConfiguration(),
    var simBindingScreenConfiguration: SimBindingScreenConfiguration? = SimBindingScreenConfiguration(),
    var bottomSheetSimBindingProcessingPopupConfiguration: BottomSheetSimBindingProcessingPopupConfiguration? = BottomSheetSimBindingProcessingPopupConfiguration(),
    var bottomSheetRegistrationSuccessfulPopupConfiguration: BottomSheetRegistrationSuccessfulPopupConfiguration? = BottomSheetRegistrationSuccessfulPopupConfiguration(),
    var bottomSheetFailureScreenConfiguration: BottomSheetFailureScreenConfiguration? = BottomSheetFailureScreenConfiguration(),
    var transactionHistoryScreenConfiguration: TransactionHistoryScreenConfiguration? = TransactionHistoryScreenConfiguration(),
    var offlineOTPScreenConfiguration: OfflineOTPScreenConfiguration? = OfflineOTPScreenConfiguration(),
    var bottomSheetAuthenticationPopupConfiguration: BottomSheetAuthenticationPopupConfiguration? = BottomSheetAuthenticationPopupConfiguration(),
    var deRegPopupConfiguration : DeRegPopupConfiguration? = DeRegPopupConfiguration(),
)
