/*
 * Finishes the given activity once the current time passes a fixed cutoff in the current year,
 * logging both moments in UTC. The cutoff starts as a copy of now with its month, day, hour and
 * minute overwritten, so its year, seconds and milliseconds come from the current time.
 */
package tv.quavonia.app.utils;

import android.app.Activity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class CheckActivationUtil {
    /**
     * Проверка активации
     *
     * @param activity
     */
    public static void check(final Activity activity) {
        Calendar now = Calendar.getInstance();
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MONTH, Calendar.MARCH);
        calendar.set(Calendar.DAY_OF_MONTH, 03);
        calendar.set(Calendar.HOUR, 23);
        calendar.set(Calendar.MINUTE, 59);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yy HH:mm:ss");
        // The UTC zone affects only the logged text; the comparison below uses raw milliseconds.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Log.d("TESTPAY", "NOW: " + simpleDateFormat.format(now.getTime()));
        Log.d("TESTPAY", "END: " + simpleDateFormat.format(calendar.getTime()));

        // Only a time strictly after the cutoff finishes the activity; earlier times leave it
        // running.
        if (now.getTimeInMillis() > calendar.getTimeInMillis()) {
            activity.finish();
        }
    }
}
