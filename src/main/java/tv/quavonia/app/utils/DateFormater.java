package tv.quavonia.app.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateFormater {

    /**
     * Returns null for a null pattern; otherwise formats the current time in the default time
     * zone.
     */
    public static String getFormatedDateNow(String format) {
        if (format != null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(format);
            return dateFormat.format(GregorianCalendar.getInstance().getTime());
        }
        return null;

    }

    /**
     * Returns null when date is null or cannot be parsed with inFormat.
     */
    public static String getFormatedDate(String date, String inFormat, String outFormat) {
        if (date != null) {
            SimpleDateFormat toDateFormat = new SimpleDateFormat(inFormat);
            SimpleDateFormat formatDateComments = new SimpleDateFormat(outFormat);
            String format = null;
            try {
                Date date1 = toDateFormat.parse(date);
                format = formatDateComments.format(date1);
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
        // Parse failure returns null.
        SimpleDateFormat toDateFormat = new SimpleDateFormat(inFormat);
        SimpleDateFormat formatDateComments = new SimpleDateFormat(outFormat);

        String format = null;

        try {
            Date date1 = toDateFormat.parse(date);
            Calendar cal1 = Calendar.getInstance();
            cal1.setTime(date1);
            // A day is its day-of-year in its year; yesterday is the day whose next day is today.
            int day1 = cal1.get(Calendar.DAY_OF_YEAR);
            Calendar cal2 = Calendar.getInstance();
            int day2 = cal2.get(Calendar.DAY_OF_YEAR);
            Calendar next = (Calendar) cal1.clone();
            next.add(Calendar.DATE, 1);

            if (day1 == day2 && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)) {
                format = todayLabel;
            } else if (next.get(Calendar.DAY_OF_YEAR) == day2 && next.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)) {
                format = yesterdayLabel;
            } else {
                format = formatDateComments.format(date1);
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
        SimpleDateFormat formatDateComments = new SimpleDateFormat(outFormat);
        String format = formatDateComments.format(date.getTime());

        return format;
    }

    /**
     * get formated date
     *
     * @param date
     * @param outFormat
     * @return
     */
    public static String getFormatedDate(Long date, String outFormat) {
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTimeInMillis(date);
        SimpleDateFormat formatDateComments = new SimpleDateFormat(outFormat);
        String format = formatDateComments.format(calendar.getTime());

        return format;
    }
}
