/*
 * Robolectric tests of the account screens against a local server, driving real activities through
 * clicks and reading the results from shared preferences, started intents, toasts and dialogs. A
 * test that needs a server keeps it in the server field, so tearDown stops it even after a failed
 * assertion. Clicks are followed by idling the main looper, and answers that arrive asynchronously
 * are polled with TestSupport.waitFor. Robolectric gives each test a fresh application, but within
 * one test the stored preferences carry over, which is how a later screen sees the login an
 * earlier step stored.
 */
package tv.quavonia.app;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import iptv.quavonia.tv.R;
import standin.IptvServer;
import tv.quavonia.app.utils.ServerConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login, remembered login, alternative server, subscription link, new version, relogin, boot. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Null in tests that need no server, and reset to null by a test that stops it early.
     */
    private IptvServer server;
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The same preferences ReloginActivity reads loginId and loginPassword from, so tests can
        // both check and seed the stored login.
        prefs = AppPreferences.getPreferences(app);
    }

    @After
    public void tearDown() {
        // Guards tests that started no server, or that stopped it themselves and cleared the
        // field.
        if (server != null) {
            server.stop();
        }
    }

    /** A good login stores the session, the credentials and the services, and opens the player. */
    @Test
    public void loginStoresAndOpensPlayer() {
        server = TestSupport.startServer();
        // signIn hands back the intent the login screen started, so its target class tells which
        // screen follows a good login.
        Intent intent = TestSupport.signIn("demo", "demo1234");
        assertEquals(ExoPlayerActivityNew.class.getName(), intent.getComponent().getClassName());
        // Only that a session was stored is checked; its value comes from the server.
        assertFalse(prefs.getString("sessionId", "").isEmpty());
        assertEquals("demo", prefs.getString("loginId", ""));
        assertEquals("demo1234", prefs.getString("loginPassword", ""));
        // Both values come from the server's answer, so they prove the services and settings were
        // kept on the application object.
        assertEquals(1, ((AppMain) app).getAppUser().getServices().optInt("vod"));
        assertEquals("+3", ((AppMain) app).getAppUser().getSettings().optString("timezone"));
    }

    /** Rules: the field errors send nothing; the server's message and a dead server show as toasts. */
    @Test
    public void loginErrors() {
        server = TestSupport.startServer();
        LoginActivity activity = loginScreen(null);
        EditText login = activity.findViewById(R.id.login);
        EditText password = activity.findViewById(R.id.password);
        String required = activity.getString(R.string.error_field_required);
        // With an empty login the field error is set; the other two cases below test the password
        // field the same way.
        signIn(activity, "", "demo1234");
        assertEquals(required, login.getError().toString());
        signIn(activity, "demo", "");
        assertEquals(required, password.getError().toString());
        // The second click first clears the login field's earlier error.
        assertNull(login.getError());
        // "abc" is refused on the screen before any request is sent.
        signIn(activity, "demo", "abc");
        assertEquals(activity.getString(R.string.error_invalid_password), password.getError().toString());
        // AQuery shows its progress dialog when it sends, so no dialog and no toast means none of
        // the three attempts reached the server.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getLatestToast());

        // A refused login comes back with the server's message, shown as a toast.
        signIn(activity, "demo", "wrong");
        waitForToast("Incorrect login or password");
        // Stopped and cleared so the next attempt gets no answer and tearDown does not stop it
        // again.
        server.stop();
        server = null;
        signIn(activity, "demo", "demo1234");
        waitForToast(activity.getString(R.string.toast_server_response_error));
        // Neither failure opened another screen or stored the login.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("", prefs.getString("loginId", ""));
    }

    /** A remembered login signs in by itself on the next start. */
    @Test
    public void rememberedLoginSignsInOnNextStart() {
        server = TestSupport.startServer();
        // The first sign-in stores the login with remember ticked; a fresh login screen then signs
        // in by itself.
        TestSupport.signIn("demo", "demo1234");
        Intent started = TestSupport.waitForStarted(loginScreen(null));
        assertEquals(ExoPlayerActivityNew.class.getName(), started.getComponent().getClassName());
    }

    /** Rules: none after the overlay's logout, and none when "remember" was unticked. */
    @Test
    public void noAutoLoginAfterLogoutOrWithoutRemember() {
        server = TestSupport.startServer();
        TestSupport.signIn("demo", "demo1234");
        // The logout extra keeps the screen from sending, yet it still fills in the stored login.
        LoginActivity afterLogout = sendsNothing(new Intent().putExtra(LoginActivity.USER_LOGOUT, true));
        assertEquals("demo", ((EditText) afterLogout.findViewById(R.id.login)).getText().toString());

        LoginActivity activity = loginScreen(new Intent().putExtra(LoginActivity.USER_LOGOUT, true));
        // The click flips the remember checkbox; the assertions below expect it to end up
        // unticked.
        activity.findViewById(R.id.rememberLogin).performClick();
        signIn(activity, "demo", "demo1234");
        TestSupport.waitForStarted(activity);
        // The default "x" makes a missing key fail, so the login must be stored as an empty
        // string, not just absent.
        assertEquals("", prefs.getString("loginId", "x"));
        // Likewise the default true means the flag must be stored as false.
        assertFalse(prefs.getBoolean("loginRemember", true));
        LoginActivity next = sendsNothing(null);
        assertEquals("", ((EditText) next.findViewById(R.id.login)).getText().toString());
    }

    /** The login screen's checkbox, info dialog and field point the requests at another server. */
    @Test
    public void alternativeServerFromLoginScreen() {
        // This test builds its own server so its url can be typed into the alternative-server
        // field.
        server = IptvServer.start(0);
        // AppParams keeps the server in static fields, so it is first pointed back at the main
        // server.
        AppParams.changeServer(AppParams.MAIN_SERVER);
        LoginActivity activity = loginScreen(null);
        EditText field = activity.findViewById(R.id.etServer);
        // The field stays hidden until the checkbox is ticked.
        assertEquals(View.GONE, field.getVisibility());

        activity.findViewById(R.id.ibInfo).performClick();
        ShadowAlertDialog info = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(activity.getString(R.string.text_alternative_server_part1), info.getTitle().toString());
        assertEquals(activity.getString(R.string.text_alternative_server_part2), info.getMessage().toString());
        // The positive button dismisses the info dialog once the looper runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        activity.findViewById(R.id.chbServer).performClick();
        assertEquals(View.VISIBLE, field.getVisibility());
        field.setText(server.url());
        signIn(activity, "demo", "demo1234");
        Intent started = TestSupport.waitForStarted(activity);
        assertEquals(ExoPlayerActivityNew.class.getName(), started.getComponent().getClassName());
        ServerConfig config = new ServerConfig(app);
        assertTrue(config.isUseAlternativeServer());
        assertEquals(server.url(), config.getAlternativeServer());
        // The channel list url is expected to be rebuilt from the alternative server after a
        // sign-in through it.
        assertEquals(server.url() + "/api/json/channel_list", AppParams.CHANNEL_LIST_URL);
    }

    /** The subscription link hands SUBSCRIPTION_URL to a browser. */
    @Test
    public void subscriptionLinkOpensBrowser() {
        server = TestSupport.startServer();
        LoginActivity activity = loginScreen(null);
        activity.findViewById(R.id.login_subscription).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse(AppParams.SUBSCRIPTION_URL), started.getData());
    }

    /**
     * Another version opens NewVersionActivity with linkbox; the stand-in's file is downloaded,
     * is not this app signed like this app, so it is deleted and the download error shows.
     */
    @Test
    public void newVersionDownloadsAndRefusesForeignFile() {
        server = TestSupport.startServer();
        // This account is answered with another version, so the login screen opens the update
        // screen instead of the player.
        Intent intent = TestSupport.signIn("update", "update1234");
        assertEquals(NewVersionActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(server.url() + "/update/box-2.6.0.apk", intent.getStringExtra(NewVersionActivity.EXTRA_URL));

        // Granting the storage permission lets the download run instead of stopping at a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        NewVersionActivity activity = Robolectric.buildActivity(NewVersionActivity.class, intent).setup().get();
        activity.findViewById(R.id.btnSite).performClick();
        waitForToast(activity.getString(R.string.toast_download_error));
        // Progress reached 100, so the whole file arrived before it was refused.
        assertEquals(100, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The refused file is kept in neither location.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "quavonia-update.apk").exists());
        assertFalse(new File(app.getFilesDir(), "quavonia-update.apk").exists());
    }

    /** Rules: cancelling the download dialog releases the wake lock the download took. */
    @Test
    public void cancelledDownloadReleasesWakeLock() {
        server = TestSupport.startServer();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Opens the update screen directly, skipping the sign-in that would normally supply the
        // url extra.
        NewVersionActivity activity = Robolectric.buildActivity(NewVersionActivity.class, new Intent()
                .putExtra(NewVersionActivity.EXTRA_URL, server.url() + "/update/box-2.6.0.apk")).setup().get();
        activity.findViewById(R.id.btnSite).performClick();
        // The latest wake lock is the one the download took on the click.
        final PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        ShadowDialog.getLatestDialog().cancel();
        // The lock is released asynchronously after the cancel, so its state is polled.
        TestSupport.waitFor(() -> !lock.isHeld());
    }

    /** Code 12 on the player screen starts ReloginActivity, which signs in again and finishes. */
    @Test
    public void code12SignsInAgain() {
        server = TestSupport.startServer();
        // The session stored here was issued by the server that is stopped next; the restarted one
        // answers the player's request with code 12.
        Intent intent = TestSupport.signIn("demo", "demo1234");
        String session = prefs.getString("sessionId", "");
        server.stop();
        server = TestSupport.startServer();
        Intent relogin = TestSupport.waitForStarted(
                Robolectric.buildActivity(ExoPlayerActivityNew.class, intent).setup().get());
        assertEquals(ReloginActivity.class.getName(), relogin.getComponent().getClassName());

        final ReloginActivity activity = Robolectric.buildActivity(ReloginActivity.class, relogin).setup().get();
        // ReloginActivity finishes only once its login answer is handled, so the test waits for
        // that.
        TestSupport.waitFor(activity::isFinishing);
        // A new session means storeLogin kept the fresh answer.
        assertNotEquals(session, prefs.getString("sessionId", ""));
        // Draining every activity the app started: any remaining start must be another
        // ReloginActivity, so the relogin never fell back to the login screen.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertEquals(ReloginActivity.class.getName(), next.getComponent().getClassName());
        }
    }

    /** Rules: without a stored login, or when it is refused, the login screen opens. */
    @Test
    public void reloginFallsBackToLoginScreen() {
        server = TestSupport.startServer();
        // No login is stored yet, so onCreate finishes at once and no waiting is needed.
        ReloginActivity activity = Robolectric.buildActivity(ReloginActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // commit() writes synchronously, so the ReloginActivity built next already reads this
        // login and the password the server refuses.
        prefs.edit().putString("loginId", "demo").putString("loginPassword", "changed").commit();
        activity = Robolectric.buildActivity(ReloginActivity.class).setup().get();
        Intent started = TestSupport.waitForStarted(activity);
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("yes", started.getStringExtra(LoginActivity.ARG_NOAUTOLOGIN));
        assertEquals("Incorrect login or password", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // The no-autologin extra must keep the login screen from sending the refused login again.
        sendsNothing(started);
    }

    /** The boot broadcast opens the login screen. */
    @Test
    public void bootOpensLogin() {
        // The boot broadcast goes to the app's receiver, which starts the login screen.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        // Starting an activity from outside an activity needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    private static LoginActivity loginScreen(Intent intent) {
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /** Opens the login screen and checks that it sent no login: AQuery shows its progress dialog on sending. */
    private static LoginActivity sendsNothing(Intent intent) {
        // Dialog identity before and after tells whether the new screen showed a progress dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        LoginActivity activity = loginScreen(intent);
        idle();
        assertSame(before, ShadowDialog.getLatestDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
        return activity;
    }

    private static void signIn(LoginActivity activity, String login, String password) {
        ((EditText) activity.findViewById(R.id.login)).setText(login);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.login_sign_in_button).performClick();
        idle();
    }

    /**
     * Runs every task queued on the main looper, so posted clicks and callbacks complete before
     * the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitForToast(final String text) {
        // Polls until the latest toast shows exactly this text.
        TestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }
}
