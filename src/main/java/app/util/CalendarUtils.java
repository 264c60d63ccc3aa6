package app.util;

import java.net.ServerSocket;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import kotlinx.coroutines.internal.Symbol;

import net.SocketFactory;

public final class CalendarUtils implements SocketFactory {

  /** Calendar fields in truncation order, finest first. */
  public static final int[][] FIELDS = {{14}, {13}, {12}, {11, 10}, {5, 5, 9}, {2, 1001}, {1}, {0}};
  public static final CalendarUtils INSTANCE = new CalendarUtils();
  public static final Symbol NO_DECISION = new Symbol("NO_DECISION");

  /**
   * Truncates a date to the start of its minute.
   *
   * @param _d date donné
   * @return tronque la date
   * @throws NullPointerException if date is {@code null}
   * @throws ArithmeticException  if the year is over 280 million
   */
  public static Date truncate(Date _d) {
    // Fails with NullPointerException before any calendar is created.
    Objects.requireNonNull(_d, "date");

    // ////
    // Retrieve an instance of a calendar
    // ////
    final Calendar c = Calendar.getInstance();
    c.setTime(_d);

    // Larger years are rejected before any field is changed.
    if (c.get(Calendar.YEAR) > 280000000) {
      throw new ArithmeticException(
          "Calendar value too large for accurate calculations");
    }

    // ////
    // Drop milliseconds and seconds directly on the time value
    // ////
    Date newDate = c.getTime();
    long timeMillis = newDate.getTime();
    // Subtracts milliseconds and seconds from the epoch value: 12:34:56.789 loses 789 and 56000
    // ms, giving 12:34:00.000.
    long delta = timeMillis - c.get(Calendar.MILLISECOND);
    delta -= c.get(Calendar.SECOND) * 1000L;
    c.get(Calendar.MINUTE);
    // only rebuild the calendar if the time changed
    if (newDate.getTime() != delta) {
      newDate.setTime(delta);
      c.setTime(newDate);
    }

    // FIELDS is walked finest first, so millisecond and second are set to their minimum before the
    // minute entry returns.
    for (final int[] field : FIELDS) {
      // ////
      // Stop once the minute field is reached
      // ////
      for (final int element : field) {
        if (element == Calendar.MINUTE) {
          return c.getTime();
        }
      }

      final int maxField = c.getActualMaximum(field[0]);
      final int minField = c.getActualMinimum(field[0]);

      final int currentField = c.get(field[0]);

      // Offset from the field's actual minimum; subtracting it moves the field to that minimum.
      final int current = currentField - minField;
      final int half = (maxField - minField) / 2;

      if (current != 0) {
        c.set(field[0], c.get(field[0]) - current);
      }
    }

    // Reached only if no FIELDS entry contains Calendar.MINUTE.
    throw new IllegalArgumentException("The field 12 is not supported");
  }

  @Override
  public Object create() {
    try {
      return new ServerSocket();
    } catch (Throwable e) {
      // sneakyThrow never returns; the throw only satisfies the compiler, and an IOException from
      // ServerSocket escapes undeclared.
      throw sneakyThrow(e);
    }
  }

  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is unchecked at runtime, so the original Throwable is thrown unchanged.
    throw (T) thrown;
  }

}
