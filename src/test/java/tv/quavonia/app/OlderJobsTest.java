/*
 * Robolectric tests host the older channel screens and the overlay EPG fragment in the nested Host
 * activity, with a local IptvServer started before each test and stopped after it. Host implements
 * both listener interfaces, records each select, play and EPG call as a string in calls, and keeps
 * the headers last passed to onDataLoaded. Tests sign in first, or skip the sign-in so the server
 * answers code 12 and the screen starts relogin. Some feed JSON straight into a fragment's load
 * callbacks to check how rows are bound.
 */
package tv.quavonia.app;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import iptv.quavonia.tv.R;
import standin.IptvServer;
import tv.quavonia.app.content.ChannelItem;
import tv.quavonia.app.content.EpgItem;
import tv.quavonia.app.content.HeaderWithIndex;
import tv.quavonia.app.overlay.OnPlayListener;
import tv.quavonia.app.overlay.OverlayTVChannelEPGFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The older channel screens, hosted by a caller's activity that holds the container. */
@RunWith(RobolectricTestRunner.class)
public class OlderJobsTest {

    /** The caller: an activity with the container, the EPG screen's OnPlayListener and the list's listener. */
    public static class Host extends AppCompatActivity
            implements OnPlayListener, RedesignTVChannelsFragment.OnTvChannelsFragmentListener {
        /**
         * Compared through toString in call order, for example "[select 201, play 201]".
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Null until the channel list delivers its headers. The tests poll it as the sign that the
         * list has loaded.
         */
        ArrayList<HeaderWithIndex> headers;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            container.setId(R.id.container);
            setContentView(container);
        }

        void show(Fragment fragment) {
            // Adds rather than replaces, so in code12StartsRelogin the second screen sits on top
            // of the first.
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }

        @Override
        public void onPlayChannel(String channelId, String startDate, boolean isFav) {
            // startDate may be null and then prints as "null", as in "channel 201 null".
            calls.add("channel " + channelId + " " + startDate);
        }

        @Override
        public void onPlayEpg(String channelId, String startDate, String endDate, List<EpgItem> epgItems) {
            calls.add("epg " + channelId + " " + startDate);
        }

        @Override
        public void onDataLoaded(ArrayList<HeaderWithIndex> listDataHeader) {
            headers = listDataHeader;
        }

        @Override
        public void onSelect(ChannelItem channelItem) {
            calls.add("select " + channelItem.getId());
        }

        @Override
        public void onPlay(ChannelItem channelItem) {
            calls.add("play " + channelItem.getId());
        }

