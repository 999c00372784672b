/*
 * Forwards debug messages to android.util.Log.d; the activity and fragment overloads use the
 * caller's simple class name as the tag.
 */
package tv.quavonia.app.utils;

import android.app.Activity;
import android.support.v4.app.Fragment;

public class Log {
    public static void d(Activity activity, String message) {
        android.util.Log.d(activity.getClass().getSimpleName(), message);
    }

    public static void d(Fragment fragment, String message) {
        android.util.Log.d(fragment.getClass().getSimpleName(), message);
    }

    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }
}
