/*
 * Pins TimeFormatter's format: negative input gives 0:00, partial seconds are dropped (65,999 ms
 * gives 1:05), and hours appear from 3,600,000 ms.
 */
package com.miritix.kennyg;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {

    @Test
    public void showsMinutesUntilAnHourThenHours() {
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("1:05", TimeFormatter.format(65_999));
        assertEquals("59:59", TimeFormatter.format(3_599_999));
        assertEquals("1:00:00", TimeFormatter.format(3_600_000));
        assertEquals("10:02:03", TimeFormatter.format(36_123_000));
    }
}
