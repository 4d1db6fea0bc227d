/*
 * Converts a date, an optional time of day and an optional zone name, each produced by an action,
 * into epoch milliseconds. execute evaluates the three actions and requires a date. It then passes
 * the strings to parseToEpoch, whose result becomes the scope result.
 */
package com.norteren.app;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public class Time extends AppObject implements Action {
  private LazyField<Action> date;
  private LazyField<Action> time;
  private LazyField<Action> zone;

  @Override
  public Object execute(Scope scope) {
    String date = evalToString(this.date, null, scope);
    if (date == null) throw new CommonNode.AppError("The date field evaluated to null");
    // An absent time or zone action passes null, which parseToEpoch treats as midnight or the
    // default zone.
    String time = this.time != null ? evalToString(this.time, null, scope) : null;
    String zone = this.zone != null ? evalToString(this.zone, null, scope) : null;
    long result = parseToEpoch(date, time, zone);
    scope.putResult(result);
    if (debug()) debug("date=" + date + ", time=" + time
        + ", zone=" + zone
        + ", result=" + result);
    return scope.result();
  }

  public static long parseToEpoch(String date,
                                  String time,
                                  String zone) {
    LocalDate d;
    try {
      // The yyyy-MM-dd pattern is tried first, and on any failure the date is parsed as MMM d,
      // yyyy. A failure in that second parse propagates, and both patterns use the default locale
      // for month names.
      DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.getDefault());
      d = LocalDate.parse(date, fmt);
    } catch (Exception ex) {
      DateTimeFormatter fmt = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.getDefault());
      d = LocalDate.parse(date, fmt);
    }

    // A null or empty time means midnight.
    if (time == null || time.isEmpty())
      time = "00:00";
    // If time is like "12:00AM", then we need to add a whitespace,
    // so that it becomes "12:00 AM"
    time = time.replaceAll("(?i)(\\d+):(\\d+)([APM]+)", "$1:$2 $3");
    // If time is just "12 AM" or "12AM", then we need also to add ":00"
    time = time.replaceAll("(?i)^(\\d+) ?([APM]+)", "$1:00 $2");
    DateTimeFormatter formatter;
    // After the rewrites, 9pm becomes 9:00 pm and then matches h:mm a, while 14:05 has no letters
    // and uses H:mm.
    if (time.matches(".*(?i)[APM].*"))
      // We know for sure, we have "AM/PM" in the end
      formatter = DateTimeFormatter.ofPattern("h:mm a", Locale.getDefault());
    else
      // no "AM/PM"
      formatter = DateTimeFormatter.ofPattern("H:mm", Locale.getDefault());
    // Uppercasing turns am or pm into AM or PM before parsing, so 9:00 pm parses as 21:00.
    LocalTime t = LocalTime.parse(time.toUpperCase(), formatter);
    ZoneId z;
    // An empty or absent zone uses the system default. Otherwise ZoneId.of accepts a region id or
    // an offset and throws on an unknown one.
    if (zone == null || zone.isEmpty()) z = ZoneId.systemDefault();
    else z = ZoneId.of(zone);

    ZonedDateTime dateTime = ZonedDateTime.of(LocalDateTime.of(d, t), z);
    return dateTime.toInstant().toEpochMilli();
  }
}
