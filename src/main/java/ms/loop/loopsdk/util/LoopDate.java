package ms.loop.loopsdk.util;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import ms.loop.loopsdk.logging.Logger;

/**
 * Class providing useful methods for converting and calculating date/time values.
 */
public class LoopDate {

    /** Tag for logging purposes. */
    private static final String TAG =
            Date.class.getSimpleName();

    /** Template used when formatting dates as ISO 8601 strings. */
    private static final String ISO_8601_FORMAT_TEMPLATE = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /**
     * Pattern for ISO date strings that use the format "yyyy-MM-dd'T'HH:mm:ss.SSSZ". Contains
     * 3 ms values.
     * <p>Example: "2014-09-17T10:12:53.123+0100"</p>
     */
    private static final String ISO_8601_PATTERN_1 = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /**
     * Pattern for ISO date strings that use the format "yyyy-MM-dd'T'HH:mm:ssZ". Contains no ms
     * values.
     * <p>Example: "2014-09-17T10:12:53+0100"</p>
     */
    private static final String ISO_8601_PATTERN_2 = "yyyy-MM-dd'T'HH:mm:ssZ";

    /**
     * Pattern for ISO date strings that use the format "yyyy-MM-dd'T'HH:mm:ss.SZ". Contains
     * 1 ms value.
     * <p>Example: "2014-09-17T10:12:53.1+0100"</p>
     */
    private static final String ISO_8601_PATTERN_3 = "yyyy-MM-dd'T'HH:mm:ss.SZ";

    /**
     * Pattern for ISO date strings that use the format "yyyy-MM-dd'T'HH:mm:ss.SSZ". Contains
     * 2 ms values.
     * <p>Example: "2014-09-17T10:12:53.12+0100"</p>
     */
    private static final String ISO_8601_PATTERN_4 = "yyyy-MM-dd'T'HH:mm:ss.SSZ";

    /**
     * Pattern for ISO date strings that use the format "yyyy-MM-dd'T'HH:mm:ss.SSSSZ". Contains
     * 4 ms values.
     * <p>Example: "2014-09-17T10:12:53.1234+0100"</p>
     */
    private static final String ISO_8601_PATTERN_5 = "yyyy-MM-dd'T'HH:mm:ss.SSSSZ";

    /**
     * Pattern for ISO date strings that use the format "yyyy-MM-dd'T'HH:mm:ss.SSSSSZ". Contains
     * 5 ms values.
     * <p>Example: "2014-09-17T10:12:53.12345+0100"</p>
     */
    private static final String ISO_8601_PATTERN_6 = "yyyy-MM-dd'T'HH:mm:ss.SSSSSZ";

    /**
     * Pattern for ISO date strings that use the format "yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ". Contains
     * 6 ms values.
     * <p>Example: "2014-09-17T10:12:53.123456+0100"</p>
     */
    private static final String ISO_8601_PATTERN_7 = "yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ";

    /**
     * Pattern for ISO date strings that use the format "yyyy-MM-dd'T'HH:mm:ss.SSSSSSSZ". Contains
     * 7 ms values.
     * <p>Example: "2014-09-17T10:12:53.1234567+0100"</p>
     */
    private static final String ISO_8601_PATTERN_8 = "yyyy-MM-dd'T'HH:mm:ss.SSSSSSSZ";

    /**
     * Pattern for ISO date strings that use the format "yyyy-MM-dd'T'HH:mm:ss.SSSSSSSSSZ". Contains
     * 9 ms values.
     * <p>Example: "2014-09-17T10:12:53.123456789+0100"</p>
     */
    private static final String ISO_8601_PATTERN_9 = "yyyy-MM-dd'T'HH:mm:ss.SSSSSSSSSZ";

    /**
     * Divider between time zone hours and minutes (ISO 8601).
     */
    private static final char ZoneDivider = ':';

    /**
     * Pattern for some ISO date strings that use the format "MM/dd/yyyy HH:mm:ss".
     * <p>Example: "10/17/2014 10:12:53"</p>
     */
    private static final String ISO_8601_PATTERN_10 = "MM/dd/yyyy HH:mm:ss";

