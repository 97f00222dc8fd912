/*
 * Checks OrderLimit with limit 7 and the first flag true. The deadline for a Wednesday falls on
 * the Sunday before that date's week, at the time of day taken from the second argument; its date
 * part does not carry over.
 */
package galrirex.comm;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;

import org.junit.Test;

/**
 * Uzaverka objednavek, jak ji pocita UserControllerImpl pres OrderLimit.
 */
public class OrderLimitTest {

    @Test
    public void absoluteSevenIsSundayOfPreviousWeek() throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        OrderLimit limit = new OrderLimit(7, f.parse("2000-01-01 10:30"), true, false);
        // objednavka na stredu 16.12.2026: predchozi tyden je 7.-13.12.
        assertEquals("2026-12-13 10:30", f.format(limit.getLastTimeOrder(f.parse("2026-12-16 00:00"))));
    }
}
