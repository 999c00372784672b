package tv.quavonia.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import iptv.quavonia.tv.R;
import standin.IptvServer;
import tv.quavonia.app.utils.ServerConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Shared by the job tests: the stand-in server, the app pointed at it, AQuery's callbacks. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Starts the stand-in server and points the app at it through its alternative-server setting. */
    public static IptvServer startServer() {
        IptvServer server = IptvServer.start(0);
        ServerConfig config = new ServerConfig(RuntimeEnvironment.getApplication());
        config.setAlternativeServer(server.url());
        config.setUseAlternativeServer(true);
        return server;
    }

    /** Starts the manifest's launcher activity with the intent Android starts it with. */
    public static Activity launch() throws ClassNotFoundException {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, launch).setup().get();
    }

    /** Idles the main looper until the condition holds: AQuery delivers its callbacks there. */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 60000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("timed out");
    }

    /** The next activity the given one started, waiting for it. */
    public static Intent waitForStarted(final Activity activity) {
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(activity).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    /** Signs in through the login screen as a user does and returns the intent it fired. */
    public static Intent signIn(String login, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.login)).setText(login);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.login_sign_in_button).performClick();
        return waitForStarted(activity);
    }

    /** Signs in with the stand-in's account and opens the player screen the login opens. */
    public static ActivityController<ExoPlayerActivityNew> openPlayer() {
        Intent intent = signIn("demo", "demo1234");
        assertEquals(ExoPlayerActivityNew.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ExoPlayerActivityNew.class, intent).setup();
    }

    /** Sends a key the way a remote does: down, then up. */
    public static void press(Activity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