    /** List of possible date/time formats to try, in order, when parsing dates. */
    private static final String[] ISO_8601_PATTERNS = {ISO_8601_PATTERN_1, ISO_8601_PATTERN_2, ISO_8601_PATTERN_3,
                                                       ISO_8601_PATTERN_4, ISO_8601_PATTERN_5, ISO_8601_PATTERN_6,
                                                       ISO_8601_PATTERN_7, ISO_8601_PATTERN_8, ISO_8601_PATTERN_9,
                                                       ISO_8601_PATTERN_10};

    /** Template for a pretty formatted date/time value. */
    private static final String PRETTY_FORMAT_TEMPLATE = "LLL d  HH:mm:ss";

    /**
     * Locale.ROOT keeps the day and month names the same whatever the device language is.
     */
    private static final String HTTP_DATE_FORMAT_TEMPLATE = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";

    /**
     * Get the time in GMT
     *
     * @return The GMT time, as a long.
     */
    public static long getGMTTime() {
        // The zone has no effect on the value. getTimeInMillis() always counts milliseconds since
        // the epoch in UTC, so this equals getLocalTime() taken at the same moment.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        return cal.getTimeInMillis();
    }

    /**
     * Returns the current local time.
     * @return the current time as a long representation.
     */
    public static long getLocalTime() {
        // This is the same epoch-millisecond value as getGMTTime(), since a Date carries no time
        // zone.
        Date dt = new Date();
        return dt.getTime();
    }

