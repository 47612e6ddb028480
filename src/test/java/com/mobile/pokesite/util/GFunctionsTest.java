/*
 * Checks how GFunctions reads backend time strings into epoch milliseconds and into
 * minute-precision text for a given zone, and that bad input gives 0 or an empty string.
 */
package com.mobile.pokesite.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.TimeZone;

public class GFunctionsTest {

    @Test
    public void backendTimesGiveAgesAndZonedViews() {
        long time = GFunctions.getTimeStamp("2026-01-01 00:00:00");
        assertEquals(1767225600000L, time);
        // Twenty-one and nineteen minutes later fall either side of 1200000 ms, which is twenty
        // minutes.
        assertTrue(GFunctions.getDbTimeStamp("2026-01-01 00:21:00") - time > 1200000);
        assertTrue(GFunctions.getDbTimeStamp("2026-01-01 00:19:00") - time < 1200000);

        // Etc/GMT-9 is nine hours east, so midnight shows as 09:00.
        assertEquals("2026-01-01 09:00", GFunctions.convertDatetoViewType("2026-01-01 00:00:00", "Etc/GMT-9"));
        TimeZone device = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+5"));
            // A null zone falls back to the default zone, here five hours west.
            assertEquals("2025-12-31 19:00", GFunctions.convertDatetoViewType("2026-01-01 00:00:00", null));
        } finally {
            TimeZone.setDefault(device);
        }

        assertEquals(0, GFunctions.getTimeStamp("yesterday"));
        assertEquals(0, GFunctions.getDbTimeStamp(null));
        assertEquals("", GFunctions.convertDatetoViewType("yesterday", "Etc/GMT-9"));
    }
}
