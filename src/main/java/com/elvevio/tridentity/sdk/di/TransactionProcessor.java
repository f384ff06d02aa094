package com.elvevio.tridentity.sdk.di;

import androidx.appcompat.app.AppCompatActivity;

import com.elvevio.tridentity_headless.di.UpdateTransactionCallback;

import org.json.JSONObject;

/**
 * Processes transaction data and reports the outcome through an {@link UpdateTransactionCallback}.
 */
public interface TransactionProcessor {
    /**
     * @param activity            - Activity in which this is being called.
     * @param transactionDetails  - Details about the transaction.
     * @param isCommonActivity    - Whether the call comes from the common activity.
     * @param transactionCallback - Callback that receives the result.
     */
    void processTransaction(AppCompatActivity activity, JSONObject
            transactionDetails, boolean isCommonActivity, UpdateTransactionCallback transactionCallback);
}
