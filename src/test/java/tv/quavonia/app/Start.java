package tv.quavonia.app;

import android.app.Activity;

import com.lanviza.p.t;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        Activity activity = TestSupport.launch();
        System.out.println(t.a(activity.getWindow().getDecorView()));
        server.stop();
    }
}
