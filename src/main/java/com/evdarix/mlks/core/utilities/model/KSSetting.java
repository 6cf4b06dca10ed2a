/*
 * Provides typed wrappers over KCSetting, which stores each value as a string. The set methods
 * convert the value with String.valueOf and write it under key. The get methods read the string
 * back and parse it, returning the caller's default only when no value is stored. Setters take an
 * Android Context while getters take a KCContext.
 */
package com.evdarix.mlks.core.utilities.model;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.model.KCSetting;

public final class KSSetting {

    /**
     * The argument named defaultValue is written as the setting's value, not used as a fallback.
     */
    public static void setString(
            @NonNull Context context,
            @NonNull String key,
            @NonNull String defaultValue) {
        KCSetting.setSetting(context, key, defaultValue);
    }

    public static void setBoolean(
            @NonNull Context context,
            @NonNull String key,
            boolean defaultValue) {
        // Stored as "true" or "false". getBoolean reads any other stored string, such as "yes", as
        // false.
        KCSetting.setSetting(context, key, String.valueOf(defaultValue));
    }

    public static void setDouble(
            @NonNull Context context,
            @NonNull String key,
            double defaultValue) {
        KCSetting.setSetting(context, key, String.valueOf(defaultValue));
    }

    public static void setInt(
            @NonNull Context context,
            @NonNull String key,
            int defaultValue) {
        // setInt(ctx, key, 3) stores "3", which getInt returns as 3 and getDouble returns as 3.0.
        KCSetting.setSetting(context, key, String.valueOf(defaultValue));
    }

    @Nullable
    public static String getString(
            @NonNull KCContext context,
            @NonNull String key,
            @Nullable String defaultValue) {
        String value = KCSetting.getSetting(context, key);
        // Only a null result from KCSetting falls back to defaultValue; any stored string is
        // returned as is.
        return value == null ? defaultValue : value;
    }

    public static boolean getBoolean(
            @NonNull KCContext context,
            @NonNull String key,
            boolean defaultValue) {
        String value = KCSetting.getSetting(context, key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public static double getDouble(
            @NonNull KCContext context,
            @NonNull String key,
            double defaultValue) {
        String value = KCSetting.getSetting(context, key);
        // A stored string that is not a number, such as "abc", makes parseDouble throw
        // NumberFormatException instead of returning defaultValue.
        return value == null ? defaultValue : Double.parseDouble(value);
    }

    public static float getFloat(
            @NonNull KCContext context,
            @NonNull String key,
            float defaultValue) {
        String value = KCSetting.getSetting(context, key);
        return value == null ? defaultValue : Float.parseFloat(value);
    }

    public static int getInt(
            @NonNull KCContext context,
            @NonNull String key,
            int defaultValue) {
        String value = KCSetting.getSetting(context, key);
        // Integer.parseInt accepts only whole numbers, so a value written by setDouble, such as
        // "1.5", throws NumberFormatException here.
        return value == null ? defaultValue : Integer.parseInt(value);
    }

}
