/*
 * Robolectric tests open the player activity's overlay against a local IptvServer, started before
 * each test and stopped after it, and drive its film mode: grid paging, filters, sort, search,
 * favourites and a film's details. Most checks read the vod_list queries the catalogue logs under
 * OverlayVodFragment's tag, in log order, so exact request sequences can be compared. Favourites
 * are seeded and read through direct HTTP calls to the server rather than through the app. The
 * nested Host activity carries the older genre, genre-film and film screens. Their own logged
 * requests are read the same way. Restarting the server on its port is how the tests produce a
 * lost session.
 */
package tv.quavonia.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import iptv.quavonia.tv.R;
import standin.IptvServer;
import tv.quavonia.app.overlay.OverlayFragment;
import tv.quavonia.app.overlay.OverlayTVChannelsFragment;
import tv.quavonia.app.overlay.OverlayVodFragment;
import tv.quavonia.app.overlay.data.IdNameItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The overlay's film mode, its filters, favourites and details, and the older film screens. */
@RunWith(RobolectricTestRunner.class)
public class FilmJobsTest {

    /** A caller of the older film screens: an activity holding the container they add to. */
    public static class Host extends AppCompatActivity {
        /**
         * Builds a bare FrameLayout with the container id as the whole content, because the older
         * screens add themselves into that id. The genre screen, with an empty argument, is added
         * only when there is no saved state; on a recreate the fragment manager restores its own
         * copy, so no duplicate is added.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            container.setId(R.id.container);
            setContentView(container);
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.container, VODGenresFragment.newInstance("")).commit();
            }
        }
    }

    /**
     * Not final: restartServer swaps in a new instance, and tearDown stops whichever one is
     * current.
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

    /**
     * setup() runs the activity through create, start and resume with the intent signIn returned.
     * The wait then holds until the overlay container actually contains an OverlayFragment, since
     * it is added after the activity is up.
     */
    private static ExoPlayerActivityNew openOverlay(String login, String pass) {
        final ExoPlayerActivityNew a = Robolectric.buildActivity(ExoPlayerActivityNew.class,
                TestSupport.signIn(login, pass)).setup().get();
        TestSupport.waitFor(() -> a.getSupportFragmentManager().findFragmentById(R.id.overlay) instanceof OverlayFragment);
        return a;
    }

    /** Signs in as demo and presses the film button of the overlay the player opens. */
    private static ExoPlayerActivityNew openFilms() {
        // This account has the vod service; the novod account in filmButtonNeedsTheVodService does
        // not.
        final ExoPlayerActivityNew a = openOverlay("demo", "demo1234");
        a.findViewById(R.id.ibVideo).performClick();
        // Waits for a bound row, not just the RecyclerView, so the first page has arrived and been
        // laid out before any test reads names.
        TestSupport.waitFor(() -> a.findViewById(R.id.rvVOD) != null
                && ((RecyclerView) a.findViewById(R.id.rvVOD)).getChildCount() > 0);
        return a;
    }

    /** The queries of the catalogue's vod_list requests so far, decoded. */
    private static List<String> vodQueries() {
        // Log order is request order, which lets tests assert whole sequences such as page 1 then
        // page 2.
        List<String> queries = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(OverlayVodFragment.TAG)) {
            if (item.msg.startsWith("Get VOD: ")) {
                // Keeps only the text after the first '?' and percent-decodes it, so an encoded
                // "genre%5B%5D=2" reads "genre[]=2". A message with no '?' gives indexOf -1, and
                // substring(0) keeps the whole message.
                queries.add(Uri.decode(item.msg.substring(item.msg.indexOf('?') + 1)));
            }
        }
        return queries;
    }

    /**
     * Matches the query anywhere in the log, not only as the latest request.
     */
    private static void waitForQuery(final String query) {
        TestSupport.waitFor(() -> vodQueries().contains(query));
    }

