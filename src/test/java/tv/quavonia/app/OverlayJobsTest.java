package tv.quavonia.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import iptv.quavonia.tv.R;
import standin.IptvServer;
import tv.quavonia.app.content.EpgItem;
import tv.quavonia.app.content.HeaderWithIndex;
import tv.quavonia.app.content.TvHeader;
import tv.quavonia.app.overlay.OverlayCategoriesFragment;
import tv.quavonia.app.overlay.OverlayChannelItem;
import tv.quavonia.app.overlay.OverlayFavouriteItem;
import tv.quavonia.app.overlay.OverlayTVChannelsFragment;
import tv.quavonia.app.utils.FavouriteManger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The overlay as ExoPlayerActivityNew opens it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class OverlayJobsTest {

    private static final String NO_FAVOURITES = "H:Favourites H:News 1:101 2:102 3:103 H:Movies 4:201 5:202 H:Kids 6:301 7:302 8:303";

    private IptvServer server;
    private ExoPlayerActivityNew activity;
    private long openedAt;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        // FavouriteManger is a singleton: Robolectric keeps it, and its list, from test to test.
        for (String id : FavouriteManger.getInstance().getFavouritesList()) {
            FavouriteManger.getInstance().removeFromFavourite(id);
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Group headers, running numbers, favourite copies at the head; 203 is protected. */
    @Test
    public void channelListShowsGroupsNumbersAndFavouritesFirst() {
        FavouriteManger.getInstance().addToFavourite("202");
        assertEquals("H:Favourites F5:202 H:News 1:101 2:102 3:103 H:Movies 4:201 5:202 H:Kids 6:301 7:302 8:303",
                rows(openOverlay()));
    }

    /** The protected channel is listed, and numbered, only with the stored protect code. */
    @Test
    public void protectedChannelNeedsStoredCode() {
        AppPreferences.getPreferences(RuntimeEnvironment.getApplication()).edit().putString("protect_code", "1234").commit();
        assertEquals("H:Favourites H:News 1:101 2:102 3:103 H:Movies 4:201 5:202 6:203 H:Kids 7:301 8:302 9:303",
                rows(openOverlay()));
    }

    /** An answer without groups shows an error and keeps no rows. */
    @Test
    public void channelListWithoutGroupsShowsError() throws Exception {
        OverlayTVChannelsFragment fragment = listWithoutLogin();
        fragment.onLoadChannelData(null, new JSONObject("{}"), null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.toast_error_load_channels), ShadowToast.getTextOfLatestToast());
        assertEquals(0, fragment.getChannelList().getAdapter().getCount());
    }

    /** A reused row bound to a channel without an icon shows no logo. */
    @Test
    public void reusedRowDropsLogo() throws Exception {
        OverlayTVChannelsFragment fragment = listWithoutLogin();
        fragment.onLoadChannelData(null, new JSONObject("{\"groups\":[{\"name\":\"News\",\"channels\":[{\"id\":\"101\",\"icon\":\"/img/channel/101.png\"},{\"id\":\"102\"}]}]}"), null);
        ListView list = fragment.getChannelList();
        View row = OlderJobsTest.logoShown(list.getAdapter().getView(2, null, list));
        assertNull(OlderJobsTest.logo(list.getAdapter().getView(3, row, list)));
    }

    /** The list alone in a host; before a login the server answers code 12, so its own load keeps no rows. */
    private static OverlayTVChannelsFragment listWithoutLogin() {
        OlderJobsTest.Host host = Robolectric.buildActivity(OlderJobsTest.Host.class).setup().get();
        OverlayTVChannelsFragment fragment = OverlayTVChannelsFragment.newInstance(null, null);
        host.show(fragment);
        TestSupport.waitForStarted(host);
        return fragment;
    }

    /** The favourite key adds the selected channel's copy at the head, and removes it again. */
    @Test
    public void favouriteKeyTogglesSelectedChannel() {
        ListView list = openOverlay();
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_PASTE);
        assertEquals("[101]", FavouriteManger.getInstance().getFavouritesList().toString());
        assertEquals("H:Favourites F1:101 " + NO_FAVOURITES.substring(13), rows(list));
        assertEquals(View.VISIBLE, favMark(list, 3));
        assertEquals(View.GONE, favMark(list, 4));
        press(KeyEvent.KEYCODE_PASTE);
        assertEquals("[]", FavouriteManger.getInstance().getFavouritesList().toString());
        assertEquals(NO_FAVOURITES, rows(list));
        assertEquals(View.GONE, favMark(list, 2));
    }

    /**
     * Favourites: copies in stored order, group positions moved past them for the categories, and
     * a channel played from its copy reopens the overlay at the copy.
     */
    @Test
    public void favouriteCopiesKeepOrderShiftGroupsAndReopenAtCopy() {
        FavouriteManger.getInstance().addToFavourite("202");
        FavouriteManger.getInstance().addToFavourite("101");
        assertEquals("H:Favourites F5:202 F1:101 " + NO_FAVOURITES.substring(13), rows(openOverlay()));
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        playing("/stream/202.ts");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(1, channelList().getSelectedItemPosition());
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        ListView categories = categories();
        List<String> groups = new ArrayList<>();
        for (int i = 0; i < categories.getCount(); i++) {
            HeaderWithIndex header = (HeaderWithIndex) categories.getItemAtPosition(i);
            groups.add(header.index + ":" + header.name);
        }
        assertEquals("[0:Favourites, 3:News, 7:Movies, 10:Kids]", groups.toString());
    }

    /** Left opens the categories; a pick shows the channel list at that group. */
    @Test
    public void leftKeyOpensCategoriesAndPickShowsGroup() {
        openOverlay();
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        ListView categories = categories();
        assertEquals(4, categories.getCount());
        categories.performItemClick(null, 2, 2);
        ListView list = channelList();
        assertEquals(5, list.getSelectedItemPosition());
        assertEquals("Movies", ((TvHeader) list.getSelectedItem()).getName());
    }

    /** The selected channel's EPG for today with the running programme marked; other days. */
    @Test
    public void selectedChannelShowsEpgByDay() {
        openOverlay();
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        View pane = epgPane("World News 24");
        final ListView epg = pane.findViewById(R.id.tvChannelEpgList);
        assertDay(pane, 0);
        assertRunningMarked(epg);
        pane.findViewById(R.id.actionNavPrev).performClick();
        assertDay(pane, -1);
        pane.findViewById(R.id.actionNavNext).performClick();
        assertDay(pane, 0);
        pane.findViewById(R.id.actionNavNext).performClick();
        assertDay(pane, 1);
        assertRunningMarked(epg);
    }

    /** An EPG row plays from the archive only on an archive channel and once started. */
    @Test
    public void epgRowPlaysArchiveOnlyWhenItMay() {
        openOverlay();
        for (int i = 0; i < 4; i++) {
            press(KeyEvent.KEYCODE_DPAD_DOWN);
        }
        // 103 has no archive: its rows take no click.
        assertFalse(((ListView) epgPane("Info Channel").findViewById(R.id.tvChannelEpgList)).performItemClick(null, 0, 0));
        press(KeyEvent.KEYCODE_DPAD_UP);
        press(KeyEvent.KEYCODE_DPAD_UP);
        View pane = epgPane("World News 24");
        ListView epg = pane.findViewById(R.id.tvChannelEpgList);
        pane.findViewById(R.id.actionNavNext).performClick();
        assertDay(pane, 1);
        // Tomorrow's last programme has not started: nothing plays and the overlay stays.
        epg.performItemClick(null, epg.getCount() - 1, epg.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(ExoPlayerActivityNew.OVERLAY_TAG).isVisible());
        pane.findViewById(R.id.actionNavPrev).performClick();
        assertDay(pane, 0);
        epg.performItemClick(null, 0, 0);
        playing("/stream/101/index.m3u8?gmt=" + start(epg, 0));
    }

    /** Enter plays the channel live and closes the overlay; OK opens it again there; watch. */
    @Test
    public void enterAndWatchButtonPlayLive() {
        openOverlay();
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        playing("/stream/102.ts");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(ExoPlayerActivityNew.OVERLAY_TAG));
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("City News", ((OverlayChannelItem) channelList().getSelectedItem()).getName());
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        epgPane("Info Channel").findViewById(R.id.tv_watch_item).performClick();
        playing("/stream/103.ts");
    }

    /** Logout asks, then opens the login screen with userLogout, which keeps it from signing in again. */
    @Test
    public void logoutAsksThenOpensLogin() {
        openOverlay();
        activity.findViewById(R.id.ibLogout).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(activity.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra(LoginActivity.USER_LOGOUT, false));
    }

    /**
     * Waits for the pane to show the day so many days from today, by the clock when the overlay
     * opened or now (midnight may pass meanwhile), with that day's programmes.
     */
    private void assertDay(final View pane, int days) {
        final ListView epg = pane.findViewById(R.id.tvChannelEpgList);
        final TextView date = pane.findViewById(R.id.tvChannelEpgDate);
        final List<String> labels = Arrays.asList(label(openedAt, days), label(System.currentTimeMillis(), days));
        TestSupport.waitFor(() -> labels.contains(date.getText().toString()) && epg.getCount() > 0
                && date.getText().toString().equals(label(start(epg, 0) * 1000, 0)));
    }

    private static String label(long millis, int days) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(millis);
        day.add(Calendar.DATE, days);
        return new SimpleDateFormat("dd.MM.yy").format(day.getTime());
    }

    private static long start(ListView epg, int i) {
        return Long.parseLong(((EpgItem) epg.getItemAtPosition(i)).getStart());
    }

    /** The last row started by the given time, or -1. */
    private static int running(ListView epg, long millis) {
        int running = -1;
        for (int i = 0; i < epg.getCount(); i++) {
            if (start(epg, i) * 1000 <= millis) {
                running = i;
            }
        }
        return running;
    }

    /** The pane marks, in the running programme's colour, the row running when its rows came: after the overlay opened. */
    private void assertRunningMarked(ListView epg) {
        shadowOf(Looper.getMainLooper()).idle();
        List<Integer> marked = new ArrayList<>();
        for (int i = 0; i < epg.getCount(); i++) {
            View row = epg.getAdapter().getView(i, null, epg);
            if (((TextView) row.findViewById(R.id.rowText)).getCurrentTextColor() == 0xFF36A0C0) {
                marked.add(i);
            }
        }
        int row = marked.isEmpty() ? -1 : marked.get(0);
        assertTrue(marked.toString(), marked.size() <= 1
                && running(epg, openedAt) <= row && row <= running(epg, System.currentTimeMillis()));
    }

    private static int favMark(ListView list, int position) {
        return list.getAdapter().getView(position, null, list).findViewById(R.id.ivFav).getVisibility();
    }

    /** The EPG pane the selection opens once it has stayed put for a second. */
    private View epgPane(final String channel) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        final View[] pane = new View[1];
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.contentRight);
                pane[0] = f == null ? null : f.getView();
                return pane[0] != null && ((ListView) pane[0].findViewById(R.id.tvChannelEpgList)).getCount() > 0
                        && channel.equals(((TextView) pane[0].findViewById(R.id.tvChannelName)).getText().toString());
            }
        });
        return pane[0];
    }

    private ListView categories() {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getSupportFragmentManager().findFragmentById(R.id.contentLeft) instanceof OverlayCategoriesFragment;
            }
        });
        return activity.getSupportFragmentManager().findFragmentById(R.id.contentLeft).getView().findViewById(R.id.lvCategories);
    }

    /** Waits until the player is prepared with the stand-in's stream URL ending in the given part. */
    private void playing(final String stream) {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                SimpleExoPlayer player = (SimpleExoPlayer) ((PlayerView) activity.findViewById(R.id.exo)).getPlayer();
                return player != null && player.getMediaSource() != null
                        && player.getMediaSource().getUri().toString().equals(server.url() + stream);
            }
        });
    }

    /** Rows as "H:header", "N:id" (N the running number) and "FN:id" for favourite copies. */
    private static String rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Object row = list.getItemAtPosition(i);
            if (row instanceof TvHeader) {
                rows.add("H:" + ((TvHeader) row).getName());
            } else {
                OverlayChannelItem channel = (OverlayChannelItem) row;
                rows.add((channel instanceof OverlayFavouriteItem ? "F" : "") + channel.getIndex() + ":" + channel.getId());
            }
        }
        return String.join(" ", rows);
    }

    private void press(int key) {
        TestSupport.press(activity, key);
    }

    /** Signs in; with no last channel the player opens the overlay itself. */
    private ListView openOverlay() {
        openedAt = System.currentTimeMillis();
        activity = TestSupport.openPlayer().get();
        return channelList();
    }

    private ListView channelList() {
        final ListView[] list = new ListView[1];
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.contentLeft);
                list[0] = f instanceof OverlayTVChannelsFragment ? ((OverlayTVChannelsFragment) f).getChannelList() : null;
                return list[0] != null && list[0].getCount() > 0;
            }
        });
        return list[0];
    }
}
