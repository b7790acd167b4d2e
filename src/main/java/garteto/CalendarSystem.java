/*
 * Declares a stateless calendar contract on Joda-Time types, with no concrete methods. Subclasses
 * supply a DateTimeField for each unit of a date or time and a DurationField for each unit length.
 * They also supply conversions from field values to millisecond instants, plus zone-related
 * variants.
 */
package garteto;

import org.joda.time.DateTimeField;
import org.joda.time.DateTimeZone;
import org.joda.time.DurationField;
import org.joda.time.ReadablePartial;

public abstract class CalendarSystem {
    public abstract DateTimeField monthOfYear();

    public abstract DurationField months();

    public abstract DateTimeField secondOfDay();

    public abstract DateTimeField secondOfMinute();

    public abstract DurationField seconds();

    public abstract long set(ReadablePartial partial, long instant);

    public abstract void validate(ReadablePartial partial, int[] values);

    public abstract DateTimeField weekOfWeekyear();

    public abstract DurationField weeks();

    public abstract DateTimeField weekyear();

    public abstract DateTimeField weekyearOfCentury();

    public abstract DurationField weekyears();

    public abstract CalendarSystem withUTC();

    public abstract CalendarSystem withZone(DateTimeZone zone);

    public abstract DateTimeField year();

    public abstract DateTimeField yearOfCentury();

    public abstract DateTimeField yearOfEra();

    public abstract DurationField years();

    public abstract DurationField centuries();

    public abstract DateTimeField centuryOfEra();

    public abstract DateTimeField clockhourOfDay();

    public abstract DateTimeField clockhourOfHalfday();

    public abstract DateTimeField dayOfMonth();

    public abstract DateTimeField dayOfWeek();

    public abstract DateTimeField dayOfYear();

    public abstract DurationField days();

    public abstract DateTimeField era();

    public abstract DurationField eras();

    /**
     * get and set pair a ReadablePartial with an instant: get yields an int array, set yields a
     * long instant, and validate takes such an int array alongside a partial.
     */
    public abstract int[] get(ReadablePartial partial, long instant);

    /**
     * Takes the time of day as one millisecond count, while getDateTimeMillis takes hour, minute,
     * second and millisecond as separate arguments.
     */
    public abstract long getDateMillis(int year, int monthOfYear, int dayOfMonth, int millisOfDay);

    public abstract long getDateTimeMillis(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minuteOfHour, int secondOfMinute, int millisOfSecond);

    /**
     * Starts from an existing instant instead of a year, month and day, and takes the time as
     * separate parts.
     */
    public abstract long getMillisAtTimeOfDay(long instant, int hourOfDay, int minuteOfHour, int secondOfMinute, int millisOfSecond);

    public abstract DateTimeZone getZone();

    public abstract DateTimeField halfdayOfDay();

    public abstract DurationField halfdays();

    public abstract DateTimeField hourOfDay();

    public abstract DateTimeField hourOfHalfday();

    public abstract DurationField hours();

    /**
     * Redeclaring toString as abstract forces every concrete subclass to write its own instead of
     * inheriting the one from Object.
     */
    @Override
    public abstract String toString();

    public abstract DurationField millis();

    public abstract DateTimeField millisOfDay();

    public abstract DateTimeField millisOfSecond();

    public abstract DateTimeField minuteOfDay();

    public abstract DateTimeField minuteOfHour();

    public abstract DurationField minutes();
}
