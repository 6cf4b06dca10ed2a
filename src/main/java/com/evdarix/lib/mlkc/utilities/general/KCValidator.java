/*
 * Converts loosely typed values from decoded JSON to String, Number, int, long or boolean. It
 * accepts numeric and boolean text as well as native types, and KCKeyPath's scalar getters rely on
 * it. Failures give null for object results and 0 or false for primitives, so a primitive result
 * cannot tell a missing value from a real zero.
 */
package com.evdarix.lib.mlkc.utilities.general;

import androidx.annotation.Nullable;

/**
 * Lenient conversions of decoded JSON values (Double, String, Boolean...) to the types the models
 * store. Values that cannot be converted give null, 0 or false.
 */
public final class KCValidator {

    private KCValidator() {
    }

    public static boolean isNonEmptyString(@Nullable Object value) {
        return value instanceof String && !((String) value).isEmpty();
    }

    @Nullable
    public static String asNonEmptyString(@Nullable Object value) {
        return isNonEmptyString(value) ? (String) value : null;
    }

    @Nullable
    public static String asString(@Nullable Object value) {
        return value instanceof String ? (String) value : null;
    }

    @Nullable
    static Number asNumber(@Nullable Object value) {
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof String) {
            try {
                // Trimmed text goes through Double.valueOf, so " 42 " gives 42.0. "1e3", "NaN" and
                // "Infinity" are accepted too.
                return Double.valueOf(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    public static int asInt(@Nullable Object value) {
        Number number = asNumber(value);
        // intValue truncates and clamps: 3.9 gives 3, and 1e12 gives Integer.MAX_VALUE.
        return number != null ? number.intValue() : 0;
    }

    public static long asLong(@Nullable Object value) {
        if (value instanceof String) {
            // Parsed as a long first so large values (epoch millis) keep every digit
            try {
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException ignored) {
            }
        }
        // Decimal text such as "12.7" fails parseLong and reaches this line, giving 12. Numbers
        // already decoded as Double keep only Double precision.
        Number number = asNumber(value);
        return number != null ? number.longValue() : 0L;
    }

    static boolean asBoolean(@Nullable Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // Any nonzero number is true and 0.0 is false. NaN also counts as true, since it is
            // not equal to 0.
            return ((Number) value).doubleValue() != 0;
        }
        if (value instanceof String) {
            // parseBoolean is true only for "true", ignoring case, so "1" or "yes" gives false.
            return Boolean.parseBoolean(((String) value).trim());
        }
        return false;
    }
}
