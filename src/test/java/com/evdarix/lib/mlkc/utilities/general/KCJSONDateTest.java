/*
 * Checks KCJSON parsing and serialising together with KCKeyPath reads, and KCDate conversions
 * between strings and Date values.
 */
package com.evdarix.lib.mlkc.utilities.general;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.MalformedJsonException;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.junit.Test;

public class KCJSONDateTest {

    @Test
    public void jsonRoundTripAndErrors() throws Exception {
        // Parse, serialise, parse again: the number and the nested map must both survive the round
        // trip.
        Map<String, Object> map = KCJSON.fromJSON(KCJSON.toJSON(KCJSON.fromJSON("{\"fetchingState\":2,\"a\":{\"b\":\"c\"}}")));
        assertEquals(2, KCKeyPath.getInt(map, "fetchingState"));
        assertEquals("c", KCKeyPath.getString(map, "a.b"));
        assertEquals("[\"a\",\"b\"]", KCJSON.toJSON(Arrays.asList("a", "b")));
        assertNull(KCJSON.fromJSON(null));

        // Reaching the throw means the input was accepted, which fails the test.
        try {
            KCJSON.fromJSON("{\"a\":}");
            throw new AssertionError("malformed text accepted");
        } catch (MalformedJsonException expected) {
        }
        try {
            // Well-formed JSON that is an array rather than an object fails with
            // JsonSyntaxException, not the malformed-text exception.
            KCJSON.fromJSON("[1]");
            throw new AssertionError("array accepted as object");
        } catch (JsonSyntaxException expected) {
        }
    }

    @Test
    public void apiDates() {
        Date day = KCDate.asDate("2021-03-05");
        assertArrayEquals(new int[]{2021, 3, 5}, KCDate.getYearMonthDay(day));
        assertEquals("2021-03-05", KCDate.toString(day));

        assertEquals(1614945600000L, KCDate.asDate("2021-03-05T12:00:00Z").getTime());
        // This is the same instant as the line above, written with a one-hour offset, so the
        // milliseconds must match.
        assertEquals(1614945600000L, KCDate.asDate("2021-03-05T13:00:00+01:00").getTime());
        // Other formats give null, just as null input does.
        assertNull(KCDate.asDate("05/03/2021"));
        assertNull(KCDate.asDate(null));
    }
}
