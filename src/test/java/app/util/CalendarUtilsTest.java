package app.util;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

public class CalendarUtilsTest {
    @Test
    public void truncatesToTheStartOfTheMinute() {
        Calendar c = new GregorianCalendar(2024, Calendar.MARCH, 5, 12, 34, 56);
        c.set(Calendar.MILLISECOND, 789);
        Calendar expected = new GregorianCalendar(2024, Calendar.MARCH, 5, 12, 34, 0);
        assertEquals(expected.getTime(), CalendarUtils.truncate(c.getTime()));
    }
}
