/*
 * Static helpers that turn date strings, Calendars and epoch milliseconds into text using
 * caller-supplied SimpleDateFormat patterns. Each call builds fresh formatters, which use the
 * device's default locale and time zone. String inputs are parsed with one pattern and written
 * with another; a parse failure prints its stack trace and yields null. getFormatedDateWithDays
 * swaps the output for caller-supplied labels when the date is today or yesterday.
 */
package tv.quavonia.app.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateFormater {

    /**
     * Formats the current moment with the given pattern; a null pattern returns null instead of
     * throwing.
     */
    public static String getFormatedDateNow(String format) {
        if (format != null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(format);
            return dateFormat.format(GregorianCalendar.getInstance().getTime());
        }
        return null;

    }

    /**
     * Reformats a date string from inFormat to outFormat. A null date returns null, and so does
     * text inFormat can't parse, after its stack trace is printed.
     */
    public static String getFormatedDate(String date, String inFormat, String outFormat) {
        if (date != null) {
            SimpleDateFormat inDateFormat = new SimpleDateFormat(inFormat);
            SimpleDateFormat outDateFormat = new SimpleDateFormat(outFormat);
            String format = null;
            try {
                Date parsedDate = inDateFormat.parse(date);
                format = outDateFormat.format(parsedDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return format;
        }
        return null;
    }

    /**
     * get formated date with for example - yesterday, today
     *
     * @param date
     * @param inFormat   date pattern
     * @param outFormat  date pattern
     * @param todayLabel label for today
     * @return
     */
    public static String getFormatedDateWithDays(String date, String inFormat, String outFormat, String todayLabel, String yesterdayLabel) {
        SimpleDateFormat inDateFormat = new SimpleDateFormat(inFormat);
        SimpleDateFormat outDateFormat = new SimpleDateFormat(outFormat);

        String format = null;

        try {
            // Unlike getFormatedDate there is no null guard here, so date must not be null; a
            // parse failure leaves format null.
            Date parsedDate = inDateFormat.parse(date);
            Calendar dateCalendar = Calendar.getInstance();
            dateCalendar.setTime(parsedDate);
            // A day is its day-of-year in its year; yesterday is the day whose next day is today.
            int dateDayOfYear = dateCalendar.get(Calendar.DAY_OF_YEAR);
            Calendar todayCalendar = Calendar.getInstance();
            int todayDayOfYear = todayCalendar.get(Calendar.DAY_OF_YEAR);
            // Comparing the day after the parsed date with today, rather than subtracting
            // day-of-year numbers, also catches yesterday across a year boundary: for the last day
            // of a year, next lands on day 1 of the following year, matching today's day 1 and
            // year.
            Calendar next = (Calendar) dateCalendar.clone();
            next.add(Calendar.DATE, 1);

            // Today needs both day-of-year and year to match, so the same calendar day in another
            // year falls through to the formatted text.
            if (dateDayOfYear == todayDayOfYear && dateCalendar.get(Calendar.YEAR) == todayCalendar.get(Calendar.YEAR)) {
                format = todayLabel;
            } else if (next.get(Calendar.DAY_OF_YEAR) == todayDayOfYear && next.get(Calendar.YEAR) == todayCalendar.get(Calendar.YEAR)) {
                format = yesterdayLabel;
            } else {
                // Every other date, including future ones, is written with outFormat.
                format = outDateFormat.format(parsedDate);
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }


        return format;
    }

    /**
     * get formated date
     *
     * @param date
     * @param outFormat
     * @return
     */
    public static String getFormatedDate(Calendar date, String outFormat) {
        // Formats the Calendar's instant with outFormat; the Calendar's own time zone is ignored
        // in favour of the formatter's default one.
        SimpleDateFormat outDateFormat = new SimpleDateFormat(outFormat);

        return outDateFormat.format(date.getTime());
    }

    /**
     * get formated date
     *
     * @param date
     * @param outFormat
     * @return
     */
    public static String getFormatedDate(Long date, String outFormat) {
        // The Long is unboxed, so it must not be null; it is read as milliseconds since the epoch.
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTimeInMillis(date);
        SimpleDateFormat outDateFormat = new SimpleDateFormat(outFormat);

        return outDateFormat.format(calendar.getTime());
    }
}