    /**
     * Reads only the children currently attached to the group; for a RecyclerView that means bound
     * rows, not every item in the adapter.
     */
    private static List<String> names(ViewGroup group, int textId) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            names.add(((TextView) group.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return names;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Searches the whole decor view, so views inside the overlay's fragments are found as well.
     */
    private static String text(AppCompatActivity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /**
     * An empty adapter gives position -1. Idling the main looper lets layout run, along with any
     * next-page request a newly visible row sets off.
     */
    private static void scrollToEnd(RecyclerView rv) {
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
        ShadowLooper.idleMainLooper();
    }

    private static void click(ListView list, int position) {
        // A fresh row view from the adapter stands in for the clicked child, and the position
        // doubles as the id, so the list's item click listener runs without the row being on
        // screen.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * Polls until a fragment with that tag has been added; a fragment of another type under the
     * tag fails the cast.
     */
    private static DialogFragment dialog(final AppCompatActivity a, final String tag) {
        TestSupport.waitFor(() -> a.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Opens a filter row's SelectDialog, ticks the named entries and applies. */
    private static ListView choose(final AppCompatActivity a, int rowId, String... names) {
        // For example, choose(a, R.id.llFilterGenre, "Drama", "Thriller") opens the genre dialog,
        // clicks those two entries once each and presses Apply. Names missing from the list are
        // simply not clicked.
        a.findViewById(rowId).performClick();
        // Every filter row's selection dialog is looked up under the same tag, "types".
        DialogFragment select = dialog(a, "types");
        final ListView list = select.getDialog().findViewById(R.id.list);
        // Entries load asynchronously, so wait until the adapter has any before scanning it.
        TestSupport.waitFor(() -> list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (Arrays.asList(names).contains(((IdNameItem) list.getAdapter().getItem(i)).getName())) {
                click(list, i);
            }
        }
        select.getDialog().findViewById(R.id.btnApply).performClick();
        // Waiting for the tag to disappear matters: otherwise the next choose call could find the
        // closing dialog still registered as "types".
        TestSupport.waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("types") == null);
        return list;
    }

    private String serverGet(String call) throws Exception {
        // A plain GET straight to the server's JSON API, bypassing the app. The body is decoded as
        // UTF-8 and the stream is closed by try-with-resources.
        try (InputStream in = new URL(server.url() + "/api/json/" + call).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The film button opens the grid, newest first; scrolling to its end loads the next page until one is empty. */
    @Test
    public void catalogueShowsPagesAsTheGridIsScrolled() {
        ExoPlayerActivityNew a = openFilms();
        final RecyclerView rv = a.findViewById(R.id.rvVOD);
        final List<String> inserted = new ArrayList<>();
        // Records each non-empty insertion as "start+count". For example "20+5" means five rows
        // were appended after the first twenty.
        rv.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                if (itemCount > 0) {
                    inserted.add(positionStart + "+" + itemCount);
                }
            }
        });
        assertEquals(Arrays.asList("Kingdom of Salt", "Laugh Factory", "Robo Pals", "Signal Lost", "Quiet Harbor"),
                names(rv, R.id.name).subList(0, 5));
        // The scroll is repeated on every poll so each newly arrived page is scrolled past in
        // turn, until page 4 has been asked for.
        TestSupport.waitFor(() -> {
            scrollToEnd(rv);
            return vodQueries().contains("page=4&type=last");
        });
        // Three more scrolls past the end, followed by an exact four-query list, show that no
        // request follows page 4.
        for (int i = 0; i < 3; i++) {
            scrollToEnd(rv);
        }
        assertEquals(Arrays.asList("page=1&type=last", "page=2&type=last", "page=3&type=last", "page=4&type=last"),
                vodQueries());
        assertTrue(inserted.contains("20+5"));
        assertEquals(25, rv.getAdapter().getItemCount());
        assertEquals("The Snow Queen Returns", text(rv.getChildAt(rv.getChildCount() - 1), R.id.name));
    }

    /** Paging rule: a new search pages from its page 2 again, whatever was paged before. */
    @Test
    public void newSearchPagesFromTheStartAgain() {
        ExoPlayerActivityNew a = openFilms();
        final RecyclerView rv = a.findViewById(R.id.rvVOD);
        // Waiting for page 2 first ensures paging had already advanced before the search starts.
        waitForQuery("page=2&type=last");
        ((EditText) a.findViewById(R.id.etFilterText)).setText("night");
        a.findViewById(R.id.btnFilterSearch).performClick();
        waitForQuery("page=1&type=last&query=night");
        // Queries are counted from the search's first page on, ignoring whatever the initial
        // listing asked for.
        final int before = vodQueries().indexOf("page=1&type=last&query=night");
        // Exactly two requests belong to the search: its pages 1 and 2.
        TestSupport.waitFor(() -> vodQueries().size() == before + 2);
        ((EditText) a.findViewById(R.id.etFilterText)).setText("");
        a.findViewById(R.id.btnFilterSearch).performClick();
        // Rows that come into view may ask for the next page at once, so later pages may follow.
        TestSupport.waitFor(() -> vodQueries().size() >= before + 4 && rv.getAdapter().getItemCount() >= 20);
        assertEquals(Arrays.asList("page=1&type=last&query=night", "page=2&type=last&query=night",
                "page=1&type=last", "page=2&type=last"), vodQueries().subList(before, before + 4));
    }

    /** Without the vod service the film button leaves the channel list. */
    @Test
    public void filmButtonNeedsTheVodService() {
        // This account lacks the vod service, so the click must leave the channel fragment in the
        // left pane and send no vod_list request.
        ExoPlayerActivityNew a = openOverlay("novod", "novod1234");
        a.findViewById(R.id.ibVideo).performClick();
        // Runs anything the click posted before the state is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.contentLeft) instanceof OverlayTVChannelsFragment);
        assertTrue(vodQueries().isEmpty());
    }

    /** Each filter, the sort and the search reload page 1 with the whole query; the labels name the choices. */
    @Test
    public void filtersSortAndSearchReloadPageOne() {
        ExoPlayerActivityNew a = openFilms();
        // Grows one step at a time. After two steps it is "&vod_type[]=1&genre[]=2&genre[]=4", and
        // each new page-1 query must carry every filter chosen so far.
        String filters = "";
        // Each row holds the filter row id, its label id, the query fragment it should add, and
        // the entry names to tick.
        Object[][] steps = {
                {R.id.llFilterType, R.id.tvFilterType, "vod_type[]=1", new String[]{"Films"}},
                {R.id.llFilterGenre, R.id.tvFilterGenre, "genre[]=2&genre[]=4", new String[]{"Drama", "Thriller"}},
                {R.id.llFilterYear, R.id.tvFilterYear, "year[]=2000", new String[]{"2000 - 2009"}},
                {R.id.llFilterKinopoisk, R.id.tvFilterKinipoisk, "kinopoisk[]=6", new String[]{"6 - 6.9"}},
                {R.id.llFilterImdb, R.id.tvFilterImdb, "imdb[]=6", new String[]{"6 - 6.9"}}};
        for (Object[] step : steps) {
            String[] choice = (String[]) step[3];
            choose(a, (Integer) step[0], choice);
            filters += "&" + step[2];
            waitForQuery("page=1&type=last" + filters);
            // The label joins the chosen names with ", ", for example "Drama, Thriller".
            assertEquals(String.join(", ", choice), text(a, (Integer) step[1]));
        }
        final RecyclerView rv = a.findViewById(R.id.rvVOD);
        TestSupport.waitFor(() -> names(rv, R.id.name).equals(Arrays.asList("Midnight Express Mail", "Night Shift")));

        a.findViewById(R.id.llSort).performClick();
        // The sort row opens a platform AlertDialog. Item 1 with the positive button changes the
        // query's type from last to best.
        AlertDialog sort = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(sort).clickOnItem(1);
        sort.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForQuery("page=1&type=best" + filters);
        assertEquals("Best", text(a, R.id.tvSort));

        ((EditText) a.findViewById(R.id.etFilterText)).setText("shift ");
        a.findViewById(R.id.btnFilterSearch).performClick();
        waitForQuery("page=1&type=best&query=shift" + filters);
        TestSupport.waitFor(() -> names(rv, R.id.name).equals(Arrays.asList("Night Shift")));
    }

    /** Rules: the dialog shows the earlier choice ticked, the left key clears it, and a cancelled sort changes nothing. */
    @Test
    public void selectDialogKeepsChoicesAndCancelledSortKeepsOrder() {
        ExoPlayerActivityNew a = openFilms();
        choose(a, R.id.llFilterGenre, "Comedy");
        // Comedy alone produces genre id 1.
        waitForQuery("page=1&type=last&genre[]=1");

        a.findViewById(R.id.llFilterGenre).performClick();
        DialogFragment select = dialog(a, "types");
        final ListView list = select.getDialog().findViewById(R.id.list);
        // The genre dialog has eight entries. Entry 0 is Comedy, still ticked from the earlier
        // choice.
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 8);
        assertTrue(((IdNameItem) list.getAdapter().getItem(0)).getSelected());
        // An up event of the left key on the list clears the tick of entry 0.
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        assertFalse(((IdNameItem) list.getAdapter().getItem(0)).getSelected());
        select.getDialog().findViewById(R.id.btnApply).performClick();
        ShadowLooper.idleMainLooper();
        // With nothing ticked, the label falls back to the "all" string.
        assertEquals(a.getString(R.string.all), text(a, R.id.tvFilterGenre));
        final RecyclerView rv = a.findViewById(R.id.rvVOD);
        // The initial page 1 sits at index 0, so requiring the last "page=1&type=last" beyond
        // index 0 proves a new reload. A page 2 after it with 20 rows shows paging restarted.
        TestSupport.waitFor(() -> vodQueries().lastIndexOf("page=2&type=last") > vodQueries().lastIndexOf("page=1&type=last")
                && vodQueries().lastIndexOf("page=1&type=last") > 0 && rv.getAdapter().getItemCount() == 20);

        // Cancelling the sort with the negative button must keep the "Newest" label and send no
        // request, which the unchanged count checks.
        int requests = vodQueries().size();
        a.findViewById(R.id.llSort).performClick();
        AlertDialog sort = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(sort).clickOnItem(1);
        sort.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Newest", text(a, R.id.tvSort));
        assertEquals(requests, vodQueries().size());
    }

    /** The favourites button shows the server's favourites, without paging; the all button goes back. */
    @Test
    public void favouritesListAndBackToAll() throws Exception {
        ExoPlayerActivityNew a = openFilms();
        // Ids 3 and 16 are added on the server directly; the grid must then show exactly those two
        // films.
        serverGet("vod_favadd?id=3");
        serverGet("vod_favadd?id=16");
        final RecyclerView rv = a.findViewById(R.id.rvVOD);
        a.findViewById(R.id.btnFav).performClick();
        TestSupport.waitFor(() -> names(rv, R.id.name).equals(Arrays.asList("Paper Moon Cafe", "Wild North")));
        assertTrue(a.findViewById(R.id.btnFav).isActivated());
        // Scrolling the favourites to their end must add no vod_list request, since favourites are
        // not paged.
        int requests = vodQueries().size();
        scrollToEnd(rv);
        assertEquals(requests, vodQueries().size());

        a.findViewById(R.id.btnAll).performClick();
        // The all button's first new request is page 1 of the newest listing, found at index
        // requests.
        TestSupport.waitFor(() -> vodQueries().size() > requests && rv.getChildCount() >= 10);
        assertEquals("page=1&type=last", vodQueries().get(requests));
        assertEquals("Kingdom of Salt", text(rv.getChildAt(0), R.id.name));
        assertTrue(a.findViewById(R.id.btnAll).isActivated());
    }

    /** Opens the details of the grid's first film and comes back with the Back key; returns the new grid. */
    private static RecyclerView detailsAndBack(final ExoPlayerActivityNew a) {
        ((RecyclerView) a.findViewById(R.id.rvVOD)).getChildAt(0).findViewById(R.id.focusedVod).performClick();
        // The video list of the details screen having rows marks the details as loaded.
        TestSupport.waitFor(() -> a.findViewById(R.id.vodItemVideoList) != null
                && ((ViewGroup) a.findViewById(R.id.vodItemVideoList)).getChildCount() > 0);
        TestSupport.press(a, KeyEvent.KEYCODE_BACK);
        TestSupport.waitFor(() -> a.findViewById(R.id.rvVOD) != null
                && ((RecyclerView) a.findViewById(R.id.rvVOD)).getChildCount() > 0);
        // The grid is looked up again after Back rather than reused, since the caller treats it as
        // a new view.
        return a.findViewById(R.id.rvVOD);
    }

    /** Back from details shows the same films once each, in the grid's mode, and pages on only past them. */
    @Test
    public void backFromDetailsKeepsTheGridAndItsMode() throws Exception {
        final ExoPlayerActivityNew a = openFilms();
        final RecyclerView rv = a.findViewById(R.id.rvVOD);
        TestSupport.waitFor(() -> {
            scrollToEnd(rv);
            // Pages 1 to 4 have loaded and the grid holds 25 films before the details are opened.
            return vodQueries().contains("page=4&type=last") && rv.getAdapter().getItemCount() == 25;
        });
        int requests = vodQueries().size();
        final RecyclerView back = detailsAndBack(a);
        waitForQuery("page=5&type=last");
        // After Back, the only new request is page 5. The grid keeps its 25 films once each and
        // pages on from where it stopped, rather than from page 1.
        assertEquals(Arrays.asList("page=5&type=last"), vodQueries().subList(requests, vodQueries().size()));
        assertEquals(25, back.getAdapter().getItemCount());
        assertTrue(a.findViewById(R.id.btnAll).isActivated());

        serverGet("vod_favadd?id=3");
        serverGet("vod_favadd?id=16");
        a.findViewById(R.id.btnFav).performClick();
        TestSupport.waitFor(() -> names(back, R.id.name).equals(Arrays.asList("Paper Moon Cafe", "Wild North")));
        final RecyclerView favs = detailsAndBack(a);
        assertEquals(Arrays.asList("Paper Moon Cafe", "Wild North"), names(favs, R.id.name));
        assertTrue(a.findViewById(R.id.btnFav).isActivated());
        assertFalse(a.findViewById(R.id.btnAll).isActivated());
        // Favourites, the details and Back together add no vod_list request; only page 5 was asked
        // since the count was taken.
        assertEquals(requests + 1, vodQueries().size());
    }

    private static ExoPlayerActivityNew openFilm(String name) {
        final ExoPlayerActivityNew a = openFilms();
        RecyclerView rv = a.findViewById(R.id.rvVOD);
        // The film must be among the bound rows. Otherwise indexOf gives -1, getChildAt returns
        // null and the click throws.
        rv.getChildAt(names(rv, R.id.name).indexOf(name)).findViewById(R.id.focusedVod).performClick();
        TestSupport.waitFor(() -> a.findViewById(R.id.vodItemVideoList) != null
                && ((ViewGroup) a.findViewById(R.id.vodItemVideoList)).getChildCount() > 0);
        return a;
    }

    /** Details with info rows and poster, favourite add and remove on the server, a format asked and played. */
    @Test
    public void filmDetailsFavouriteAndPlayInChosenFormat() throws Exception {
        final ExoPlayerActivityNew a = openFilm("Quiet Harbor");
        assertEquals("A fisherman's family waits out a long winter.", text(a, R.id.textDescription));
        ViewGroup info = a.findViewById(R.id.vodItemInfoLayout);
        // The first info row's key is the country label. The values follow in the order checked
        // next.
        assertEquals(a.getString(R.string.vod_info_country), text(info.getChildAt(0), R.id.textViewKey));
        assertEquals(Arrays.asList("Norway", "2021", "Drama", "A. Lind", "M. Berg, K. Holm", "104", "7.1", "7.4", "PG-13"),
                names(info, R.id.textViewValue));
        final ImageView poster = a.findViewById(R.id.imagePoster);
        // The poster loads asynchronously, so wait for a drawable.
        TestSupport.waitFor(() -> poster.getDrawable() != null);

        final TextView fav = a.findViewById(R.id.btnFav);
        // Each click flips the button text between the add and remove strings once the server has
        // answered. The server's favourite list first contains id 1, which is Quiet Harbor's id,
        // and is then empty.
        fav.performClick();
        TestSupport.waitFor(() -> fav.getText().toString().equals(a.getString(R.string.title_fav_del)));
        assertTrue(serverGet("vod_favlist").contains("\"id\":\"1\""));
        fav.performClick();
        TestSupport.waitFor(() -> fav.getText().toString().equals(a.getString(R.string.title_fav_add)));
        assertEquals("{\"rows\":[]}", serverGet("vod_favlist"));

        ViewGroup videos = a.findViewById(R.id.vodItemVideoList);
        // The first video offers two formats, so clicking it opens the "formats" dialog, where
        // child 1 is TS.
        assertEquals("MP4, TS", text(videos.getChildAt(0), R.id.textFormat));
        videos.getChildAt(0).performClick();
        ViewGroup formats = dialog(a, "formats").getDialog().findViewById(R.id.llFormats);
        assertEquals("TS", ((TextView) formats.getChildAt(1)).getText().toString());
        formats.getChildAt(1).performClick();
        // Picking TS starts the player on the server's /vod/1001.ts in archive launch mode with
        // film id 1, and finishes the current activity.
        Intent play = TestSupport.waitForStarted(a);
        assertEquals(ExoPlayerActivityNew.class.getName(), play.getComponent().getClassName());
        assertEquals(server.url() + "/vod/1001.ts", play.getStringExtra(ExoPlayerActivityNew.URL));
        assertEquals("1", play.getStringExtra(ExoPlayerActivityNew.FILM_ID));
        assertEquals(ExoPlayerActivityNew.LAUNCH_MODE_ARCHIVE, play.getIntExtra(ExoPlayerActivityNew.LAUNCH_MODE_EXTRA, -1));
        assertTrue(a.isFinishing());
    }

    /** Rules: a video with one format plays without asking. */
    @Test
    public void singleFormatVideoPlaysWithoutAsking() {
        ExoPlayerActivityNew a = openFilm("Station Nine");
        ViewGroup videos = a.findViewById(R.id.vodItemVideoList);
        // Station Nine has three videos. The second has a single format, so it plays at once and
        // no "formats" dialog is added.
        assertEquals(3, videos.getChildCount());
        videos.getChildAt(1).performClick();
        Intent play = TestSupport.waitForStarted(a);
        assertNull(a.getSupportFragmentManager().findFragmentByTag("formats"));
        assertEquals(server.url() + "/vod/1302.mp4", play.getStringExtra(ExoPlayerActivityNew.URL));
    }

    /** Error path: a lost session on the film screen starts the relogin screen. */
    @Test
    public void lostSessionStartsRelogin() {
        ExoPlayerActivityNew a = openFilms();
        // After the restart the app's session is no longer known to the server. The next search
        // must start ReloginActivity.
        restartServer();
        a.findViewById(R.id.btnFilterSearch).performClick();
        assertEquals(ReloginActivity.class.getName(), TestSupport.waitForStarted(a).getComponent().getClassName());
    }

    /** Error path: a search without an answer shows no films. */
    @Test
    public void searchWithoutAnswerShowsNoFilms() {
        assertNoFilmsWithoutAnswer(R.id.btnFilterSearch);
    }

    /** Error path: the favourites without an answer show no films. */
    @Test
    public void favouritesWithoutAnswerShowNoFilms() {
        assertNoFilmsWithoutAnswer(R.id.btnFav);
    }

    /** The film grid, once the server has stopped and the given button has asked it. */
    private void assertNoFilmsWithoutAnswer(int button) {
        ExoPlayerActivityNew a = openFilms();
        final RecyclerView rv = a.findViewById(R.id.rvVOD);
        // Stopping without a restart means requests get no answer at all. The grid must then empty
        // instead of keeping the old films.
        server.stop();
        a.findViewById(button).performClick();
        TestSupport.waitFor(() -> rv.getAdapter().getItemCount() == 0);
    }

    /** Hosted by a caller, types and genres (a type reloads the genres), a genre's paged films, a film's details. */
    @Test
    public void olderFilmScreensInACallersContainer() {
        TestSupport.signIn("demo", "demo1234");
        final Host host = Robolectric.buildActivity(Host.class).setup().get();
        final RadioGroup types = host.findViewById(R.id.radioGroup);
        final ListView genres = host.findViewById(R.id.listView);
        // The older screen shows four types and eight genres for the default type.
        TestSupport.waitFor(() -> types.getChildCount() == 4 && genres.getAdapter().getCount() == 8);
        assertEquals("Cartoons", ((TextView) types.getChildAt(3)).getText().toString());

        // Type 3, Cartoons, reloads the genres to four. The checked radio button's id equals the
        // type id, 3.
        types.getChildAt(3).performClick();
        TestSupport.waitFor(() -> genres.getAdapter().getCount() == 4);
        assertEquals(3, types.getCheckedRadioButtonId());
        assertEquals("Family", text(genres.getAdapter().getView(1, null, genres), R.id.textGenre));
        // Family is genre 5. Opening it moves the container to the genre-film screen, which asks
        // pages 1 and 2 with type=best.
        click(genres, 1);

        TestSupport.waitFor(() -> host.getSupportFragmentManager().findFragmentById(R.id.container) instanceof VODGenreFragment);
        final ListView films = host.findViewById(R.id.listView);
        // The logged page-2 request marks the point where paging has reached its end.
        TestSupport.waitFor(() -> ShadowLog.getLogsForTag("VODGenreFragment").toString().contains("page=2"));
        TestSupport.waitFor(() -> films.getAdapter().getCount() == 4);
        assertEquals(Arrays.asList("type=best&genre=5&vod_type=3&page=1", "type=best&genre=5&vod_type=3&page=2"), genreRequests());
        assertEquals("The Snow Queen Returns", text(films.getAdapter().getView(0, null, films), R.id.textName));

        click(films, 0);
        TestSupport.waitFor(() -> host.getSupportFragmentManager().findFragmentById(R.id.container) instanceof VODItemFragment
                && ((ViewGroup) host.findViewById(R.id.vodItemVideoList)).getChildCount() == 1);
        assertEquals("The Snow Queen Returns", text(host, R.id.textName));
    }

    /** The queries of the genre screen's vod_list requests so far. */
    private static List<String> genreRequests() {
        // Unlike vodQueries these are not percent-decoded. Any message that mentions vod_list
        // counts.
        List<String> requests = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VODGenreFragment")) {
            if (item.msg.contains("vod_list")) {
                requests.add(item.msg.substring(item.msg.indexOf('?') + 1));
            }
        }
        return requests;
    }

    private void restartServer() {
        // The same port is kept so the app still reaches the server. The fresh instance is what
        // the tests rely on to make the session lost.
        int port = server.port();
        server.stop();
        server = IptvServer.start(port);
    }

    private static ActivityController<Host> openHost() {
        TestSupport.signIn("demo", "demo1234");
        final ActivityController<Host> host = Robolectric.buildActivity(Host.class).setup();
        // Besides four types and eight genres, the latest dialog shown must have closed. This
        // requires that some dialog was shown by then.
        TestSupport.waitFor(() -> ((RadioGroup) host.get().findViewById(R.id.radioGroup)).getChildCount() == 4
                && ((ListView) host.get().findViewById(R.id.listView)).getAdapter().getCount() == 8
                && !ShadowDialog.getLatestDialog().isShowing());
        return host;
    }

    /** Opens the genre Family with all types: its 7 films, and the empty page 2 that ends them. */
    private static ListView openFamily(final Host host) {
        // With all types, list position 4 is Family: genre 5, vod_type all. Its 7 films fit on
        // page 1, and the empty page 2 ends them.
        click((ListView) host.findViewById(R.id.listView), 4);
        TestSupport.waitFor(() -> host.getSupportFragmentManager().findFragmentById(R.id.container) instanceof VODGenreFragment
                && genreRequests().contains("type=best&genre=5&vod_type=all&page=2"));
        // The list is taken from the fragment now in the container, so the earlier screen's list
        // with the same id is not matched.
        final ListView films = host.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.listView);
        TestSupport.waitFor(() -> films.getAdapter().getCount() == 7 && types(host).getChildCount() == 4);
        return films;
    }

    private static RadioGroup types(Host host) {
        return host.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.radioGroup);
    }

