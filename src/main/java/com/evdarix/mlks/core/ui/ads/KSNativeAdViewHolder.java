/*
 * Wraps a slot's view for a RecyclerView; getView hands back itemView unchanged, so callers cast
 * it when it is an ad view.
 */
package com.evdarix.mlks.core.ui.ads;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Holder of a native ad slot; its view is a KSINativeAdView when an ad is configured.
 */
public class KSNativeAdViewHolder extends RecyclerView.ViewHolder {

    public KSNativeAdViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    @NonNull
    public View getView() {
        return itemView;
    }
}
