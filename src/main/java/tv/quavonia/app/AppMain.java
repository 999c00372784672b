/*
 * Application subclass that starts crash reporting and exposes app-wide state through static
 * fields and the current user. The static context field is only set in onCreate, so it is null
 * before that runs.
 */
package tv.quavonia.app;

import android.app.Application;
import android.content.Context;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import org.json.JSONObject;

public class AppMain extends Application {

    public static boolean isTv;
    public static Context context;
    public static boolean twoPane;

    private AppUser user;
    JSONObject loginConfig = new JSONObject();

    public AppMain() {
        // An empty user exists from construction, so getAppUser returns null only after
        // setUser(null).
        setUser(new AppUser( new JSONObject(), new JSONObject()));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());
        // Holds the application context rather than an activity, so it outlives any screen.
        context = getApplicationContext();
    }

    public AppUser getAppUser() {
        return user;
    }

    public void setUser(AppUser user) {
        this.user = user;
    }
}
