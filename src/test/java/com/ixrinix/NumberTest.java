/*
 * Tests Number.parse and Number.format with worked cases. parse removes separators and turns US
 * and UK numbers into E.164. For example, 020 7123 4567 becomes +442071234567 and (202) 555-0100
 * becomes +12025550100. A 0044 prefix, short numbers, eleven digits that start with 2, and text
 * are kept apart from trimming. format reverses this for +1 and +44 numbers, spacing UK numbers by
 * their area code, and returns anything else unchanged, including the empty string.
 */
package com.ixrinix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NumberTest {
    @Test
    public void parseNormalisesUsAndUkNumbersToE164() {
        assertEquals("+12025550100", Number.parse("(202) 555-0100"));
        assertEquals("+12025550100", Number.parse("1 202 555 0100"));
        assertEquals("+442071234567", Number.parse("020 7123 4567"));
        assertEquals("+442071234567", Number.parse("+44 20 7123 4567"));
        assertEquals("00442071234567", Number.parse("0044 20 7123 4567"));
        assertEquals("0123", Number.parse("0123"));
        assertEquals("21234567890", Number.parse("21234567890"));
        assertEquals("12345", Number.parse("12-345"));
        assertEquals("ext", Number.parse(" ext "));
    }

    @Test
    public void formatShowsUsAndUkNumbersForDialling() {
        assertEquals("1 (202) 555-0100", Number.format("+12025550100"));
        assertEquals("020 7123 4567", Number.format("+442071234567"));
        assertEquals("0113 496 0000", Number.format("+441134960000"));
        assertEquals("01632 960000", Number.format("+441632960000"));
        assertEquals("07700 900123", Number.format("+447700900123"));
        assertEquals("0300 123 4567", Number.format("+443001234567"));
        assertEquals("041234 56789", Number.format("+444123456789"));
        assertEquals("2025550100", Number.format("2025550100"));
        assertEquals("", Number.format(""));
    }
}