    /** Rules: a type picked after the last page of another pages on again. */
    @Test
    public void typePickedAfterTheLastPagePagesOn() {
        Host host = openHost().get();
        openFamily(host);
        types(host).getChildAt(3).performClick();
        // Family's paging had ended. Picking type 3 must still ask page 2 of the new type, so the
        // end of one type does not stop the next.
        TestSupport.waitFor(() -> genreRequests().contains("type=best&genre=5&vod_type=3&page=2"));
    }

    /** A type whose page meets a lost session shows that type's films after the relogin, not the old ones. */
    @Test
    public void typeAfterALostSessionLoadsAfterRelogin() {
        ActivityController<Host> host = openHost();
        final ListView films = openFamily(host.get());
        restartServer();
        // The type change meets the lost session and starts the relogin screen. After a new
        // sign-in, pause and resume must load type 3's four films instead of Family's.
        types(host.get()).getChildAt(3).performClick();
        assertEquals(ReloginActivity.class.getName(), TestSupport.waitForStarted(host.get()).getComponent().getClassName());
        TestSupport.signIn("demo", "demo1234");
        host.pause().resume();
        TestSupport.waitFor(() -> films.getAdapter().getCount() == 4);
        assertEquals("The Snow Queen Returns", text(films.getAdapter().getView(0, null, films), R.id.textName));
    }

