/*
 * Exercises KCKeyPath on maps from KCJSON and on hand-built nested maps, using dot-separated paths
 * in which a numeric segment indexes into a list. Every getter is expected to answer null, false
 * or a typed value rather than throw when a key is missing, out of range or of the wrong type.
 */
package com.evdarix.lib.mlkc.utilities.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Key paths as the API response handlers read them, on maps decoded by Gson (numbers as Double).
 */
public class KCKeyPathTest {

    private static Map<String, Object> json(String text) throws Exception {
        return KCJSON.fromJSON(text);
    }

    @Test
    public void readsNestedValuesAndListIndexes() throws Exception {
        // One issue object holds every kind of field read below: a string list, numbers, zero, a
        // boolean and a date string.
        Map<String, Object> response = json("{\"result\":{\"value\":[{\"mid\":\"i1\",\"product_ids\":[\"p1\",\"p2\"],"
                + "\"number\":12,\"size\":0,\"is_free\":true,\"date\":\"2021-03-05\"}]}}");

        List<Map<String, Object>> issues = KCKeyPath.getMapList(response, "result.value");
        Map<String, Object> issue = issues.get(0);
        assertEquals("p1", KCKeyPath.getNonEmptyString(issue, "product_ids.0"));
        // Index 2 is past the end of the two-element list, so the result is null.
        assertNull(KCKeyPath.getNonEmptyString(issue, "product_ids.2"));
        assertEquals(12, KCKeyPath.getInt(issue, "number"));
        // Gson decodes 12 as a Double, and both getters must convert it to an integer.
        assertEquals(Integer.valueOf(12), KCKeyPath.getInteger(issue, "number"));
        assertEquals(true, KCKeyPath.getBoolean(issue, "is_free"));
        // absent booleans feed @NonNull setters: false, absent Integer stays null
        assertFalse(KCKeyPath.getBoolean(issue, "has_right"));
        assertNull(KCKeyPath.getInteger(issue, "year"));
        // a release size of 0 is not taken
        assertNull(KCKeyPath.getPositiveNonNullNumber(issue, "size"));
        // a string is not a list of maps: the caller reports "Expecting an array"
        assertNull(KCKeyPath.getMapList(json("{\"result\":{\"value\":\"oops\"}}"), "result.value"));
        // A null root map also gives null.
        assertNull(KCKeyPath.get(null, "result.value"));
    }

    @Test
    public void errorCodeAndTypedLookupInPrefetchMaps() throws Exception {
        Map<String, Object> error = json("{\"error\":{\"code\":404,\"message\":\"Not found\"}}");
        assertEquals(404, KCKeyPath.getInt(error, "error.code"));
        assertEquals("Not found", KCKeyPath.getString(error, "error.message"));

        Object version = new Object();
        Map<String, Map<String, Object>> byMidAndTitle = new HashMap<>();
        byMidAndTitle.put("v1", Collections.singletonMap("title-id", version));
        // The typed get returns the stored instance only when it is of the given class.
        assertSame(version, KCKeyPath.get(byMidAndTitle, "v1.title-id", Object.class));
        // A value of another class gives null rather than a cast error.
        assertNull(KCKeyPath.get(byMidAndTitle, "v1.title-id", String.class));
        // A missing first key also gives null.
        assertNull(KCKeyPath.get(byMidAndTitle, "v2.title-id", Object.class));
    }

    @Test
    public void titleListMustHoldOnlyStrings() throws Exception {
        // A list is returned only if it is non-empty and every element is of the class, so a
        // number among the strings or an empty list gives null.
        assertEquals(2, KCKeyPath.getNonEmptyList(json("{\"titles\":[\"t1\",\"t2\"]}"), "titles", String.class).size());
        assertNull(KCKeyPath.getNonEmptyList(json("{\"titles\":[\"t1\",3]}"), "titles", String.class));
        assertNull(KCKeyPath.getNonEmptyList(json("{\"titles\":[]}"), "titles", String.class));
    }
}
