/*
 * Exercises Time: parsing "3:05 pm", the 12-hour constructors, adding hours without leaving the
 * day, milliseconds since midnight and HH:mm:ss formatting.
 */
package com.zoho.commons.db.rdbms.datatype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Test;

public class TimeTest {

    @Test
    public void parsesFormatsAndKeepsWithinTheDay() {
        Time t = Time.from("3:05 pm");
        assertEquals(Integer.valueOf(15), t.getHour());
        assertEquals(Integer.valueOf(5), t.getMinute());
        assertEquals(Time.fromPM(3, 5, 0), t);
        // 12 AM is midnight, hour 0.
        assertEquals(Time.from(0, 0, 0), Time.fromAM(12, 0, 0));
        assertEquals(Time.from(23, 30, 0), Time.from(21, 30, 0).addHours(2));
        try {
            // 23:30 plus one hour passes midnight, so addHours must throw rather than wrap around.
            Time.from(23, 30, 0).addHours(1);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // 15*3600 + 5*60 = 54300 seconds, which is 54,300,000 ms.
        assertEquals(Long.valueOf((15 * 3600 + 5 * 60) * 1000L), t.getMillis());
        assertEquals("15:05:00", t.toString());
        // Four colon-separated parts are rejected.
        assertFalse(Time.isValidTime("3:05:07:09"));
    }
}