    /** Error path: a genre page that got no answer is asked again once the server answers. */
    @Test
    public void pageWithoutAnswerIsAskedAgain() {
        ActivityController<Host> host = openHost();
        server.stop();
        click((ListView) host.get().findViewById(R.id.listView), 4);
        // With the server stopped, waits for at least two toasts to be shown.
        TestSupport.waitFor(() -> ShadowToast.shownToastCount() >= 2);
        restartServer();
        TestSupport.signIn("demo", "demo1234");
        // Resuming after a new sign-in asks the unanswered page again, and the list reaches
        // Family's 7 films.
        host.pause().resume();
        final ListView films = host.get().findViewById(R.id.listView);
        TestSupport.waitFor(() -> films.getAdapter().getCount() == 7);
    }

    /** Error path: a type whose first page gets no answer shows no films of the old type. */
    @Test
    public void typeWithoutAnswerDropsTheOldFilms() {
        Host host = openHost().get();
        final ListView films = openFamily(host);
        server.stop();
        types(host).getChildAt(3).performClick();
        // The new type's first page gets no answer, and the list must drop Family's rows instead
        // of keeping them.
        TestSupport.waitFor(() -> films.getChildCount() == 0);
    }

    /** Rules: a tap on the loading row below the films opens nothing. */
    @Test
    public void loadingRowOpensNothing() {
        final Host host = openHost().get();
        click(openFamily(host), 0);
        TestSupport.waitFor(() -> host.getSupportFragmentManager().findFragmentById(R.id.container) instanceof VODItemFragment
                && ((ViewGroup) host.findViewById(R.id.vodItemVideoList)).getChildCount() > 0);
        restartServer();
        // The session is lost while the details are open. Back returns to the genre screen, and
        // waitForStarted waits for the activity it then starts.
        TestSupport.press(host, KeyEvent.KEYCODE_BACK);
        final ListView films = host.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.listView);
        TestSupport.waitForStarted(host);
        // Position 7 follows the seven films: it is the loading row. Clicking it must leave the
        // genre screen in the container.
        View footer = films.getAdapter().getView(7, null, films);
        assertTrue(footer.isShown());
        click(films, 7);
        ShadowLooper.idleMainLooper();
        assertTrue(host.getSupportFragmentManager().findFragmentById(R.id.container) instanceof VODGenreFragment);
    }
}
