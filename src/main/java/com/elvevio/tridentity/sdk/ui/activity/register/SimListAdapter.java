/*
 * Abstract RecyclerView adapter base exposing SimAdapter.Companion and one static RegisterListener
 * shared by all instances.
 */
package com.elvevio.tridentity.sdk.ui.activity.register;

import androidx.recyclerview.widget.RecyclerView;

public abstract class SimListAdapter extends RecyclerView.Adapter {
    public static final SimAdapter.Companion companion = SimAdapter.Companion;
    public static RegisterListener callback;
}