        @Override
        public void onKeyDown() {
        }
    }

    private IptvServer server;
    private Host host;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
    }

    /**
     * Signing in before the activity is built means the screens it hosts find a session.
     */
    private void signInAndHost() {
        TestSupport.signIn("demo", "demo1234");
        host = Robolectric.buildActivity(Host.class).setup().get();
    }

    private void waitForHeaders() {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.headers != null;
            }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** TVChannelsFragment lists the groups; a channel opens its EPG, which asks the host to play live or from the archive. */
    @Test
    public void groupsThenChannelEpg() {
        signInAndHost();
        host.show(TVChannelsFragment.newInstance());
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ExpandableListView list = host.findViewById(R.id.tvChannelsList);
                // Waits for the adapter to report three channel groups.
                return list != null && list.getExpandableListAdapter().getGroupCount() == 3;
            }
        });
        ExpandableListView list = host.findViewById(R.id.tvChannelsList);
        assertEquals("Movies", list.getExpandableListAdapter().getGroup(1));
        list.expandGroup(1);
        // Only group 1 is expanded, so flat position 0 is the News header, 1 the Movies header,
        // and 2 the first Movies channel, Cinema One, id 201.
        list.performItemClick(null, 2, 0);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView epg = host.findViewById(R.id.tvChannelEpgList);
                return epg != null && epg.getAdapter().getCount() > 0;
            }
        });
        assertEquals("Cinema One", ((TextView) host.findViewById(R.id.tvChannelName)).getText().toString());
        host.findViewById(R.id.tv_watch_item).performClick();
        final ListView epg = host.findViewById(R.id.tvChannelEpgList);
        // The first programme's start for the current day is kept. Navigating back a day is then
        // detected by that start changing.
        final String today = ((EpgItem) epg.getItemAtPosition(0)).getStart();
        host.findViewById(R.id.actionNavPrev).performClick();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !((EpgItem) epg.getItemAtPosition(0)).getStart().equals(today);
            }
        });
        // Clicking a programme of the earlier day reaches onPlayEpg with that programme's start.
        // It follows the watch button's onPlayChannel call, whose start is null.
        epg.performItemClick(null, 0, 0);
        String start = ((EpgItem) epg.getItemAtPosition(0)).getStart();
        assertEquals("[channel 201 null, epg 201 " + start + "]", host.calls.toString());
    }

    /** RedesignTVChannelsFragment with the caller's listener: headers, categories, select and play. */
    @Test
    public void redesignListReachesListener() {
        signInAndHost();
        host.show(RedesignTVChannelsFragment.newInstance(host));
        waitForHeaders();
        ListView list = host.findViewById(R.id.tvChannelsList);
        assertEquals(3, host.headers.size());
        assertEquals("Movies", host.headers.get(1).name);
        // Headers are rows in the flat list. Movies starts at row 4, after the News header and its
        // channels.
        assertEquals(4, (int) host.headers.get(1).index);

        // The left key opens the category dialog. Choosing category 1 closes it and moves the
        // selection to the Movies header row, 4.
        TestSupport.press(host, KeyEvent.KEYCODE_DPAD_LEFT);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView categories = dialog.findViewById(R.id.lvCategories);
        assertEquals(3, categories.getAdapter().getCount());
        categories.performItemClick(null, 1, 1);
        assertFalse(dialog.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Enter on a header row reaches no listener method.
        TestSupport.press(host, KeyEvent.KEYCODE_ENTER);
        assertEquals("[]", host.calls.toString());
        assertEquals(4, list.getSelectedItemPosition());

        // One step down reaches the first Movies channel. After a second of idling, Enter selects
        // it and then plays it, in that order.
        TestSupport.press(host, KeyEvent.KEYCODE_DPAD_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestSupport.press(host, KeyEvent.KEYCODE_ENTER);
        assertEquals("[select 201, play 201]", host.calls.toString());
    }

    /** A stored protect code asks for show=all with it: the protected channel is listed and the later headers move. */
    @Test
    public void storedProtectCodeListsProtectedChannel() {
        signInAndHost();
        // With a stored protect code the list asks for all channels. A protected channel appears,
        // so the third header moves to row 8 and row 7 holds channel 203.
        AppPreferences.getPreferences(host).edit().putString("protect_code", "1234").commit();
        host.show(RedesignTVChannelsFragment.newInstance(host));
        waitForHeaders();
        assertEquals(8, (int) host.headers.get(2).index);
        ListView list = host.findViewById(R.id.tvChannelsList);
        assertEquals("203", ((ChannelItem) list.getItemAtPosition(7)).getId());
    }

    /** Before a login the server answers code 12: both screens start the relogin screen. */
    @Test
    public void code12StartsRelogin() {
        // No sign-in here, so each screen gets code 12, starts ReloginActivity and never delivers
        // headers.
        host = Robolectric.buildActivity(Host.class).setup().get();
        host.show(TVChannelsFragment.newInstance());
        assertEquals(ReloginActivity.class.getName(), TestSupport.waitForStarted(host).getComponent().getClassName());
        host.show(RedesignTVChannelsFragment.newInstance(host));
        assertEquals(ReloginActivity.class.getName(), TestSupport.waitForStarted(host).getComponent().getClassName());
        assertEquals(null, host.headers);
    }

    /** In two-pane mode a channel row's play icon reaches the caller's onPlay. */
    @Test
    public void twoPanePlayIconReachesListener() {
        signInAndHost();
        // twoPane is a static flag, so it is reset in finally to keep other tests on the one-pane
        // layout even if a step throws.
        AppMain.twoPane = true;
        try {
            host.show(RedesignTVChannelsFragment.newInstance(host));
            waitForHeaders();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            ListView list = host.findViewById(R.id.tvChannelsList);
            // Row 2 is the second News channel, 102. Its play icon reaches onPlay without any key
            // press.
            list.getChildAt(2).findViewById(R.id.tv_item_next_icon).performClick();
        } finally {
            AppMain.twoPane = false;
        }
        assertEquals("[play 102]", host.calls.toString());
    }

    /** Before a login the server answers code 12: the host holds the screen, which keeps no rows. */
    private void hostWithoutLogin(Fragment fragment) {
        // Without a sign-in the screen starts relogin and keeps no rows. The caller then feeds it
        // JSON directly.
        host = Robolectric.buildActivity(Host.class).setup().get();
        host.show(fragment);
        TestSupport.waitForStarted(host);
    }

    /** A recycled row bound to a channel without an icon shows no logo. */
    @Test
    public void recycledRowDropsLogo() throws Exception {
        RedesignTVChannelsFragment list = RedesignTVChannelsFragment.newInstance(null);
        hostWithoutLogin(list);
        // The adapter puts the News header at row 0, channel 101, which has an icon, at row 1, and
        // channel 102, which has none, at row 2.
        list.onLoadChannelData(null, new JSONObject("{\"groups\":[{\"name\":\"News\",\"channels\":[{\"id\":\"101\",\"icon\":\"/img/channel/101.png\"},{\"id\":\"102\"}]}]}"), null);
        ListAdapter rows = list.getChannelList().getAdapter();
        View row = logoShown(rows.getView(1, null, list.getChannelList()));
        // Row 1's view is passed back as the convert view for row 2. The logo it showed must be
        // cleared.
        assertNull(logo(rows.getView(2, row, list.getChannelList())));
    }

    /** Waits until the row's logo shows its picture. */
    static View logoShown(final View row) {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return logo(row) != null;
            }
        });
        return row;
    }

    /** The picture a row's logo shows, or null. */
    static Bitmap logo(View row) {
        Drawable logo = ((ImageView) row.findViewById(R.id.tv_item_logo_img)).getDrawable();
        // Throws ClassCastException if the image view holds a drawable other than a
        // BitmapDrawable.
        return logo == null ? null : ((BitmapDrawable) logo).getBitmap();
    }

    /** The day came back empty and the next day's first programme arrives: the EPG screen stays, empty. */
    @Test
    public void emptyDayThenNextDay() throws Exception {
        OverlayTVChannelEPGFragment epg = OverlayTVChannelEPGFragment.newInstance("101", "World News 24", 1, "", false);
        hostWithoutLogin(epg);
        // The day's empty answer arrives first, then the next day's single programme. The list
        // must stay empty rather than show it.
        epg.onLoadChannelEpgData(null, new JSONObject("{\"epg\":[]}"), null);
        epg.onLoadChannelEpgDataNext(null, new JSONObject("{\"epg\":[{\"ut_start\":\"100\",\"progname\":\"A\"}]}"), null);
        assertEquals(0, ((ListView) epg.getView().findViewById(R.id.tvChannelEpgList)).getAdapter().getCount());
    }
}
