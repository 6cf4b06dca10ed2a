/*
 * Checks how KCValidator turns loosely typed values into strings and numbers, answering null or 0
 * when the input does not fit.
 */
package com.evdarix.lib.mlkc.utilities.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The values the callers pass: member mids and product identifiers, receipts, purchase error
 * codes and messages, dates and numbers from serialized maps.
 */
public class KCValidatorTest {

    @Test
    public void nonEmptyStrings() {
        assertTrue(KCValidator.isNonEmptyString("member-mid"));
        assertFalse(KCValidator.isNonEmptyString(""));
        assertFalse(KCValidator.isNonEmptyString(null));
        assertEquals("receipt", KCValidator.asNonEmptyString("receipt"));
        assertNull(KCValidator.asNonEmptyString(""));
        // asString keeps an empty string, while a Double gives null rather than text.
        assertEquals("", KCValidator.asString(""));
        assertNull(KCValidator.asString(3.0));
    }

    @Test
    public void numbersFromDecodedJson() {
        assertEquals(7, KCValidator.asInt(7.0));
        assertEquals(7, KCValidator.asInt("7"));
        // Unparseable text and null both give 0.
        assertEquals(0, KCValidator.asInt("seven"));
        assertEquals(0, KCValidator.asInt(null));
        // epoch milliseconds keep every digit, as Double or as String
        assertEquals(1614902400123L, KCValidator.asLong(1.614902400123E12));
        assertEquals(1614902400123L, KCValidator.asLong("1614902400123"));
        // A boolean gives 0.
        assertEquals(0L, KCValidator.asLong(true));
    }
}
