/*
 * Holds the display texts for the transaction history screen: the app bar, the headers, the
 * content text and the bottom bar tabs.
 */
package com.elvevio.tridentity.sdk.theme

/**
 * Every field is a mutable nullable String with a default, so a caller can override any subset
 * with named arguments or copy().
 */
data class TransactionHistoryScreenConfiguration(var appBarText : String ? = "Swipe to Pay",
                                                 var topHeaderText : String ? = "Authentication History",
                                                 var topSubHeaderText: String ? = "abc",
                                                 var headerTextForContents : String ? = "abc",
                                                 var subTextForContents : String ? = "text",
                                                 var bottomBarTransactionsText : String ? = "Transactions",
                                                 var bottomBarOfflineOTPText : String ? = "Offline OTP")
