/*
 * Static helpers over a private preferences file named "KCSetting"; the writer takes an Android
 * Context and the reader a KCContext, and both reach the same file.
 */
package com.evdarix.lib.mlkc.model;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.context.KCContext;

/**
 * User settings, stored as strings by key in the app's private preferences.
 */
public final class KCSetting {

    @NonNull
    private final static String PREFERENCES_NAME = "KCSetting";

    /**
     * Private so the class is used only through its static methods.
     */
    private KCSetting() {
    }

    @NonNull
    private static SharedPreferences getPreferences(@NonNull Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void setSetting(@NonNull Context context, @NonNull String key, @Nullable String value) {
        // A null value removes the key, so getSetting then returns null again.
        getPreferences(context).edit().putString(key, value).apply();
    }

    /**
     * Null when the setting was never written
     */
    @Nullable
    public static String getSetting(@NonNull KCContext KCCtx, @NonNull String key) {
        return getPreferences(KCCtx.getAndroidContext()).getString(key, null);
    }
}
