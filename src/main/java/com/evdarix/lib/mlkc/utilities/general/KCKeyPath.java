/*
 * Walks decoded JSON trees one dot-separated segment at a time, with typed getters built on that
 * walk. Some getters check the Java type of the result; the scalar ones pass it to KCValidator for
 * lenient conversion. Every getter calls get first, so a missing key, a wrong type along the way
 * and a bad list index all end in the same absent result.
 */
package com.evdarix.lib.mlkc.utilities.general;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Map;

/**
 * Reads values out of decoded JSON trees (maps and lists) with dotted key paths such as
 * "result.value" or "product_ids.0"; a numeric segment indexes a list.
 * Every getter returns null (or 0 / false for primitives) when the path is missing or the value
 * has another type.
 */
public final class KCKeyPath {

    private KCKeyPath() {
    }

    @Nullable
    public static Object get(@Nullable Map<String, ?> map, @NonNull String keyPath) {
        if (map == null) {
            return null;
        }

        Object current = map;
        // The -1 limit keeps empty segments. "a..b" or a trailing dot looks up the key "" instead
        // of collapsing, and a key that itself contains a dot cannot be reached.
        for (String key : keyPath.split("\\.", -1)) {
            if (current instanceof Map) {
                current = ((Map<?, ?>) current).get(key);
            } else if (current instanceof List) {
                List<?> list = (List<?>) current;
                int index;
                try {
                    // A non-numeric segment against a list ends the walk with null instead of
                    // throwing.
                    index = Integer.parseInt(key);
                } catch (NumberFormatException e) {
                    return null;
                }
                // An out-of-range index gives null, not an exception. For example, "items.3" on a
                // three-element list is null.
                if (index < 0 || index >= list.size()) {
                    return null;
                }
                current = list.get(index);
            } else {
                return null;
            }
            // A JSON null and a missing key end the walk the same way, so callers cannot tell them
            // apart.
            if (current == null) {
                return null;
            }
        }
        return current;
    }

    @Nullable
    public static <T> T get(@Nullable Map<String, ?> map, @NonNull String keyPath, @NonNull Class<T> clazz) {
        Object value = get(map, keyPath);
        // isInstance is false for null. Gson decodes numbers as Double, so asking for
        // Integer.class or Long.class finds nothing; getInt, getInteger or getLong convert
        // instead.
        return clazz.isInstance(value) ? clazz.cast(value) : null;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public static Map<String, Object> getMap(@Nullable Map<String, ?> map, @NonNull String keyPath) {
        Object value = get(map, keyPath);
        // Only the value's class is checked. The keys are assumed to be Strings, as Gson produces
        // them.
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    @Nullable
    public static Map<String, Object> getNonEmptyMap(@Nullable Map<String, ?> map, @NonNull String keyPath) {
        Map<String, Object> value = getMap(map, keyPath);
        // An empty map is treated like a missing one.
        return value != null && !value.isEmpty() ? value : null;
    }

    /**
     * Null unless the value is a list whose elements are all maps.
     */
    @SuppressWarnings("unchecked")
    @Nullable
    public static List<Map<String, Object>> getMapList(@Nullable Map<String, ?> map, @NonNull String keyPath) {
        Object value = get(map, keyPath);
        if (!(value instanceof List)) {
            return null;
        }
        // Every element is checked, so one non-map element rejects the whole list. An empty list
        // passes and comes back empty.
        for (Object element : (List<?>) value) {
            if (!(element instanceof Map)) {
                return null;
            }
        }
        return (List<Map<String, Object>>) value;
    }

    /**
     * Null unless the value is a non-empty list whose elements are all of the given class (or null).
     */
    @SuppressWarnings("unchecked")
    @Nullable
    public static <T> List<T> getNonEmptyList(@Nullable Map<String, ?> map, @NonNull String keyPath, @NonNull Class<T> clazz) {
        Object value = get(map, keyPath);
        if (!(value instanceof List) || ((List<?>) value).isEmpty()) {
            return null;
        }
        for (Object element : (List<?>) value) {
            // Null elements are accepted, so callers must still handle nulls inside the returned
            // list.
            if (element != null && !clazz.isInstance(element)) {
                return null;
            }
        }
        return (List<T>) value;
    }

    @Nullable
    public static String getString(@Nullable Map<String, ?> map, @NonNull String keyPath) {
        return KCValidator.asString(get(map, keyPath));
    }

    @Nullable
    public static String getNonEmptyString(@Nullable Map<String, ?> map, @NonNull String keyPath) {
        return KCValidator.asNonEmptyString(get(map, keyPath));
    }

    /**
     * Gson decodes every JSON number as a Double; numeric strings are accepted too.
     */
    @Nullable
    public static Number getNumber(@Nullable Map<String, ?> map, @NonNull String keyPath) {
        return KCValidator.asNumber(get(map, keyPath));
    }

    @Nullable
    public static Number getPositiveNonNullNumber(@Nullable Map<String, ?> map, @NonNull String keyPath) {
        Number value = getNumber(map, keyPath);
        // Zero, negative values and NaN all give null. For example, -1.0 and 0.0 both return null.
        return value != null && value.doubleValue() > 0 ? value : null;
    }

    public static int getInt(@Nullable Map<String, ?> map, @NonNull String keyPath) {
        // A missing value returns 0, the same as a real 0. getInteger returns null instead.
        return KCValidator.asInt(get(map, keyPath));
    }

    @Nullable
    public static Integer getInteger(@Nullable Map<String, ?> map, @NonNull String keyPath) {
        Number value = getNumber(map, keyPath);
        // intValue truncates toward zero, so 2.9 becomes 2.
        return value != null ? value.intValue() : null;
    }

    public static long getLong(@Nullable Map<String, ?> map, @NonNull String keyPath) {
        // Goes through KCValidator.asLong, which reads numeric strings as longs first.
        return KCValidator.asLong(get(map, keyPath));
    }

    public static boolean getBoolean(@Nullable Map<String, ?> map, @NonNull String keyPath) {
        return KCValidator.asBoolean(get(map, keyPath));
    }
}
