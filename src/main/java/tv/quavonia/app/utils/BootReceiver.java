/*
 * On any broadcast delivered to it, opens LoginActivity unless the appStartOnReboot preference is
 * false; a missing preference counts as true.
 */
package tv.quavonia.app.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import tv.quavonia.app.AppPreferences;
import tv.quavonia.app.LoginActivity;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("QUAVONIA", "Catch boot event");

        SharedPreferences prefs = AppPreferences.getPreferences(context);
        if (prefs.getBoolean("appStartOnReboot", true)) {
            Intent startIntent = new Intent(context, LoginActivity.class);
            // A receiver's context is not an activity, so the new-task flag is needed to start an
            // activity from it.
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(startIntent);
        }
    }

}
