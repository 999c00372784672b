/*
 * Drives the player's settings screen, the login screen, the speed test and the key mapper under
 * Robolectric against a local HTTP server, then checks what the UI shows and what the server or
 * the preferences hold afterwards. A test opens a screen with openSettings or by building an
 * activity, clicks views, and lets the main looper run through TestSupport.waitFor. It then reads
 * results back through serverValue, ShadowToast or SharedPreferences. The helpers dialog, ok,
 * fillChange and waitToast work together: dialog waits for a new AlertDialog, ok presses its
 * positive button and idles, and waitToast consumes the toast it waited for. Each test gets its
 * own server and a cleared KeyManager singleton.
 */
package tv.quavonia.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import com.google.android.exoplayer2.Player;
import com.google.gson.Gson;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import iptv.quavonia.tv.R;
import standin.IptvServer;
import tv.quavonia.app.activity.SpeedtestActivity;
import tv.quavonia.app.content.SpeedtestItem;
import tv.quavonia.app.dialogs.SlowConnectionDialog;
import tv.quavonia.app.keymapper.KeyItem;
import tv.quavonia.app.keymapper.KeyItemSettings;
import tv.quavonia.app.keymapper.KeyManager;
import tv.quavonia.app.keymapper.KeyMapperActivity;
import tv.quavonia.app.utils.BootReceiver;
import tv.quavonia.app.utils.SpeedtestHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * One server per test, created in setUp and stopped in tearDown; its url() is the base for
     * every serverValue query.
     */
    private IptvServer server;
    /**
     * The current test's application, used for strings, preferences, broadcasts and KeyManager.
     */
    private Application app;

    @Before
    public void setUp() {
        // Started before any screen is built, so it is already running when the first screen
        // opens.
        server = TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        // KeyManager keeps the application of the first Context it gets; each test has a new Application.
        ReflectionHelpers.setStaticField(KeyManager.class, "ourInstance", null);
    }

    @After
    public void tearDown() {
        // Pairs with startServer in setUp, so no server outlives its test.
        server.stop();
    }

    /** The four switches are stored, shown again, and read by login, boot and server choice. */
    @Test
    public void switchesAreStoredAndRead() {
        ExoPlayerActivityNew player = openSettings();
        // Each click flips one switch; the loop at the end expects these three and the
        // alternative-server switch to read unchecked once the screen is reopened.
        player.findViewById(R.id.settingsAutomaticLogin).performClick();
        player.findViewById(R.id.settingsStartOnReboot).performClick();
        player.findViewById(R.id.slowRemind).performClick();

        // A dialog shown while LoginActivity is set up, such as one for a login request, would
        // raise this count above the saved value.
        int dialogs = ShadowDialog.getShownDialogs().size();
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertEquals("no auto login request", dialogs, ShadowDialog.getShownDialogs().size());
        // With start-on-reboot off, the boot broadcast must start no activity.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedActivity());
        // Pushing every listener into buffering simulates a stall; with the slow-connection
        // reminder off, the latest dialog must not be a SlowConnectionDialog.
        SimpleExoPlayer exo = play(player, "101", null, "/stream/101.ts");
        for (Player.EventListener listener : exo.getListeners()) {
            listener.onPlayerStateChanged(true, Player.STATE_BUFFERING);
        }
        assertFalse(ShadowDialog.getLatestDialog() instanceof SlowConnectionDialog);

        // Turning the alternative server off must leave SERVER_URL equal to MAIN_SERVER.
        player.findViewById(R.id.settingsAlternativeServer).performClick();
        assertEquals(AppParams.MAIN_SERVER, AppParams.SERVER_URL);
        // Clicking the settings button again and idling rebuilds the rows, so the states checked
        // below are the ones the screen shows again.
        player.findViewById(R.id.ibSettings).performClick();
        TestSupport.waitFor(() -> true);
        for (int id : new int[]{R.id.settingsAutomaticLogin, R.id.settingsStartOnReboot, R.id.slowRemind,
                R.id.settingsAlternativeServer}) {
            assertFalse(((CheckedTextView) player.findViewById(id)).isChecked());
        }
    }

    /** Automatic protect code checked against the server's code; change of the code. */
    @Test
    public void protectCode() throws Exception {
        ExoPlayerActivityNew player = openSettings();
        CheckedTextView auto = player.findViewById(R.id.settingsAutomaticProtectCode);
        // Checking the option opens a password dialog; 1111 does not match the server's code, so a
        // wrong-password toast follows and the switch stays off.
        auto.performClick();
        AlertDialog dialog = dialog(null);
        ((EditText) dialog.findViewById(R.id.etPass)).setText("1111");
        ok(dialog);
        assertEquals(app.getString(R.string.toast_wrong_pass), ShadowToast.getTextOfLatestToast());
        assertFalse(auto.isChecked());
        auto.performClick();
        // Passing the old dialog makes dialog() wait for a newly shown one rather than return the
        // first again.
        dialog = dialog(dialog);
        ((EditText) dialog.findViewById(R.id.etPass)).setText("1234");
        // 1234 matches the server's pcode, so the switch turns on and both appAutoProtect and
        // protect_code are stored.
        ok(dialog);
        SharedPreferences prefs = AppPreferences.getPreferences(app);
        assertTrue(auto.isChecked());
        assertTrue(prefs.getBoolean("appAutoProtect", false));
        assertEquals("1234", prefs.getString("protect_code", ""));

        player.findViewById(R.id.settingsChangePass).performClick();
        dialog = dialog(dialog);
        // The new code and its confirmation differ (5678 against 5679), so the change is refused
        // with a toast and the server's pcode is still 1234.
        fillChange(dialog, "1234", "5678", "5679");
        assertEquals(app.getString(R.string.toast_protect_dialog_password), ShadowToast.getTextOfLatestToast());
        assertEquals("1234", serverValue("pcode"));
        player.findViewById(R.id.settingsChangePass).performClick();
        dialog = dialog(dialog);
        // A matching pair is saved: after the saved toast, both the local protect_code and the
        // server's pcode read 5678.
        fillChange(dialog, "1234", "5678", "5678");
        waitToast(app.getString(R.string.progress_settings_saved));
        assertEquals("5678", prefs.getString("protect_code", ""));
        assertEquals("5678", serverValue("pcode"));
    }

    /** Each dialog marks the format the player uses and OK keeps it; a chosen format goes into the next get_url. */
    @Test
    public void videoFormats() {
        ExoPlayerActivityNew player = openSettings();
        AlertDialog dialog = null;
        // Index 0 is the live stream format and index 1 the archive format; the first pass expects
        // each dialog to mark position i and leaves it unchanged with OK.
        int[] rows = {R.id.settingsStreamVideoFormat, R.id.settingsArchiveVideoFormat};
        for (int i = 0; i < 2; i++) {
            player.findViewById(rows[i]).performClick();
            dialog = dialog(dialog);
            assertEquals(i, dialog.getListView().getCheckedItemPosition());
            ok(dialog);
        }
        // With the formats unchanged, live playback ends in .ts and archive playback in
        // index.m3u8; the archive time is passed on as the gmt parameter.
        play(player, "101", null, "/stream/101.ts");
        play(player, "102", "1700000000", "/stream/102/index.m3u8?gmt=1700000000");
        for (int i = 0; i < 2; i++) {
            player.findViewById(rows[i]).performClick();
            dialog = dialog(dialog);
            // clickOnItem(1 - i) picks the other entry, 0 to 1 for live and 1 to 0 for archive, so
            // the URLs below swap: live becomes index.m3u8 and archive becomes .ts.
            shadowOf(dialog).clickOnItem(1 - i);
            ok(dialog);
        }
        play(player, "101", null, "/stream/101/index.m3u8");
        play(player, "102", "1700000000", "/stream/102.ts?gmt=1700000000");
    }

    /** Each server setting is fetched, shown with its value, and the choice saved. */
    @Test
    public void serverSettings() throws Exception {
        ExoPlayerActivityNew player = openSettings();
        // rows and vars are parallel: index i pairs a settings row with the server variable it
        // edits, for example settingsBufferTime with http_caching.
        int[] rows = {R.id.settingsBufferTime, R.id.settingsServer, R.id.settingsDelay, R.id.settingsBitrateVideoteka,
                R.id.settingsBitrateSd, R.id.settingsBitrateHD, R.id.settingsBitrateArSD, R.id.settingsBitrateArHD,
                R.id.settingsTimezone};
        String[] vars = {"http_caching", "stream_server", "timeshift", "vod_bitrate", "bitrate", "bitratehd",
                "archivebitratesd", "archivebitratehd", "timezone"};
        AlertDialog dialog = null;
        for (int i = 0; i < rows.length; i++) {
            // Read before the dialog opens, so the checked entry can be compared with the value
            // the server held.
            String before = serverValue(vars[i]);
            player.findViewById(rows[i]).performClick();
            dialog = dialog(dialog);
            ListView list = dialog.getListView();
            int checked = list.getCheckedItemPosition();
            assertEquals(vars[i], before, list.getAdapter().getItem(checked).toString());
            // Takes the next entry and wraps at the end: with 4 entries and entry 3 checked, pick
            // is 0. It always differs from checked when the list has more than one entry.
            int pick = (checked + 1) % list.getAdapter().getCount();
            shadowOf(dialog).clickOnItem(pick);
            ok(dialog);
            // The saved toast marks the end of the request; only then must the server hold the
            // picked entry's text.
            waitToast(app.getString(R.string.progress_settings_saved));
            assertEquals(vars[i], list.getAdapter().getItem(pick).toString(), serverValue(vars[i]));
        }
    }

    /** The alternative-player link, the speed test and the key mapper. */
    @Test
    public void linksOpen() {
        ExoPlayerActivityNew player = openSettings();
        // The alternative-player row opens a market VIEW intent for the player's details page.
        player.findViewById(R.id.settingsAltPlayer).performClick();
        Intent market = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.mxtech.videoplayer.ad", market.getDataString());
        player.findViewById(R.id.settingsSpeedtest).performClick();
        Intent speedtest = shadowOf(player).getNextStartedActivity();
        assertEquals(SpeedtestActivity.class.getName(), speedtest.getComponent().getClassName());
        // Started from settings, the speed test gets AUTHORIZED true; started from the login
        // screen below, it must not.
        assertTrue(speedtest.getBooleanExtra(SpeedtestActivity.AUTHORIZED, false));
        player.findViewById(R.id.settingsKeyMapper).performClick();
        assertEquals(KeyMapperActivity.class.getName(),
                shadowOf(player).getNextStartedActivity().getComponent().getClassName());
        // The login screen is built with USER_LOGOUT set before its speed test button is used.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent().putExtra(LoginActivity.USER_LOGOUT, true)).setup().get();
        login.findViewById(R.id.btnSpeedtest).performClick();
        speedtest = shadowOf(login).getNextStartedActivity();
        assertEquals(SpeedtestActivity.class.getName(), speedtest.getComponent().getClassName());
        assertFalse(speedtest.getBooleanExtra(SpeedtestActivity.AUTHORIZED, false));
    }

    /** From settings, Start measures the six servers, shows the best, and it is saved. */
    @Test
    public void speedtest() throws Exception {
        ExoPlayerActivityNew player = openSettings();
        player.findViewById(R.id.settingsSpeedtest).performClick();
        // Built from the intent the settings row started, so it carries the same AUTHORIZED extra.
        final SpeedtestActivity test = Robolectric.buildActivity(SpeedtestActivity.class,
                shadowOf(player).getNextStartedActivity()).setup().get();
        final View setServer = test.findViewById(R.id.btnSetServer);
        test.findViewById(R.id.btnStart).performClick();
        // The set-server button is used as the signal that all measurements are done; the test
        // waits until it becomes visible.
        TestSupport.waitFor(() -> setServer.getVisibility() == View.VISIBLE);
        RecyclerView rows = test.findViewById(R.id.rvServers);
        // Robolectric creates no RecyclerView children until the list is measured and laid out;
        // the 1000 by 1000 box must fit all six rows for the count to be 6.
        rows.measure(1000, 1000);
        rows.layout(0, 0, 1000, 1000);
        assertEquals(6, rows.getChildCount());
        for (int i = 0; i < 6; i++) {
            String speed = ((TextView) rows.getChildAt(i).findViewById(R.id.tvSpeed)).getText().toString();
            String time = ((TextView) rows.getChildAt(i).findViewById(R.id.tvTime)).getText().toString();
            // Every row must show a speed ending in " Mbit/s" and a time ending in " s".
            assertTrue(i + ": " + speed + ", " + time, speed.endsWith(" Mbit/s") && time.endsWith(" s"));
        }
        String best = ((TextView) test.findViewById(R.id.tvResult)).getText().toString();
        assertTrue(best, best.startsWith("Best: "));
        setServer.performClick();
        waitToast(app.getString(R.string.progress_settings_saved));
        String saved = serverValue("stream_server");
        // For each known server, its name ends the result line exactly when its IP is the saved
        // stream_server. For example, if the line ends ", X", only X's IP may equal the saved
        // value.
        for (SpeedtestHelper.ServerData data : new SpeedtestHelper(app).getList()) {
            assertEquals(best.endsWith(", " + data.getName()), saved.equals(data.getIp()));
        }
    }

    /** Rules: a speed test screen destroyed during the first server's test starts no next one. */
    @Test
    public void destroyedSpeedtestStartsNoNextTest() {
        ActivityController<SpeedtestActivity> controller = Robolectric.buildActivity(SpeedtestActivity.class).setup();
        SpeedtestActivity test = controller.get();
        test.findViewById(R.id.btnStart).performClick();
        // The task and the item list are read by reflection before the screen is destroyed. The
        // list reference is kept so the first measurement can still be watched.
        Object first = ReflectionHelpers.getField(test, "mSpeedTestTask");
        final List<SpeedtestItem> items = ReflectionHelpers.getField(test, "mItems");
        // Destroys the screen while the first server's test is running.
        controller.pause().stop().destroy();
        // A positive test time on the first item means that server's test has finished.
        TestSupport.waitFor(() -> items.get(0).getTestTime() > 0);
        // The same task object afterwards shows that no task was created for the second server.
        assertSame(first, ReflectionHelpers.getField(test, "mSpeedTestTask"));
    }

    /** From the login screen: assign, refuse arrows and duplicates, reset, save and map. */
    @Test
    public void keyMapper() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnKeyMapper).performClick();
        KeyMapperActivity mapper = Robolectric.buildActivity(KeyMapperActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        ListView list = mapper.findViewById(R.id.listKeys);
        int forward = 6; // the functions are ordered by their default key: +1 min is KEYCODE_MEDIA_FAST_FORWARD
        assertEquals(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, ((KeyItem) list.getAdapter().getItem(forward)).getCode().intValue());
        // DPAD_UP counts as a system key: it is refused with a toast and the function keeps
        // MEDIA_FAST_FORWARD.
        enterKey(list, forward, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(app.getString(R.string.toast_key_mapper_system_key), ShadowToast.getTextOfLatestToast());
        assertEquals(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, ((KeyItem) list.getAdapter().getItem(forward)).getCode().intValue());
        // Giving F1 to two functions makes a duplicate; the first function's key cell is then
        // drawn red.
        enterKey(list, forward, KeyEvent.KEYCODE_F1);
        enterKey(list, forward + 1, KeyEvent.KEYCODE_F1);
        View row = list.getAdapter().getView(forward, null, list);
        assertEquals(Color.RED, ((ColorDrawable) row.findViewById(R.id.tvKeyCode).getBackground()).getColor());
        // Saving with a duplicate shows the conflict toast and leaves the screen open.
        click(mapper.findViewById(R.id.btnSave));
        assertEquals(app.getString(R.string.toast_key_mapper_conflict), ShadowToast.getTextOfLatestToast());
        assertFalse(mapper.isFinishing());
        // Reset restores the defaults: the next function gets PAGE_UP back, and the duplicate is
        // gone.
        click(mapper.findViewById(R.id.btnKeysReset));
        assertEquals(KeyEvent.KEYCODE_PAGE_UP, ((KeyItem) list.getAdapter().getItem(forward + 1)).getCode().intValue());
        // With F1 on one function only, save closes the screen and KeyManager maps F1 to
        // MEDIA_FAST_FORWARD.
        enterKey(list, forward, KeyEvent.KEYCODE_F1);
        click(mapper.findViewById(R.id.btnSave));
        assertTrue(mapper.isFinishing());
        assertEquals(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, KeyManager.getInstance(app).getKey(KeyEvent.KEYCODE_F1).intValue());
    }

    /** What counts as saved: settings screen and speed test read settings_set's answer alike. */
    @Test
    public void saveAnswerRule() throws Exception {
        ExoPlayerActivityNew player = openSettings();
        // The fragment in contentLeft is the settings screen whose save callback is called
        // directly below.
        MainSettingsFragment settings = (MainSettingsFragment) player.getSupportFragmentManager()
                .findFragmentById(R.id.contentLeft);
        SpeedtestActivity speedtest = Robolectric.buildActivity(SpeedtestActivity.class).setup().get();
        String saved = app.getString(R.string.progress_settings_saved);
        // answers, toSettings and toSpeedtest are parallel. An error object shows its message,
        // "Wrong"; a message or settings key counts as saved; a null answer gives invalid data; an
        // error given as a plain string gives the response-error toast.
        String[] answers = {"{\"error\":{\"code\":\"3\",\"message\":\"Wrong\"}}", "{\"message\":\"ok\"}",
                "{\"settings\":{}}", "{}", null, "{\"error\":\"x\"}"};
        String[] toSettings = {"Wrong", saved, saved, "Returned Settings Status Incorrect",
                app.getString(R.string.toast_server_invalid_data), app.getString(R.string.toast_server_response_error)};
        String[] toSpeedtest = toSettings.clone();
        // The two screens differ only on "{}": settings shows "Returned Settings Status
        // Incorrect", while the speed test shows invalid data.
        toSpeedtest[3] = app.getString(R.string.toast_server_invalid_data);
        for (int i = 0; i < answers.length; i++) {
            JSONObject json = answers[i] == null ? null : new JSONObject(answers[i]);
            // Calling the callback directly skips the network and feeds each answer to both
            // screens in turn.
            settings.onSaveUserPreferences("u", json, null);
            assertEquals(answers[i], toSettings[i], ShadowToast.getTextOfLatestToast());
            speedtest.onSaveUserPreferences("u", json, null);
            assertEquals(answers[i], toSpeedtest[i], ShadowToast.getTextOfLatestToast());
        }
    }

    /** KeyManager: defaults map each key to itself; an older stored config gets the new functions. */
    @Test
    public void keyManagerConfig() {
        KeyManager keys = KeyManager.getInstance(app);
        // There are 12 functions by default. A default key maps to itself, and F1, which is not in
        // the defaults, also comes back as itself.
        assertEquals(12, keys.getConfig().size());
        assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY, keys.getKey(KeyEvent.KEYCODE_MEDIA_PLAY).intValue());
        assertEquals(KeyEvent.KEYCODE_F1, keys.getKey(KeyEvent.KEYCODE_F1).intValue());
        // Builds a version-1 config holding only the fast-forward function, remapped to F1, and
        // stores it as the keys preference's config.
        KeyItem forward = keys.getDefaultConfigList().get(6);
        forward.setCode(KeyEvent.KEYCODE_F1);
        KeyItemSettings old = new KeyItemSettings();
        old.setVersion(1);
        old.setItems(Collections.singletonList(forward));
        SharedPreferences stored = app.getSharedPreferences("keys", Context.MODE_PRIVATE);
        stored.edit().putString("config", new Gson().toJson(old)).commit();
        // Reading it again fills the list back up to 12 functions and keeps F1 for fast forward.
        assertEquals(12, keys.getConfig().size());
        assertEquals(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, keys.getKey(KeyEvent.KEYCODE_F1).intValue());
        assertEquals(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, keys.getKey(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD).intValue());
        // The stored config is rewritten with version 2.
        assertEquals(2, new Gson().fromJson(stored.getString("config", ""), KeyItemSettings.class).getVersion());
    }

    private ExoPlayerActivityNew openSettings() {
        // Waits for the player's settings button, clicks it, then waits for the timezone row as a
        // sign that the settings rows have been added.
        final ExoPlayerActivityNew player = TestSupport.openPlayer().get();
        TestSupport.waitFor(() -> player.findViewById(R.id.ibSettings) != null);
        player.findViewById(R.id.ibSettings).performClick();
        TestSupport.waitFor(() -> player.findViewById(R.id.settingsTimezone) != null);
        return player;
    }

    /** Plays live (time null) or archive as the overlay asks the player; the prepared URL's end. */
    private static SimpleExoPlayer play(ExoPlayerActivityNew player, String cid, String time, final String end) {
        // Live playback goes through onPlayChannel, and archive playback goes through onPlayEpg
        // with the time.
        if (time == null) {
            player.onPlayChannel(cid, null, false);
        } else {
            player.onPlayEpg(cid, time, null, null);
        }
        final PlayerView view = player.findViewById(R.id.exo);
        // The player must be READY and its source URI must end with the expected tail, so a
        // previous source that is still ready cannot satisfy the wait.
        TestSupport.waitFor(() -> {
            SimpleExoPlayer exo = (SimpleExoPlayer) view.getPlayer();
            return exo != null && exo.getPlaybackState() == Player.STATE_READY
                    && exo.getMediaSource().getUri().toString().endsWith(end);
        });
        return (SimpleExoPlayer) view.getPlayer();
    }

    /** A click, then idle: ButterKnife's listeners drop a second click until the looper runs. */
    private static void click(View view) {
        view.performClick();
        TestSupport.waitFor(() -> true);
    }

    /** Picks a function in the list and presses a key in the dialog it opens. */
    private static void enterKey(ListView list, int position, int keyCode) {
        // The item click opens the key dialog, and the key goes to that dialog. The looper runs
        // 300 ms before the press and a second after it. The dialog must then have closed, whether
        // the key was taken or refused.
        shadowOf(list).performItemClick(position);
        Dialog dialog = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(dialog.isShowing());
    }

    /** The next dialog shown after the given one (not AQuery's progress dialog). */
    private static AlertDialog dialog(final AlertDialog previous) {
        // A one-element array lets the lambda hand out the dialog it found.
        final AlertDialog[] shown = new AlertDialog[1];
        TestSupport.waitFor(() -> {
            shown[0] = ShadowAlertDialog.getLatestAlertDialog();
            // Skips the previous dialog, progress dialogs and dialogs no longer showing.
            return shown[0] != null && shown[0] != previous && !(shown[0] instanceof ProgressDialog)
                    && shown[0].isShowing();
        });
        return shown[0];
    }

    private static void ok(AlertDialog dialog) {
        // After the positive click the looper runs, so the click's work, such as a save request,
        // gets under way before the caller checks.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> true);
    }

    /**
     * The fields take the old code, the new code and its confirmation, then the dialog is
     * confirmed with OK.
     */
    private static void fillChange(AlertDialog dialog, String old, String code, String confirm) {
        ((EditText) dialog.findViewById(R.id.etPass)).setText(old);
        ((EditText) dialog.findViewById(R.id.etPassNew)).setText(code);
        ((EditText) dialog.findViewById(R.id.etPassNew2)).setText(confirm);
        ok(dialog);
    }

    private static void waitToast(final String text) {
        // The reset keeps a later waitToast for the same text from matching this toast.
        TestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    /** The value the stand-in holds now, asked over HTTP. */
    private String serverValue(String var) throws Exception {
        // Asks the server's settings endpoint for one variable.
        try (InputStream in = new URL(server.url() + "/api/json/settings?var=" + var).openStream()) {
            // The \A delimiter makes the whole body one token.
            String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            // The value sits at settings.value in the JSON answer.
            return new JSONObject(body).getJSONObject("settings").getString("value");
        }
    }
}
