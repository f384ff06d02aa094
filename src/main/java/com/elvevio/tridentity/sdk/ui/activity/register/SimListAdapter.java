package com.elvevio.tridentity.sdk.ui.activity.register;

import androidx.recyclerview.widget.RecyclerView;

public abstract class SimListAdapter extends RecyclerView.Adapter {
    public static final SimAdapter$Companion companion = new SimAdapter$Companion(null);
    public static RegisterListener callback;
}
