/*
 * Uses one shared Gson instance to turn JSON text into a generic String-to-Object map, and any
 * object into JSON text. fromJSON unwraps Gson's syntax exception, so callers can tell malformed
 * text apart from well-formed JSON of the wrong shape.
 */
package com.evdarix.lib.mlkc.utilities.general;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.MalformedJsonException;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * JSON text to maps (numbers come back as Double) and objects to JSON text, with Gson.
 */
public final class KCJSON {

    /**
     * A Gson instance keeps no per-call state, so one instance serves all callers.
     */
    private static final Gson GSON = new Gson();

    /**
     * The anonymous TypeToken subclass keeps the generic type at runtime. With Object values, Gson
     * builds nested maps, lists, Strings, Doubles and Booleans.
     */
    private static final Type MAP_TYPE = new TypeToken<Map<String, Object>>() {}.getType();

    private KCJSON() {
    }

    /**
     * Null for null, empty or "null" text; MalformedJsonException for text that is not JSON and
     * JsonSyntaxException for JSON that is not an object.
     */
    @Nullable
    public static Map<String, Object> fromJSON(@Nullable String json) throws MalformedJsonException {
        try {
            return GSON.fromJson(json, MAP_TYPE);
        } catch (JsonSyntaxException e) {
            // Gson wraps lexer errors in JsonSyntaxException. Rethrowing the cause gives callers
            // the checked MalformedJsonException. Other errors, such as a top-level array, are
            // rethrown unchanged.
            if (e.getCause() instanceof MalformedJsonException) {
                throw (MalformedJsonException) e.getCause();
            }
            throw e;
        }
    }

    public static String toJSON(@Nullable Object object) {
        // A null object gives the text "null", not a null String.
        return GSON.toJson(object);
    }
}
