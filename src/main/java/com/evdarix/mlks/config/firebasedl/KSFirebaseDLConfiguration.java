/*
 * Supplies the dynamic-link settings the root activity consults and keeps no state:
 * FirebaseDLShouldHandleIntent answers false for every activity and intent, so nothing here acts
 * on an incoming intent.
 */
package com.evdarix.mlks.config.firebasedl;

import android.content.Intent;

import androidx.annotation.NonNull;

import com.evdarix.mlks.core.KSRootActivity;

/**
 * Default dynamic links configuration: no dynamic link domain, so no intent is handled here and
 * the root activity goes on with its own deep links.
 */
public class KSFirebaseDLConfiguration implements IFirebaseDLConfiguration {

    @NonNull
    @Override
    public String firebaseDynamicLinksKioskURL() {
        return "";
    }

    @Override
    public boolean FirebaseDLShouldHandleIntent(@NonNull KSRootActivity activity, @NonNull Intent intent) {
        return false;
    }
}
