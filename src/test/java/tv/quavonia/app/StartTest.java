package tv.quavonia.app;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import iptv.quavonia.tv.R;
import standin.IptvServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private IptvServer server;

    @Before
    public void setUp() {
        // Runs before launch, so the alternative-server setting is already stored when the
        // activity starts.
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** AppMain is the application, and the manifest's launcher shows the login form. */
    @Test
    public void launcherShowsLoginForm() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AppMain);
        Activity activity = TestSupport.launch();
        assertTrue(activity instanceof LoginActivity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_sign_in_button).getVisibility());
        assertEquals("", ((EditText) activity.findViewById(R.id.login)).getText().toString());
        // The URL that startServer wrote to the alternative-server setting should appear here.
        assertEquals(server.url(), ((EditText) activity.findViewById(R.id.etServer)).getText().toString());
    }
}