    public static String getHttpDateString() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(HTTP_DATE_FORMAT_TEMPLATE, Locale.ROOT);
        simpleDateFormat.setLenient(false);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String dateString = simpleDateFormat.format(getGMTTime());
        return dateString;
    }

    /**
     * Get a LONG value via an ISO date String
     * @param isoDateString The ISO date String that should be converted.
     * @return A LONG representation of the given ISO date String, 0 if not parsable.
     */
    public static long parseLongFrom8601(String isoDateString) {

        // A string that fails every pattern returns 0, which is also the value of the epoch
        // itself, so callers cannot tell the two apart.
        Date tempDate = parseDateFrom8601(isoDateString);

        if (tempDate != null) {
            return tempDate.getTime();
        }

        return 0;
    }

    /**
     * Get a Date object via an ISO date String.
     * @param isoDateString The ISO date String that should be converted.
     * @return A Date representation of the given ISO date String, null if not parsable.
     */
    public static Date parseDateFrom8601(String isoDateString) {

        //Replace a "Z" zone designator with an explicit "+00:00" offset
        isoDateString = isoDateString.replace("Z", "+00:00");

        // The 'Z' patterns read an RFC 822 offset, so a trailing "+hh:mm" becomes "+hhmm".
        isoDateString = isoDateString.replaceAll("([+-]\\d{2}):(\\d{2})$", "$1$2");

        // The S patterns read the fraction as a count of milliseconds, whatever its length, so it
        // is padded or cut to three digits: ".1" becomes ".100" and ".123456" becomes ".123".
        isoDateString = isoDateString.replaceAll("\\.(\\d+)", ".$1" + "00").replaceAll("\\.(\\d{3})\\d*", ".$1");

        // isoDateString must not be null, because the replace above throws first. Every 'Z' is
        // replaced, not only a trailing one. Only a string with no ':' anywhere is patched here.
        if (!isoDateString.contains(":")) {
            isoDateString = fixIso8601String(isoDateString);
        }

        // Patterns are tried in array order and the first successful parse wins. parse(String) may
        // stop before the end of the text, so a pattern that matches only a leading part is
        // accepted and the rest is ignored. Parsing is lenient (the default), so out-of-range
        // fields roll over: month 13 becomes January of the next year.
        for (String pattern : ISO_8601_PATTERNS) {
            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.ROOT);
                return simpleDateFormat.parse(isoDateString);
            } catch (ParseException pe) {
                // Each rejected pattern logs at ERROR, so a value that fails all ten produces
                // ten log lines.
                Logger.log(TAG, Logger.ERROR, pe.toString());
            }
        }

        // This is reached only when all ten patterns fail, and parseLongFrom8601 turns it into 0.
        return null;
    }

    /**
     * Adds a zone ':' separator to a String to make the date parsable.
     * @param date The date that should get fixed, i.e.
     *             2014-06-06T15:48:52.088+0200
     * @return The updated date String with the corresponding zone ':' separator.
     */
    private static String fixIso8601String(String date) {

        // date must not be null, because the StringBuilder constructor throws on null. A non-empty
        // date needs at least two characters, or insert at length() - 2 throws.
        StringBuilder sb = new StringBuilder(date);

        if (!TextUtils.isEmpty(date)) {
            // This puts ':' before the last two characters, which are the minutes of a "+hhmm"
            // offset, so "…52.088+0200" becomes "…52.088+02:00". The input is not checked, so any
            // string gets a ':' at that position.
            return sb.insert(date.length() - 2, ZoneDivider).toString();
        }

        return "";
    }

    /**
     * Get the ISO date String from a long value date.
     * @param time The time of the Date, as a long (aka Unix time/Epoch time).
     *             As returned by System.currentTimeMillis(), for example.
     * @return  The String representation of the given Date.
     */
    public static String getDateStringFromTime(long time) {
        // Format date
        SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat(ISO_8601_FORMAT_TEMPLATE, Locale.ROOT);
        // SimpleDateFormat prints the offset as "+hhmm" in the device's default time zone.
        // fixIso8601String then adds the colon, so "+0100" becomes "+01:00".
        String dateString = simpleDateFormat.format(time);
        dateString = fixIso8601String(dateString);
        return dateString;
    }

    /**
     * Returns the current System date string.
     * @return A string representation of the current date.
     */
    public static String getCurrentDateString() {
        // Prepare formatter
        SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat(ISO_8601_FORMAT_TEMPLATE, Locale.ROOT);
        simpleDateFormat.setLenient(false);
        // Get current date
        Date currentDate = Calendar.getInstance().getTime();
        // Format date
        String dateString = simpleDateFormat.format(currentDate);
        // Fix ISO date string
        return fixIso8601String(dateString);
    }

    /**
     * Returns a Date represented as an ISO 8601 string.
     * @param date The selected Date
     * @return an ISO 8601 formatted date, as a string.
     */
    public static String dateToString(Date date) {
        // This stays null for a null date, so the caller gets null rather than an exception.
        String dateString = null;

        if (date != null) {
            SimpleDateFormat sdf = new SimpleDateFormat(ISO_8601_FORMAT_TEMPLATE, Locale.ROOT);
            sdf.setLenient(false);
            dateString = sdf.format(date);
            dateString = fixIso8601String(dateString);
        }

        return dateString;
    }

    public static String dateToString(Long date) {
        SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat(ISO_8601_FORMAT_TEMPLATE, Locale.ROOT);
        simpleDateFormat.setLenient(false);

        // The Long goes through Format.format(Object), which accepts any Number as epoch
        // milliseconds.
        String dateString = simpleDateFormat.format(date);
        dateString = fixIso8601String(dateString);
        return dateString;
    }

    /**
     * Format a date/time value into a pretty formatted date String representation.
     * <p>Example: "Oct 27  10:56:50"</p>
     * @param date The date to receive.
     * @return A pretty formatted date/time string.
     */
    public static String dateToPrettyDateString(long date) {
        // Prepare formatter
        SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat(PRETTY_FORMAT_TEMPLATE, Locale.ROOT);
        simpleDateFormat.setLenient(false);
        // Format date
        String dateString = simpleDateFormat.format(date);
        return dateString;
    }

    /**
     * Format a date/time value received as an ISO string into
     * a pretty formatted date String representation.
     * <p>Example: "Oct 27  10:56:50"</p>
     * @param dateIsoString The date to use as an ISO string.
     * @return The pretty formatted date String, or null if the date could not be parsed.
     */
    public static String dateStringToPrettyDateString(String dateIsoString) {
        String dateToPrettyString = null;

        // Prepare formatters
        SimpleDateFormat prettySdf = new SimpleDateFormat(PRETTY_FORMAT_TEMPLATE, Locale.ROOT);
        // Only this one layout is accepted, and strictly, unlike the ten-pattern lenient search in
        // parseDateFrom8601. A value without the ".SSS" part ends in null.
        SimpleDateFormat isoSdf = new SimpleDateFormat(ISO_8601_FORMAT_TEMPLATE, Locale.ROOT);

        // Disallow lenient parsing
        prettySdf.setLenient(false);
        isoSdf.setLenient(false);

        try {
            Date tempDate = isoSdf.parse(dateIsoString);
            dateToPrettyString = prettySdf.format(tempDate);
        } catch (ParseException pe) {
            // A parse failure is logged and null is returned, so the exception never reaches the
            // caller.
            Logger.log(TAG, Logger.ERROR, pe.toString());
        }

        return dateToPrettyString;
    }

    /**
     * Format the current date/time value into a pretty formatted date String representation.
     * <p>Example: "Oct 27  10:56:50"</p>
     * @return The pretty formatted current date String.
     */
    public static String getPrettyDateString() {
        // Prepare formatter
        SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat(PRETTY_FORMAT_TEMPLATE, Locale.ROOT);
        simpleDateFormat.setLenient(false);
        // Get current date
        Date currentDate = Calendar.getInstance().getTime();
        // Format date
        String dateString = simpleDateFormat.format(currentDate);
        return dateString;
    }

    /**
     * Return a double value as milliseconds of the timespan between two dates.
     *
     * @param nowDate   The first date
     * @param otherDate   The second date
     * @return          The milliseconds difference between the given dates
     */

    public static double getDifferenceMilliseconds(Date nowDate, Date otherDate) {

        // A null on either side returns 0, the same result as two equal dates.
        if (nowDate == null || otherDate == null) {
            return 0;
        }

        // The result is positive when otherDate is later: nowDate at 1000 ms and otherDate at 4000
        // ms give 3000.0. The subtraction is done in long and only then widened to double.
        double differenceInMilliSeconds = otherDate.getTime() - nowDate.getTime();

        return differenceInMilliSeconds;
    }

    /**
     * Return a double value as milliseconds of the timespan between two dates that
     * are given as ISO date strings.
     *
     * @param nowDate   The first date
     * @param otherDate  The second date
     * @param failDefault Default return value if parsing failed
     * @return          The milliseconds difference between the given dates
     */
    public static double getDifferenceMilliseconds(String nowDate, String otherDate, double failDefault) {

        // Null input returns 0, not failDefault. failDefault is used only when a non-null string
        // fails to parse.
        if (nowDate == null || otherDate == null) {
            return 0;
        }

        double result = failDefault;

        //Parse both ISO date strings
        Date nowDateAsDate = parseDateFrom8601(nowDate);
        Date otherDateAsDate = parseDateFrom8601(otherDate);

        if (nowDateAsDate != null && otherDateAsDate != null) {
            result = getDifferenceMilliseconds(nowDateAsDate, otherDateAsDate);
        }

        return result;
    }

    /**
     * Return a double value as milliseconds of the timespan between two dates, given
     * as a Date object and the other as an ISO date string.
     *
     * @param firstDate   The first date, a Date object
     * @param otherDate  The second date, a String
     * @param failDefault Default return value if parsing failed
     * @return          The milliseconds difference between the given dates
     */
    public static double getDifferenceMilliseconds(Date firstDate, String otherDate, double failDefault) {

        // This follows the same split: null gives 0, and an unparsable otherDate gives
        // failDefault.
        if (firstDate == null || otherDate == null) {
            return 0;
        }

        double result = failDefault;

        //Parse the ISO date string
        Date otherDateAsDate = parseDateFrom8601(otherDate);

        if (otherDateAsDate != null) {
            result = getDifferenceMilliseconds(firstDate, otherDateAsDate);
        }

        return result;
    }

    /**
     * Return a double value as milliseconds of the timespan between two dates that
     * are given as ISO date strings. Default return
     * value in case of failure is 0.
     *
     * @param nowDate   The first date
     * @param otherDate  The second date
     * @return          The milliseconds difference between the given dates
     */
    public static double getDifferenceMilliseconds(String nowDate, String otherDate) {

        if (nowDate == null || otherDate == null) {
            return 0;
        }

        return getDifferenceMilliseconds(nowDate, otherDate, 0);
    }

    /**
     * Return a double value as seconds of the timespan between two dates.
     *
     * @param nowDate   The first date
     * @param otherDate   The second date
     * @return          The seconds difference between the given dates
     */
    public static double getDifferenceSeconds(Date nowDate, Date otherDate) {

        if (nowDate == null || otherDate == null) {
            return 0;
        }

        double differenceInMilliSeconds = getDifferenceMilliseconds(nowDate, otherDate);
        // Dividing by 1000 as a double keeps the fraction, so a 1500 ms span gives 1.5 seconds.
        double differenceInSeconds = differenceInMilliSeconds / 1000;
        return differenceInSeconds;
    }

    /**
     * Return a double value as seconds of the timespan between two dates that
     * are given as ISO date strings.
     *
     * @param nowDate   The first date
     * @param otherDate  The second date
     * @param failDefault Default return value (in milliseconds) if parsing failed
     * @return          The seconds difference between the given dates
     */
    public static double getDifferenceSeconds(String nowDate, String otherDate, double failDefault) {

        if (nowDate == null || otherDate == null) {
            return 0;
        }

        // failDefault is in milliseconds and is divided along with the result, so a failDefault of
        // 5000 returns 5.0 seconds after a parse failure.
        double differenceInMilliSeconds = getDifferenceMilliseconds(nowDate, otherDate, failDefault);
        double differenceInSeconds = differenceInMilliSeconds / 1000;
        return differenceInSeconds;
    }

    /**
     * Return a double value as seconds of the timespan between two dates, given
     * as a Date object and the other as an ISO date string.
     *
     * @param firstDate   The first date
     * @param otherDate  The second date
     * @param failDefault Default return value (in milliseconds) if parsing failed
     * @return          The seconds difference between the given dates
     */
    public static double getDifferenceSeconds(Date firstDate, String otherDate, double failDefault) {

        if (firstDate == null || otherDate == null) {
            return 0;
        }

        double differenceInMilliSeconds = getDifferenceMilliseconds(firstDate, otherDate, failDefault);
        double differenceInSeconds = differenceInMilliSeconds / 1000;
        return differenceInSeconds;
    }

    /**
     * Return a double value as seconds of the timespan between two dates that
     * are given as ISO date strings. Default return
     * value in case of failure is 0.
     *
     * @param nowDate   The first date
     * @param otherDate  The second date
     * @return          The seconds difference between the given dates
     */
    public static double getDifferenceSeconds(String nowDate, String otherDate) {

        if (nowDate == null || otherDate == null) {
            return 0;
        }

        return getDifferenceSeconds(nowDate, otherDate, 0);
    }

    /**
     * Return a double value as minutes of the timespan between two dates.
     *
     * @param nowDate   The first date
     * @param otherDate   The second date
     * @return          The minutes difference between the given dates
     */
    public static double getDifferenceMinutes(Date nowDate, Date otherDate) {

        if (nowDate == null || otherDate == null) {
            return 0;
        }

        double differenceInMilliSeconds = getDifferenceMilliseconds(nowDate, otherDate);
        // There are 60000 ms per minute, so 90000 ms gives 1.5 minutes.
        double differenceInMinutes = differenceInMilliSeconds / 60000;
        return differenceInMinutes;
    }

    /**
     * Return a double value as minutes of the timespan between two dates that
     * are given as ISO date strings.
     *
     * @param nowDate   The first date
     * @param otherDate  The second date
     * @param failDefault Default return value (in milliseconds) if parsing failed
     * @return          The minutes difference between the given dates
     */
    public static double getDifferenceMinutes(String nowDate, String otherDate, double failDefault) {

        if (nowDate == null || otherDate == null) {
            return 0;
        }

        // As with seconds, failDefault is scaled: a failDefault of 60000 returns 1.0 after a parse
        // failure.
        double differenceInMilliSeconds = getDifferenceMilliseconds(nowDate, otherDate, failDefault);
        double differenceInMinutes = differenceInMilliSeconds / 60000;
        return differenceInMinutes;
    }

    /**
     * Return a double value as minutes of the timespan between two dates, given
     * as a Date object and the other as an ISO date string.
     *
     * @param firstDate   The first date
     * @param otherDate  The second date
     * @param failDefault Default return value (in milliseconds) if parsing failed
     * @return          The minutes difference between the given dates
     */
    public static double getDifferenceMinutes(Date firstDate, String otherDate, double failDefault) {

        if (firstDate == null || otherDate == null) {
            return 0;
        }

        double differenceInMilliSeconds = getDifferenceMilliseconds(firstDate, otherDate, failDefault);
        double differenceInMinutes = differenceInMilliSeconds / 60000;
        return differenceInMinutes;
    }

    /**
     * Return a double value as minutes of the timespan between two dates that
     * are given as ISO date strings. Default return
     * value in case of failure is 0.
     *
     * @param nowDate   The first date
     * @param otherDate  The second date
     * @return          The minutes difference between the given dates
     */
    public static double getDifferenceMinutes(String nowDate, String otherDate) {

        if (nowDate == null || otherDate == null) {
            return 0;
        }

        return getDifferenceMinutes(nowDate, otherDate, 0);
    }

    /**
     * Subtract the given amount of days from the given date, returns the resulting date.
     * @param date The date to use for the calculation
     * @param days The number of days to subtract
     * @return The resulting date
     */
    public static Date minusDays(Date date, int days)
    {
        // This works in the device's default time zone. Adding to DAY_OF_MONTH carries across
        // month and year boundaries and keeps the wall-clock time, so a step can span 23 or 25
        // hours across a daylight-saving change. A negative days value moves forward.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_MONTH, -days);
        date = cal.getTime();
        return date;
    }

    /**
     * Set the given time for the given date, returns the resulting date.
     * @param date The date to use for setting the time
     * @param hourOfDay The desired hour of day
     * @param minuteOfHour The desired minute of hour
     * @param secondOfMinute The desired second of minute
     * @param millisOfSecond The desired millis of second
     * @return The resulting date
     */
    public static Date withTime(Date date, int hourOfDay, int minuteOfHour, int secondOfMinute,
                                int millisOfSecond)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Calendar is lenient by default, so out-of-range values roll over instead of failing:
        // hourOfDay 25 gives 01:00 on the next day. Fields are set in the device's default time
        // zone.
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        cal.set(Calendar.MINUTE, minuteOfHour);
        cal.set(Calendar.SECOND, secondOfMinute);
        cal.set(Calendar.MILLISECOND, millisOfSecond);
        date = cal.getTime();
        return date;
    }

    /**
     * Get the day of week of the given date as defined by Calendar, starting at Sunday = 1.
     * @param date The date to take the day of week from
     * @return day of week as defined by Calendar.DAY_OF_WEEK.
     */
    public static int getDayOfWeek(Date date) {

        // The weekday is taken in the device's default time zone, so the same instant can give
        // different days on devices in different zones.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        return cal.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Get String of given date in ISO format.
     * @param date The date to format
     * @return ISO date format
     */
    public static String getISOString(Date date) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ROOT);
        df.setLenient(false);
        String nowAsISO = df.format(date);
        // This assumes the text is exactly 28 characters: 23 for the date and time with a
        // four-digit year, plus 5 for "+hhmm". Index 26 splits "+0100" into "+01" and "00", giving
        // "+01:00", the same result fixIso8601String gives.
        nowAsISO = nowAsISO.substring(0, 26) + ':' + nowAsISO.substring(26, 28);
        return nowAsISO;
    }
}
