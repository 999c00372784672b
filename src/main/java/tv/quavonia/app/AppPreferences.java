/*
 * Opens the app's single private preferences file under a fixed name. Every caller, whether it
 * passes an Activity or any Context, therefore shares the same key-value store.
 */
package tv.quavonia.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {

    private static final String APP_PREFERENCES = "tv.quavonia.app";

    public static SharedPreferences getPreferences (Activity activity) {
        return activity.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
    }
}
