package tv.quavonia.app;

import android.app.Activity;
import android.content.Intent;

import com.lanviza.p.t;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.IptvServer;

/**
 * The start: the stand-in server on 127.0.0.1, then the manifest's launcher activity under
 * Robolectric, pointed at that server, its screen printed as text. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        IptvServer server = TestSupport.startServer();
        System.out.println("Stand-in server: " + server.url());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println(t.a(activity.getWindow().getDecorView()));
        server.stop();
    }
}
