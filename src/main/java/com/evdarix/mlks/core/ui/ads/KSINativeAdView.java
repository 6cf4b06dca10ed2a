/*
 * Contract between a list and a native ad slot view: the list calls load with an optional listener
 * and slot targeting, hears back through onNativeAdLoaded or onNativeAdFailed, can check isLoaded,
 * and calls recycle when the slot is released.
 */
package com.evdarix.mlks.core.ui.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A view showing a native ad in a list slot. The app has no ad SDK: without an ad configured
 * (smartAdServerSiteId/FormatId) no such view is built and the slots stay empty.
 */
public interface KSINativeAdView {

    interface Listener {
        void onNativeAdLoaded(@NonNull KSINativeAdView view);

        void onNativeAdFailed(@NonNull KSINativeAdView view);
    }

    boolean isLoaded();

    /**
     * @param targeting key=value targeting of the slot (e.g. "titre=<title name>"), or null
     */
    void load(@Nullable Listener listener, @Nullable String targeting);

    void recycle();
}
