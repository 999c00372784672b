/*
 * Robolectric tests that drive ExoPlayerActivityNew, and in two cases the older ExoPlayerActivity,
 * against a local IptvServer that each test starts fresh. A typical test signs in through
 * TestSupport, may make a channel the server's last one with a direct JSON API call, builds the
 * activity, then presses keys and waits until the player's media source URI equals a stream URL
 * built from the server's address. settle() treats "no progress dialog showing" as "the app's
 * requests have been answered", so most steps call it or assertPlays before checking.
 * FavouriteManger and KeyManager keep their state across tests, so the tests that change them undo
 * it in finally blocks.
 */
package tv.quavonia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import iptv.quavonia.tv.R;
import standin.IptvServer;
import tv.quavonia.app.activity.SpeedtestActivity;
import tv.quavonia.app.content.EpgItem;
import tv.quavonia.app.dialogs.SlowConnectionDialog;
import tv.quavonia.app.keymapper.KeyItem;
import tv.quavonia.app.keymapper.KeyManager;
import tv.quavonia.app.utils.FavouriteManger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The player screens. */
@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {

    /**
     * A fresh server for each test, started in setUp and stopped in tearDown; get() and stream()
     * build every URL from its url().
     */
    private IptvServer server;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The server's last channel is requested and played with the chosen video format. */
    @Test
    public void lastChannelPlays() throws Exception {
        // The format is stored before the activity opens so its first URL request uses it. With
        // format 1 the expected stream is the index.m3u8 form, where the other tests, which set no
        // format, expect the .ts form.
        prefs().edit().putInt("video_format", 1).commit();
        ExoPlayerActivityNew activity = open("102");
        assertPlays(activity, stream("102/index.m3u8"));
    }

    /** With no last channel, the overlay opens. */
    @Test
    public void noLastChannelOpensOverlay() throws Exception {
        // A null cid skips the get_url call, so the server has no last channel to report.
        final ExoPlayerActivityNew activity = open(null);
        TestSupport.waitFor(() -> overlay(activity) != null);
        assertNull(player(activity));
    }

    /** Without an answer to the last-channel request, the overlay opens. */
    @Test
    public void failedLastChannelOpensOverlay() throws Exception {
        // Signing in needs the server, so it runs first. Stopping the server only afterwards makes
        // the activity's own last-channel request the one that gets no answer.
        Intent intent = TestSupport.signIn("demo", "demo1234");
        server.stop();
        // setup() runs the activity through create, start and resume, so its start-up request has
        // already been sent when the wait begins.
        final ExoPlayerActivityNew activity = Robolectric.buildActivity(ExoPlayerActivityNew.class, intent).setup().get();
        TestSupport.waitFor(() -> overlay(activity) != null);
        assertNull(player(activity));
    }

    /** Up/down/page keys step from the channel that plays, with wrap-around, and show the channel. */
    @Test
    public void channelKeysSwitchWithWrapAround() throws Exception {
        // In list order 303 is channel 8, the last one; 203 is left out because no protect code is
        // stored.
        ExoPlayerActivityNew activity = open("303");
        assertPlays(activity, stream("303.ts"));
        // Up steps forward in list order, so from the last channel it wraps to the first (101,
        // number 1). Down steps back and wraps from 101 to 303. PAGE_DOWN also steps back (303 to
        // 302) and PAGE_UP forward again.
        TestSupport.press(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertPlays(activity, stream("101.ts"));
        assertPanel(activity, "1", "World News 24");
        TestSupport.press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertPlays(activity, stream("303.ts"));
        assertPanel(activity, "8", "Nature Kids");
        TestSupport.press(activity, KeyEvent.KEYCODE_PAGE_DOWN);
        assertPlays(activity, stream("302.ts"));
        TestSupport.press(activity, KeyEvent.KEYCODE_PAGE_UP);
        assertPlays(activity, stream("303.ts"));
    }

    /** Digits open channel N after the pause, and the channel keys step from it; unknown numbers toast. */
    @Test
    public void digitsOpenChannelAfterPause() throws Exception {
        ExoPlayerActivityNew activity = open("101");
        // A digit waits for more digits before it opens anything: at 2900 ms only the typed number
        // shows in tvNums, and at 3000 ms channel 6 (301) plays.
        TestSupport.press(activity, KeyEvent.KEYCODE_6);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals("6", text(activity, R.id.tvNums));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertPlays(activity, stream("301.ts"));
        assertPanel(activity, "6", "Cartoon Land");
        // There are only 8 numbers, so 12 gives the not-found toast and 301 keeps playing.
        TestSupport.press(activity, KeyEvent.KEYCODE_1);
        TestSupport.press(activity, KeyEvent.KEYCODE_2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(activity.getString(R.string.toast_channel_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals(stream("301.ts"), uri(activity));
        // After the failed number the channel keys still step from the channel that plays: Up goes
        // from 301 to 302.
        TestSupport.press(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertPlays(activity, stream("302.ts"));
        // The page key is pressed before the digit's pause ends. After the pause 303 plays, not
        // 101: the page key steps from 302, and the pending digit opens nothing.
        TestSupport.press(activity, KeyEvent.KEYCODE_1);
        TestSupport.press(activity, KeyEvent.KEYCODE_PAGE_UP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertPlays(activity, stream("303.ts"));
    }

    /** Favourite copies lead the list with their channel's number; a number opens the copy, and the keys step from there. */
    @Test
    public void favouritesLeadTheChannelList() throws Exception {
        // The favourite is added before the activity opens so that its list holds the copy of 302.
        FavouriteManger.getInstance().addToFavourite("302");
        try {
            ExoPlayerActivityNew activity = open("301");
            // The path is 301, 302, 303, then the favourite copy of 302 and then 101. So the copy
            // sits at the head of the list: Up wraps from the last channel to the copy, and from
            // the copy on to the first group.
            TestSupport.press(activity, KeyEvent.KEYCODE_DPAD_UP);
            assertPlays(activity, stream("302.ts"));
            TestSupport.press(activity, KeyEvent.KEYCODE_DPAD_UP);
            assertPlays(activity, stream("303.ts"));
            TestSupport.press(activity, KeyEvent.KEYCODE_DPAD_UP);
            assertPlays(activity, stream("302.ts"));
            assertPanel(activity, "7", "Teen Planet");
            TestSupport.press(activity, KeyEvent.KEYCODE_DPAD_UP);
            assertPlays(activity, stream("101.ts"));
            // Channel 7 now opens the copy and not the group row: the next Up goes to 101 rather
            // than to 303.
            TestSupport.press(activity, KeyEvent.KEYCODE_7);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertPlays(activity, stream("302.ts"));
            TestSupport.press(activity, KeyEvent.KEYCODE_DPAD_UP);
            assertPlays(activity, stream("101.ts"));
        } finally {
            // FavouriteManger is a singleton that outlives the test, so the copy is removed even
            // when an assertion fails.
            FavouriteManger.getInstance().removeFromFavourite("302");
        }
    }

    /** OK opens the overlay. */
    @Test
    public void okOpensOverlay() throws Exception {
        final ExoPlayerActivityNew activity = open("101");
        TestSupport.press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        TestSupport.waitFor(() -> overlay(activity) != null && overlay(activity).isVisible());
    }

    /** The code dialog repeats the request with the code; "remember" is stored once it plays. */
    @Test
    public void protectedChannelAsksForCode() throws Exception {
        // openController makes 203 the last channel by calling get_url with the code. The
        // activity's own request carries no code, so it must ask for one.
        ExoPlayerActivityNew activity = open("203");
        AlertDialog first = codeDialog(null);
        // A wrong code brings a second dialog. "Remember" is ticked, but appAutoProtect is still
        // unset afterwards: it is only stored once the channel plays.
        enterCode(first, "0000");
        AlertDialog second = codeDialog(first);
        assertFalse(prefs().contains("appAutoProtect"));
        enterCode(second, "1234");
        assertPlays(activity, stream("203.ts"));
        assertEquals("1234", prefs().getString("protect_code", ""));
        assertTrue(prefs().getBoolean("appAutoProtect", false));
    }

    /** startChannelURL sends the stored code on its own only with auto-protect on. */
    @Test
    public void storedCodeSentOnlyWithAutoProtect() throws Exception {
        // Both values are stored before the activity opens, so the first request for 203 already
        // carries the code and no dialog appears.
        prefs().edit().putString("protect_code", "1234").putBoolean("appAutoProtect", true).commit();
        ExoPlayerActivityNew activity = open("203");
        assertPlays(activity, stream("203.ts"));
        prefs().edit().putBoolean("appAutoProtect", false).commit();
        // With a stored code the list includes 203 as number 6 (News 1 to 3, Movies 201, 202,
        // 203), so PAGE_DOWN steps back from 203 to 202.
        TestSupport.press(activity, KeyEvent.KEYCODE_PAGE_DOWN);
        assertPlays(activity, stream("202.ts"));
        // Number 6 is 203 again. With auto-protect now off, the stored code is not sent, so a code
        // dialog shows and 202 keeps playing.
        TestSupport.press(activity, KeyEvent.KEYCODE_6);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        codeDialog(null);
        assertEquals(stream("202.ts"), uri(activity));
    }

    /** onStartChannelURL toasts an error answer without keeping it, and plays the first part of a URL answer with the scheme cut at its slash. */
    @Test
    public void channelUrlAnswers() throws Exception {
        ExoPlayerActivityNew activity = open("101");
        assertPlays(activity, stream("101.ts"));
        // The answers are fed straight into the callback, so no server request is involved. The
        // error's message becomes the toast, and the stream that was playing stays.
        activity.onStartChannelURL(null, new JSONObject("{\"error\":{\"code\":\"2\",\"message\":\"Unknown channel\"}}"), null);
        assertEquals("Unknown channel", ShadowToast.getTextOfLatestToast());
        assertEquals(stream("101.ts"), uri(activity));
        // Only the text before the first space is played. The "/ts" between the scheme and "://"
        // is dropped, which leaves a plain http URL.
        activity.onStartChannelURL(null, new JSONObject("{\"url\":\"http/ts://10.0.0.1:8080/live/7.ts a:1\"}"), null);
        assertEquals("http://10.0.0.1:8080/live/7.ts", uri(activity));
    }

    /** A programme plays from its start with the EPG strip; the seek keys move the archive time. */
    @Test
    public void archivePlaysAndSeeks() throws Exception {
        final ExoPlayerActivityNew activity = open("101");
        assertPlays(activity, stream("101.ts"));
        // The overlay is opened first because onPlayEpg is the call it makes for an EPG row. The
        // overlay then closes on its own about a second later.
        TestSupport.press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        TestSupport.waitFor(() -> overlay(activity) != null);
        settle();
        List<EpgItem> epg = new ArrayList<>();
        EpgItem item = new EpgItem();
        item.setStart("1700000000");
        item.setFinish("1700003600");
        item.setName("News Hour");
        epg.add(item);
        // The single programme covers 1700000000 to 1700003600 seconds, and its start becomes the
        // gmt parameter of the 101 archive URL.
        activity.onPlayEpg("101", "1700000000", null, epg);
        assertPlays(activity, stream("101/index.m3u8?gmt=1700000000"));
        PlayerView view = activity.findViewById(R.id.exo);
        assertEquals(1700000000L, view.getEpgStartSeconds());
        assertEquals("News Hour", view.getEpgChannelData().get(0).getName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestSupport.waitFor(() -> overlay(activity) == null);
        // Each seek key moves the archive time by 60 seconds: forward gives 1700000060, then
        // rewind twice gives 1700000000 and 1699999940, the last one before the programme's own
        // start.
        TestSupport.press(activity, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        assertPlays(activity, stream("101/index.m3u8?gmt=1700000060"));
        TestSupport.press(activity, KeyEvent.KEYCODE_MEDIA_REWIND);
        assertPlays(activity, stream("101/index.m3u8?gmt=1700000000"));
        TestSupport.press(activity, KeyEvent.KEYCODE_MEDIA_REWIND);
        assertPlays(activity, stream("101/index.m3u8?gmt=1699999940"));
        // A channel key leaves the archive for the live .ts stream of the next channel. After that
        // the seek key no longer changes the URI.
        TestSupport.press(activity, KeyEvent.KEYCODE_PAGE_UP);
        assertPlays(activity, stream("102.ts"));
        TestSupport.press(activity, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        settle();
        assertEquals(stream("102.ts"), uri(activity));
    }

    /** A stopped player resumes where it was; a new channel or a new intent's URL plays from the start. */
    @Test
    public void newStreamsStartAtTheirDefaultPosition() throws Exception {
        // A controller is kept so that the test can drive pause, stop, restart and new intents on
        // the same activity.
        ActivityController<ExoPlayerActivityNew> controller = openController("101");
        ExoPlayerActivityNew activity = controller.get();
        assertPlays(activity, stream("101.ts"));
        // Window 0 at 5000 ms. After the stop and restart below the player resumes there rather
        // than at the start.
        player(activity).seekTo(0, 5000);
        controller.pause().stop().restart().resume();
        assertEquals(5000, player(activity).getContentPosition());
        TestSupport.press(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertPlays(activity, stream("102.ts"));
        assertEquals(0, player(activity).getContentPosition());
        // Pausing before newIntent matches what a running activity goes through when an intent
        // reaches it. The URL extra alone decides the stream.
        controller.pause().newIntent(new Intent(activity, ExoPlayerActivityNew.class)
                .putExtra(ExoPlayerActivityNew.URL, stream("303.ts"))).resume();
        assertPlays(activity, stream("303.ts"));
    }

    /** A channel chosen in the overlay closes it, also after Back or a stop within the second, while the list's selection waits. */
    @Test
    public void overlayClosesAfterBackOrStop() throws Exception {
        ActivityController<ExoPlayerActivityNew> controller = openController("101");
        final ExoPlayerActivityNew activity = controller.get();
        openOverlay(activity);
        // Playing a channel as the overlay does starts a one-second delay before the overlay
        // closes. Back within that second must not keep the overlay, or the channel, from taking
        // effect.
        activity.onPlayChannel("102", null, false);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertPlays(activity, stream("102.ts"));
        openOverlay(activity);
        activity.onPlayChannel("101", null, false);
        // While the activity is stopped the pending close does not happen, and the overlay is
        // still there after the second has passed. It goes only once the activity resumes and
        // another second passes.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(overlay(activity) != null);
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestSupport.waitFor(() -> overlay(activity) == null);
    }

    /** Rebuffering after playback offers the slow-connection dialog, which opens the speed test. */
    @Test
    public void rebufferingOffersSpeedTest() throws Exception {
        ExoPlayerActivityNew activity = open("101");
        // The dialog comes from the app's own player listener, so it is checked right after
        // rebuffer's idle() has run its posted work.
        rebuffer(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof SlowConnectionDialog && dialog.isShowing());
        dialog.findViewById(R.id.btnSpeedtest).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SpeedtestActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** The slow-connection dialog stays away within 30 minutes of the last. */
    @Test
    public void slowDialogLimits() throws Exception {
        ExoPlayerActivityNew activity = open("101");
        rebuffer(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof SlowConnectionDialog);
        // Closing the first dialog starts the 30-minute window. A second rebuffer in that window
        // leaves the dialog hidden.
        dialog.findViewById(R.id.btnClose).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        rebuffer(activity);
        assertFalse(dialog.isShowing());
    }

    /** A film URL from the film screen plays in archive mode, and the next overlay opens at that film. */
    @Test
    public void filmPlaysAndOverlayOpensAtFilm() throws Exception {
        TestSupport.signIn("demo", "demo1234");
        // The film URL is asked from the server directly, as the film screen would, and handed to
        // the player in the intent.
        String url = new JSONObject(get("vod_geturl?fileid=1001&format=mp4")).getString("url");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExoPlayerActivityNew.class);
        intent.putExtra(ExoPlayerActivityNew.URL, url);
        intent.putExtra(ExoPlayerActivityNew.FILM_ID, "1");
        // Archive mode with a FILM_ID makes the channel keys do nothing, so the URI is unchanged
        // after Up. OK then shows the film fragment in place of the channel list.
        intent.putExtra(ExoPlayerActivityNew.LAUNCH_MODE_EXTRA, ExoPlayerActivityNew.LAUNCH_MODE_ARCHIVE);
        final ExoPlayerActivityNew activity = Robolectric.buildActivity(ExoPlayerActivityNew.class, intent).setup().get();
        assertPlays(activity, url);
        settle();
        TestSupport.press(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(url, uri(activity));
        TestSupport.press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.contentLeft) instanceof VODItemFragment);
    }

    /** A key remapped in the key mapper acts as the key it stands for. */
    @Test
    public void remappedKeyActsAsItsFunction() throws Exception {
        final ExoPlayerActivityNew activity = open("101");
        KeyManager keys = KeyManager.getInstance(activity);
        List<KeyItem> items = keys.getDefaultConfigList();
        // Every default entry whose base code is DPAD_CENTER is given BUTTON_A as its code, and
        // the list is saved, so BUTTON_A should act as OK.
        for (KeyItem item : items) {
            if (item.getBaseCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
                item.setCode(KeyEvent.KEYCODE_BUTTON_A);
            }
        }
        keys.saveConfig(items);
        try {
            TestSupport.press(activity, KeyEvent.KEYCODE_BUTTON_A);
            TestSupport.waitFor(() -> overlay(activity) != null);
        } finally {
            // KeyManager keeps the saved mapping beyond this test, so the defaults are saved back
            // even when the wait fails.
            keys.saveConfig(keys.getDefaultConfigList());
        }
    }

    /** The deprecated player starts the last channel; channel keys and digits switch it. */
    @Test
    public void deprecatedPlayerSwitchesChannels() throws Exception {
        // Without protect_code, so only an unprotected channel such as 101 can be made the last
        // one here.
        TestSupport.signIn("demo", "demo1234");
        get("get_url?cid=101");
        ActivityController<ExoPlayerActivity> controller = Robolectric.buildActivity(ExoPlayerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ExoPlayerActivity.class)).setup();
        final ExoPlayerActivity activity = controller.get();
        TestSupport.waitFor(() -> player(activity) != null && player(activity).getPlayWhenReady());
        settle();
        TestSupport.press(activity, KeyEvent.KEYCODE_DPAD_UP);
        // Channel switches are seen through the server's channel_last answer, not through the
        // player URI as in the other tests.
        TestSupport.waitFor(() -> get("channel_last").contains("\"102\""));
        assertPanel(activity, "2", "City News");
        TestSupport.press(activity, KeyEvent.KEYCODE_6);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        TestSupport.waitFor(() -> get("channel_last").contains("\"301\""));
        assertPanel(activity, "6", "Cartoon Land");
        // The error answer is passed in directly. The toasts are reset only after it, so
        // shownToastCount counts only what the next Up key brings.
        activity.onStartChannelURL(null, new JSONObject("{\"error\":{\"code\":\"2\",\"message\":\"Unknown channel\"}}"), null);
        final SimpleExoPlayer before = player(activity);
        ShadowToast.reset();
        TestSupport.press(activity, KeyEvent.KEYCODE_DPAD_UP);
        // Switching builds a new player instance, so the wait compares identities rather than
        // URIs.
        TestSupport.waitFor(() -> player(activity) != before);
        assertEquals(0, ShadowToast.shownToastCount());
        // After destroy the player is left idle, not released into another state.
        controller.pause().stop().destroy();
        assertEquals(Player.STATE_IDLE, player(activity).getPlaybackState());
    }

    /** The deprecated player without a server: no last channel, and the channel keys do nothing. */
    @Test
    public void deprecatedPlayerWithoutServer() throws Exception {
        // Signing in still needs the server, so it is stopped only afterwards. The activity then
        // gets no last channel, and PAGE_UP has no list to step through.
        TestSupport.signIn("demo", "demo1234");
        server.stop();
        ExoPlayerActivity activity = Robolectric.buildActivity(ExoPlayerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ExoPlayerActivity.class)).setup().get();
        settle();
        TestSupport.press(activity, KeyEvent.KEYCODE_PAGE_UP);
        assertNull(player(activity));
    }

    /** Signs in, makes cid the server's last channel (none when null), opens the player and waits for its requests. */
    private ExoPlayerActivityNew open(String cid) throws Exception {
        // Passes cid on unchanged to openController, which does the sign-in, the optional
        // last-channel call and the settling.
        return openController(cid).get();
    }

    private ActivityController<ExoPlayerActivityNew> openController(String cid) throws Exception {
        // Each call signs in afresh, and the returned intent is what the activity is built with.
        Intent intent = TestSupport.signIn("demo", "demo1234");
        // get_url with the code makes cid the server's last channel, even for the protected 203.
        if (cid != null) {
            get("get_url?cid=" + cid + "&protect_code=1234");
        }
        ActivityController<ExoPlayerActivityNew> controller = Robolectric.buildActivity(ExoPlayerActivityNew.class, intent).setup();
        // Waits for the activity's start-up requests, such as last channel and URL, before the
        // caller presses any keys.
        settle();
        return controller;
    }

    /** OK opens the overlay; it settles once its list has loaded, its selection still on its way to the EPG. */
    private static void openOverlay(final ExoPlayerActivityNew activity) {
        // Returns once the overlay exists and its requests are answered, while the selection's
        // delayed EPG load may still be pending.
        TestSupport.press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        TestSupport.waitFor(() -> overlay(activity) != null);
        settle();
    }

    /** Waits until every progress dialog is gone: the app's requests have been answered. */
    private static void settle() {
        // Looks at every dialog shown so far, not only the latest, because several progress
        // dialogs may overlap.
        TestSupport.waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                    return false;
                }
            }
            return true;
        });
    }

    /**
     * The "\A" delimiter makes next() return the whole body in one piece. An empty body makes
     * next() throw instead of returning "".
     */
    private String get(String call) throws Exception {
        try (InputStream in = new URL(server.url() + "/api/json/" + call).openStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    private String stream(String path) {
        return server.url() + "/stream/" + path;
    }

    private static SharedPreferences prefs() {
        return AppPreferences.getPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * The overlay is found by its tag. After its closing delay it is gone, which the tests check
     * with null.
     */
    private static Fragment overlay(ExoPlayerActivityNew activity) {
        return activity.getSupportFragmentManager().findFragmentByTag(ExoPlayerActivityNew.OVERLAY_TAG);
    }

    /**
     * Null until the activity has given the PlayerView a player.
     */
    private static SimpleExoPlayer player(Activity activity) {
        return (SimpleExoPlayer) ((PlayerView) activity.findViewById(R.id.exo)).getPlayer();
    }

    /**
     * Null while there is no player or no media source yet, so the waits below can poll it before
     * anything plays.
     */
    private static String uri(Activity activity) {
        SimpleExoPlayer player = player(activity);
        return player == null || player.getMediaSource() == null ? null : player.getMediaSource().getUri().toString();
    }

    /**
     * waitFor signals a timeout with an AssertionError. Repeating the check as assertEquals turns
     * that into a message with the expected and the actual URI.
     */
    private static void assertPlays(final Activity activity, final String expected) {
        try {
            TestSupport.waitFor(() -> expected.equals(uri(activity)));
        } catch (AssertionError e) {
            assertEquals(expected, uri(activity));
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The panel must be visible with the number and the name. Its programme line must be non-empty
     * with a time such as "20:00 - 21:00".
     */
    private static void assertPanel(Activity activity, String index, String name) {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llChannel).getVisibility());
        assertEquals(index, text(activity, R.id.tvChannelIndex));
        assertEquals(name, text(activity, R.id.ListItemTitle));
        assertFalse(text(activity, R.id.ListItemDescription).isEmpty());
        assertTrue(text(activity, R.id.ListItemTime).matches("\\d\\d:\\d\\d - \\d\\d:\\d\\d"));
    }

    /** Waits for a showing code dialog other than the one given (progress dialogs are AlertDialogs too). */
    private static AlertDialog codeDialog(final AlertDialog previous) {
        // Progress dialogs are AlertDialogs too, so only a dialog holding the etPass field counts.
        // When several match, the last one shown is kept.
        final AlertDialog[] found = new AlertDialog[1];
        TestSupport.waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog != previous && dialog.isShowing() && dialog.findViewById(R.id.etPass) != null) {
                    found[0] = (AlertDialog) dialog;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * The code goes into etPass, "remember" is ticked each time, and the positive button sends the
     * request again.
     */
    private static void enterCode(AlertDialog dialog, String code) {
        ((EditText) dialog.findViewById(R.id.etPass)).setText(code);
        ((CheckBox) dialog.findViewById(R.id.chbPass)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The player reports ready, then (through the app's listener) buffering again. */
    private static void rebuffer(final ExoPlayerActivityNew activity) {
        // Waits for a real READY first so the app has seen playback start. Then every registered
        // listener is told READY and then BUFFERING, which the app takes as rebuffering.
        TestSupport.waitFor(() -> player(activity) != null && player(activity).getPlaybackState() == Player.STATE_READY);
        for (Player.EventListener listener : player(activity).getListeners()) {
            listener.onPlayerStateChanged(true, Player.STATE_READY);
            listener.onPlayerStateChanged(true, Player.STATE_BUFFERING);
        }
        // Runs the work the listener posted to the main looper, such as showing the
        // slow-connection dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
