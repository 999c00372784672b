/*
 * Plays live or archive TV streams full screen with ExoPlayer, with channels picked from an
 * overlay fragment, by remote keys or by typed numbers. At creation the channel list is fetched
 * into listDataChild with favourite copies at its head, and either the intent's URL plays at once
 * or the server's last channel is requested. Every channel start asks the server for a stream
 * address, stores it in mUrl and has initializePlayer build a fresh player from it, while
 * lifecycle callbacks release and rebuild the player and keep window, position, auto-play and
 * track parameters. mType, mTmpChannelId and tmpTs record the last request so a protect code
 * dialog can repeat it, and mFromFav with currentChannelPosFromList lets channel paging find the
 * entry that is playing.
 */
package tv.quavonia.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.offline.StreamKey;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.RandomTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.DebugTextViewHelper;
import com.google.android.exoplayer2.ui.ExoEpgItem;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.ErrorMessageProvider;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.util.Util;
import com.google.gson.Gson;

import iptv.quavonia.tv.R;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.quavonia.app.content.EpgItem;
import tv.quavonia.app.content.ProtectDialogs;
import tv.quavonia.app.dialogs.SlowConnectionDialog;
import tv.quavonia.app.keymapper.KeyManager;
import tv.quavonia.app.overlay.OnPlayListener;
import tv.quavonia.app.overlay.OverlayChannelItem;
import tv.quavonia.app.overlay.OverlayFavouriteItem;
import tv.quavonia.app.overlay.OverlayFragment;
import tv.quavonia.app.overlay.OverlayTVChannelEPGFragment;
import tv.quavonia.app.overlay.data.LastChannel;
import tv.quavonia.app.utils.DateFormater;
import tv.quavonia.app.utils.FavouriteManger;
import tv.quavonia.app.utils.Log;

/**
 * An activity that plays media using {@link SimpleExoPlayer}.
 */
public class ExoPlayerActivityNew extends AppCompatActivity
        implements View.OnClickListener, PlaybackPreparer, PlayerControlView.VisibilityListener, ProtectDialogs.ProtectDialogListener, OnPlayListener {

    public static final String ACTION_VIEW_LIST =
            "com.google.android.exoplayer.demo.action.VIEW_LIST";
    public static final String URI_LIST_EXTRA = "uri_list";
    public static final String EXTENSION_EXTRA = "extension";
    public static final String EXTENSION_LIST_EXTRA = "extension_list";
    public static final String SPHERICAL_STEREO_MODE_EXTRA = "spherical_stereo_mode";
    public static final String SPHERICAL_STEREO_MODE_MONO = "mono";
    public static final String SPHERICAL_STEREO_MODE_TOP_BOTTOM = "top_bottom";
    public static final String SPHERICAL_STEREO_MODE_LEFT_RIGHT = "left_right";
    /**
     * initializePlayer reads this extra: when it is absent or "default" it uses adaptive
     * selection, "random" gives random selection, and any other value shows a toast and finishes
     * the activity.
     */
    public static final String ABR_ALGORITHM_EXTRA = "abr_algorithm";
    public static final String ABR_ALGORITHM_DEFAULT = "default";
    public static final String ABR_ALGORITHM_RANDOM = "random";
    /**
     * When either DRM scheme extra is present, initializePlayer sets up a DRM session manager from
     * these extras, and if that setup fails it finishes the activity instead of playing.
     */
    public static final String DRM_SCHEME_EXTRA = "drm_scheme";
    public static final String DRM_LICENSE_URL_EXTRA = "drm_license_url";
    public static final String DRM_KEY_REQUEST_PROPERTIES_EXTRA = "drm_key_request_properties";
    public static final String DRM_MULTI_SESSION_EXTRA = "drm_multi_session";
    public static final String PREFER_EXTENSION_DECODERS_EXTRA = "prefer_extension_decoders";
    /**
     * A non-empty value in the launching intent makes onCreate play that address directly instead
     * of asking the server for the last channel; onNewIntent adopts a new value when one is given.
     */
    public static final String URL = "ExoPlayerActivity:Url";

    /**
     * Archive mode passes the archive time to the player's EPG view and reads the archive format
     * preference; realtime mode lets D-pad up and down page channels.
     */
    public static final int LAUNCH_MODE_ARCHIVE = 1;
    public static final int LAUNCH_MODE_REALTIME = 0;

    public static final String LAUNCH_MODE_EXTRA = "ExoPlayerActivity:Mode";
    /**
     * A non-empty film id makes showOverlay open the film overlay; onPlayEpg and onPlayChannel
     * remove it so later overlays show channels.
     */
    public static final String FILM_ID = "ExoPlayerActivity:film";

    /**
     * When present, the media source is wrapped in an ads media source, provided the ads loader
     * class can be loaded by reflection.
     */
    public static final String AD_TAG_URI_EXTRA = "ad_tag_uri";
    /**
     * Used both as the fragment tag and as the back stack name, so dispatchKeyEvent can find the
     * overlay and a back stack pop removes it.
     */
    public static final String OVERLAY_TAG = "overlay";

    /**
     * Shared by all instances, but only passed on when buildDataSourceFactory(true) is called, and
     * onCreate passes false.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    /**
     * Maps the key codes for 0 to 9 onto their digits; containsKey tells dispatchKeyEvent that a
     * key is a digit and onNum reads the digit.
     */
    private static HashMap<Integer, Integer> numsHas = initNums();


    /**
     * Read only when DRM_SCHEME_EXTRA is absent.
     */
    private static final String DRM_SCHEME_UUID_EXTRA = "drm_scheme_uuid";

    // Saved instance state keys.
    private static final String KEY_TRACK_SELECTOR_PARAMETERS = "track_selector_parameters";
    private static final String KEY_WINDOW = "window";
    private static final String KEY_POSITION = "position";
    private static final String KEY_AUTO_PLAY = "auto_play";
    /**
     * Sent with a delay after each digit key; handling it opens the channel whose index matches
     * the digits typed so far.
     */
    private static final int MESSAGE_TEXT_CHANGED = 100;


    /**
     * Installed as the process-wide default cookie handler in onCreate; it accepts cookies only
     * from the server that sent them.
     */
    private static final CookieManager DEFAULT_COOKIE_MANAGER;

    static {
        DEFAULT_COOKIE_MANAGER = new CookieManager();
        DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    private PlayerView playerView;
    private LinearLayout debugRootView;
    private TextView debugTextView;
    private SimpleExoPlayer player;

    /**
     * Built once in onCreate and used by every media source this activity creates, ad media
     * included.
     */
    private DataSource.Factory dataSourceFactory;
    /**
     * Flat channel list: favourite copies first, then each group's channels in server order. Each
     * list response clears and refills it, and paging, number lookup and showOverlay all walk it.
     */
    private ArrayList<OverlayChannelItem> listDataChild;
    private SharedPreferences mPreferences;
    private String mUrl;
    /**
     * Type of the last stream request, live or archive, so onOkClick can repeat the same kind of
     * request after a protect code is entered.
     */
    private OverlayTVChannelEPGFragment.WatchType mType;

    /**
     * Paging cursor into listDataChild. It follows the playing channel only after onPage has
     * searched for that channel, which it does while mFromFav is non-null.
     */
    int currentChannelPosFromList = 0;
    private String mError;
    /**
     * Id of the channel last requested. It is used to repeat that request, to find the channel's
     * entry when paging and to preselect it in the overlay.
     */
    private String mTmpChannelId;
    private SlowConnectionDialog mSlowConnectionDialog;
    /**
     * Milliseconds of the last slow connection dialog. It starts at 0, so the first check sees a
     * gap of decades and passes the 30 minute limit.
     */
    private long slowConnectionShowTime;
    /**
     * Null until the protect dialog is confirmed. After that, each stream address that arrives
     * writes this save-password choice to appAutoProtect.
     */
    private Boolean tmpSavePass;
    private int LAUNCH_MODE = LAUNCH_MODE_REALTIME;
    /**
     * Archive time of the last archive request, reused when onOkClick repeats that request.
     */
    private String tmpTs;
    /**
     * Archive position in whole seconds, held as a decimal string; seeking adds to it and parses
     * it with Long.valueOf.
     */
    private String mCurrentTime;
    private String mCurrentProtectCode;
    private List<EpgItem> mEpgChannelData;

    /**
     * Created on the thread that builds the activity, so tryOpenChannel runs on that thread and
     * can update views.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case MESSAGE_TEXT_CHANGED:
                    tryOpenChannel();
                    break;
            }
        }
    };
    /**
     * Pause after the last digit, 3000 ms, before the typed number is opened; each new digit
     * restarts it.
     */
    private int mAutoCompleteDelay = DEFAULT_AUTOCOMPLETE_DELAY;
    private static final int DEFAULT_AUTOCOMPLETE_DELAY = 3000;
    private Runnable mActionHide;
    private LinearLayout mLlChannel;
    private TextView mTvNums;
    private TextView mTvLog;
    /**
     * Mirrors the controller's visibility: digit, paging and enter keys act as channel shortcuts
     * only while the controller isn't VISIBLE.
     */
    private int controlsVisibility = View.INVISIBLE;
    /**
     * Non-null only while archive playback started by onPlayEpg is active; the seek listener uses
     * it as the archive channel and does nothing while it is null.
     */
    private String mCurrentChannelId;
    /**
     * Three states: null means no channel start waits to be located by onPage; true or false says
     * whether the channel just started was chosen as a favourite copy.
     */
    private Boolean mFromFav;
    /**
     * Set when closing the overlay had to wait because state was saved; onResume then closes it.
     */
    private boolean mCloseOverlay;

    // Fields used only for ad playback. The ads loader is loaded via reflection.

    private AdsLoader adsLoader;
    private Uri loadedAdTagUri;

    /**
     * Only source errors are checked. The cause chain is followed to its end, so a
     * BehindLiveWindowException wrapped at any depth counts, and onPlayerError answers it by
     * restarting at the default position.
     */
    private static boolean isBehindLiveWindow(ExoPlaybackException e) {
        if (e.type != ExoPlaybackException.TYPE_SOURCE) {
            return false;
        }
        Throwable cause = e.getSourceException();
        while (cause != null) {
            if (cause instanceof BehindLiveWindowException) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    private static HashMap<Integer, Integer> initNums() {
        HashMap<Integer, Integer> nums = new HashMap<>();
        nums.put(KeyEvent.KEYCODE_0, 0);
        nums.put(KeyEvent.KEYCODE_1, 1);
        nums.put(KeyEvent.KEYCODE_2, 2);
        nums.put(KeyEvent.KEYCODE_3, 3);
        nums.put(KeyEvent.KEYCODE_4, 4);
        nums.put(KeyEvent.KEYCODE_5, 5);
        nums.put(KeyEvent.KEYCODE_6, 6);
        nums.put(KeyEvent.KEYCODE_7, 7);
        nums.put(KeyEvent.KEYCODE_8, 8);
        nums.put(KeyEvent.KEYCODE_9, 9);
        return nums;
    }

    /**
     * Hides the status and navigation bars. It is applied again when the player is built and when
     * the slow connection dialog closes, because the navigation bar returns on user interaction.
     */
    private void hideSystemUI() {
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    private MediaSource mediaSource;
    private DefaultTrackSelector trackSelector;
    private DefaultTrackSelector.Parameters trackSelectorParameters;
    private DebugTextViewHelper debugViewHelper;
    private TrackGroupArray lastSeenTrackGroupArray;
    private boolean startAutoPlay;
    /**
     * C.INDEX_UNSET here means no saved position, and initializePlayer then prepares from the
     * stream's default position.
     */
    private int startWindow;
    private long startPosition;

    // Fields used only for DRM.

    private FrameworkMediaDrm mediaDrm;

    // Activity lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideSystemUI();
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }


        // Must exist before any media source is built, since buildMediaSource uses this factory
        // for every stream type.
        dataSourceFactory = buildDataSourceFactory(false);
        // The handler is replaced only when another one is the default, so creating the activity
        // again leaves the installed manager alone.
        if (CookieHandler.getDefault() != DEFAULT_COOKIE_MANAGER) {
            CookieHandler.setDefault(DEFAULT_COOKIE_MANAGER);
        }

        setContentView(R.layout.activity_exo_player2);
        View rootView = findViewById(R.id.activity_main);
        rootView.setOnClickListener(this);
        debugRootView = findViewById(R.id.controls_root);
        debugTextView = findViewById(R.id.debug_text_view);
        mTvLog = findViewById(R.id.tvLog);
        mTvNums = findViewById(R.id.tvNums);
        mLlChannel = findViewById(R.id.llChannel);
        playerView = findViewById(R.id.exo);
        playerView.setControllerVisibilityListener(this);
        playerView.setErrorMessageProvider(new PlayerErrorMessageProvider());
        playerView.requestFocus();

        // This listener replaces the one set a few lines above: it records the visibility that
        // dispatchKeyEvent checks and still calls onVisibilityChange to show or hide the track
        // buttons.
        playerView.setControllerVisibilityListener(new PlayerControlView.VisibilityListener() {
            @Override
            public void onVisibilityChange(int visibility) {
                controlsVisibility = visibility;
                ExoPlayerActivityNew.this.onVisibilityChange(visibility);
            }
        });

        // After recreation the saved position and track parameters are restored; a fresh start
        // clears the position, so playback begins at the stream default with auto-play on.
        if (savedInstanceState != null) {
            trackSelectorParameters = savedInstanceState.getParcelable(KEY_TRACK_SELECTOR_PARAMETERS);
            startAutoPlay = savedInstanceState.getBoolean(KEY_AUTO_PLAY);
            startWindow = savedInstanceState.getInt(KEY_WINDOW);
            startPosition = savedInstanceState.getLong(KEY_POSITION);
        } else {
            trackSelectorParameters = new DefaultTrackSelector.ParametersBuilder().build();
            clearStartPosition();
        }

        listDataChild = new ArrayList<>();
        mPreferences = AppPreferences.getPreferences(ExoPlayerActivityNew.this);


        // The channel list is requested in both cases, so paging and numbers work whether the URL
        // came from the intent or from the last-channel request.
        mUrl = getIntent().getStringExtra(URL);
        if (getIntent().hasExtra(LAUNCH_MODE_EXTRA)) {
            LAUNCH_MODE = getIntent().getIntExtra(LAUNCH_MODE_EXTRA, LAUNCH_MODE_REALTIME);
        }
        getChannels();
        if (!TextUtils.isEmpty(mUrl))
            initializePlayer();
        else
            getUrl();
    }

    @Override
    public void onStart() {
        super.onStart();
        // From API 24 the player lives between onStart and onStop; onPause and onResume handle API
        // 23 and lower, so only one pair builds and releases it.
        if (Util.SDK_INT > 23) {
            initializePlayer();
            if (playerView != null) {
                playerView.onResume();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Util.SDK_INT > 23) {
            if (playerView != null) {
                playerView.onPause();
            }
            releasePlayer();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseAdsLoader();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A live player is read first, so the bundle holds its current window, position and play
        // state rather than stale values.
        updateTrackSelectorParameters();
        updateStartPosition();
        outState.putParcelable(KEY_TRACK_SELECTOR_PARAMETERS, trackSelectorParameters);
        outState.putBoolean(KEY_AUTO_PLAY, startAutoPlay);
        outState.putInt(KEY_WINDOW, startWindow);
        outState.putLong(KEY_POSITION, startPosition);
    }

    // OnClickListener methods

    @Override
    public void onClick(View view) {
    }

    /**
     * Every key is first remapped through KeyManager and only the remapped event goes on. While
     * the overlay is visible, keys go to it, and a left press also opens its categories.
     * Otherwise, when a key is released with the controller hidden, page keys, D-pad up and down
     * in live mode, center or enter, and digits act as channel shortcuts. Releasing center with
     * the controller shown hides it. All other keys go to the view hierarchy and then to the
     * player's media key handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {

        Log.d(this, "dispatchKeyEvent: " + ev.getAction() + " " + ev.getKeyCode());
        KeyManager manager = KeyManager.getInstance(ExoPlayerActivityNew.this);
        // The new event keeps only the action and the mapped key code.
        KeyEvent newEvent = new KeyEvent(ev.getAction(), manager.getKey(ev.getKeyCode()));
        Log.d(this, "dispatchKeyEvent: from settings" + manager.getKey(newEvent.getKeyCode()));
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(OVERLAY_TAG);
        if (fragment != null && fragment.isVisible()) {


            OverlayFragment overlayFragment = (OverlayFragment) fragment;
            if (newEvent.getKeyCode() == manager.getKey(KeyEvent.KEYCODE_DPAD_LEFT)) {
                if (newEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    overlayFragment.showCategories();
                }
            }
            return super.dispatchKeyEvent(newEvent);
        }

        if (newEvent.getAction() == KeyEvent.ACTION_UP && controlsVisibility != View.VISIBLE) {
            if (LAUNCH_MODE == LAUNCH_MODE_REALTIME) {
                // D-pad down steps one entry back and up one entry forward; in archive mode these
                // keys fall through to the views and the player.
                if (newEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                    onPage(-1);
                    return true;
                }
                if (newEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                    onPage(1);
                    return true;
                }


            }
            if (newEvent.getKeyCode() == KeyEvent.KEYCODE_PAGE_DOWN) {
                onPage(-1);
                return true;
            }
            if (newEvent.getKeyCode() == KeyEvent.KEYCODE_PAGE_UP) {
                onPage(1);
                return true;
            }

            if (newEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER ||
                    newEvent.getKeyCode() == manager.getKey(KeyEvent.KEYCODE_ENTER)) {
                android.util.Log.d("Qhash", "showOverlay");
                showOverlay();
                return true;
            }
            if (numsHas.containsKey(newEvent.getKeyCode())) {
                onNum(newEvent.getKeyCode());
                return true;
            }
        } else if (newEvent.getAction() == KeyEvent.ACTION_UP && newEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
            playerView.hideController();
            return true;
        }
        // Keys the activity's views don't consume are tried as media keys, such as play or pause,
        // on the player view.
        return super.dispatchKeyEvent(newEvent) || playerView.dispatchMediaKeyEvent(newEvent);

    }

    /**
     * Requests the channel list; with a stored protect code it adds show=all and that code. The
     * non-cancelable progress dialog stays up while the request runs, and the response goes to
     * onLoadChannelData.
     */
    private void getChannels() {
        mError = "";

        Uri.Builder builder = Uri.parse(AppParams.CHANNEL_LIST_URL).buildUpon();
        if (!mPreferences.getString("protect_code", "").isEmpty())
            builder.appendQueryParameter("show", "all")
                    .appendQueryParameter("protect_code", mPreferences.getString("protect_code", ""));
        String uri = builder.build().toString();

        final ProgressDialog progress = new ProgressDialog(ExoPlayerActivityNew.this);
        progress.setMessage(getString(R.string.progress_channels));
        progress.setCancelable(false);
        progress.setIndeterminate(true);

        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                if (json != null && json.optJSONObject("error") != null) {
                    JSONObject error = json.optJSONObject("error");
                    String code = error.optString("code");
                    // Error code "12" opens ReloginActivity and leaves the current list as it is;
                    // any other error reaches onLoadChannelData, which shows its message.
                    if (code.equals("12")) {
                        updateToken();
                        return;
                    }
                }
                onLoadChannelData(url, json, status);
            }
        };
        AQuery aq = new AQuery(ExoPlayerActivityNew.this);
        aq.progress(progress).ajax(uri, JSONObject.class, cb);

    }

    protected void updateToken() {
        // The relogin screen opens on top of this activity; the request that failed is not
        // repeated here.
        Intent i = new Intent(this, ReloginActivity.class);
        startActivity(i);

    }

    /**
     * Channels are numbered from 1 across all groups in order: two groups of 3 and 2 channels get
     * indexes 1 to 3 and 4 to 5. Empty EPG times become "0", so showChannelInfo parses them to 0
     * and leaves the time out. A response without "groups" leaves the list unchanged.
     */
    public void onLoadChannelData(String url, JSONObject json, AjaxStatus status) {
        try {
            if (json != null) {
                if (json.has("error")) {
                    JSONObject error = json.getJSONObject("error");
                    mError = error.getString("message");
                } else {
                    if (json.has("groups")) {
                        // load groups

                        JSONArray groups = json.getJSONArray("groups");
                        // Clearing drops the old favourite copies too; addFavourites builds them
                        // again from the new list.
                        listDataChild.clear();
                        int pos = 0;

                        for (int c = 0; c < groups.length(); c++) {
                            JSONObject group = groups.getJSONObject(c);
                            if (group != null) {
                                if (group.has("channels")) {
                                    List<OverlayChannelItem> groupItems = new ArrayList<OverlayChannelItem>();
                                    JSONArray groupChannels = group.getJSONArray("channels");
                                    for (int i = 0; i < groupChannels.length(); i++) {
                                        JSONObject channelInfo = groupChannels.getJSONObject(i);
                                        if (channelInfo != null) {
                                            // A channel without an id or with a field of the wrong
                                            // type is skipped here, and the rest of its group
                                            // still loads.
                                            try {
                                                OverlayChannelItem item = new OverlayChannelItem();
                                                item.setIndex(pos + i + 1);
                                                item.setId(channelInfo.getString("id"));
                                                if (channelInfo.has("name"))
                                                    item.setName(channelInfo.getString("name"));
                                                if (channelInfo.has("icon"))
                                                    item.setIcon(channelInfo.getString("icon"));
                                                if (channelInfo.has("epg_progname"))
                                                    item.setEpgProgName(channelInfo.getString("epg_progname"));
                                                if (channelInfo.has("epg_start")) {
                                                    String epg_start = channelInfo.getString("epg_start");
                                                    if (epg_start.isEmpty()) epg_start = "0";
                                                    item.setEpgProgStart(epg_start);
                                                }
                                                if (channelInfo.has("epg_end")) {
                                                    String epg_end = channelInfo.getString("epg_end");
                                                    if (epg_end.isEmpty()) epg_end = "0";
                                                    item.setEpgProgEnd(epg_end);
                                                }
                                                if (channelInfo.has("have_archive")) {
                                                    item.setHaveArchive(channelInfo.getInt("have_archive"));
                                                }
                                                groupItems.add(item);
                                            } catch (JSONException ea) {

                                            }
                                        }
                                    }
                                    // A channel that fails to parse keeps its number, so the next
                                    // group's numbers stay clear of this group's.
                                    pos += groupChannels.length();
                                    listDataChild.addAll(groupItems);
                                }
                            }
                        }
                        // Runs after every group has loaded, so a favourite can match a channel
                        // from any group.
                        addFavourites();
                    }

                }
            } else {
                // No JSON object means the request failed or returned no usable body.
                mError = getString(R.string.toast_error_load_channels);
            }
        } catch (JSONException e) {
            mError = getString(R.string.toast_server_response_error);
        }
        // mError is reset at the start of getChannels, so only an error from this response is
        // shown.
        if (!mError.isEmpty()) {
            Toast.makeText(this, mError, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each favourite found is inserted after the ones before it, so favourites sit at the head of
     * the list in stored order, ahead of the regular entries. Favourites [B, D] over [A, B, C, D]
     * give [B*, D*, A, B, C, D]. The inner loop stops at the first match, so each favourite is
     * added at most once per call.
     */
    private void addFavourites() {
        List<String> favs = FavouriteManger.getInstance().getFavouritesList();
        int added = 0;
        for (int f = 0; f < favs.size(); f++) {
            for (int c = 0; c < listDataChild.size(); c++) {

                OverlayChannelItem child = listDataChild.get(c);
                // Ids match regardless of case; a stored favourite with no matching channel adds
                // nothing.
                if (child.getId().equalsIgnoreCase(favs.get(f))) {
                    OverlayFavouriteItem fav = new OverlayFavouriteItem(child);
                    // Inserting at position added shifts the matched entry one place right, and
                    // break ends the search before reaching it again.
                    listDataChild.add(added++, fav);
                    break;
                }
            }
        }
    }

    /**
     * Asks the server for the last watched channel; onCreate calls this only when the intent
     * brought no URL.
     */
    private void getUrl() {
        String url = Uri.parse(AppParams.LAST_CHANNEL_URL).buildUpon().build().toString();

        final ProgressDialog progress = new ProgressDialog(ExoPlayerActivityNew.this);
        progress.setMessage(getString(R.string.progress_channels));
        progress.setCancelable(false);
        progress.setIndeterminate(true);

        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                if (json != null && json.optJSONObject("error") != null) {
                    JSONObject error = json.optJSONObject("error");
                    String code = error.optString("code");
                    if (code.equals("12")) {
                        updateToken();
                        return;
                    }
                }
                onLoadLastChannel(url, json, status);
            }
        };
        AQuery aq = new AQuery(ExoPlayerActivityNew.this);
        aq.progress(progress).ajax(url, JSONObject.class, cb);

    }

    private void onLoadLastChannel(String url, JSONObject json, AjaxStatus status) {
        // Without a channel in the answer no last channel is known, so the overlay is shown as
        // for "0".
        if (json == null || !json.has("channel")) {
            showOverlay();
            return;
        }
        // Gson maps the whole response onto LastChannel; an id of "0" opens the overlay instead of
        // playing.
        LastChannel channel = new Gson().fromJson(json.toString(), LastChannel.class);
        if (channel.getChannel().getId().equalsIgnoreCase("0")) {
            showOverlay();
        } else {
            // False tells the next page key to find this channel's regular entry, not a favourite
            // copy.
            mFromFav = false;
            startChannelURL(channel.getChannel().getId(), null);
        }
    }

    /**
     * Without a film id it opens the channel overlay with mTmpChannelId preselected; with one it
     * opens the film overlay. The fragment replaces the overlay container and goes on the back
     * stack, so Back or closeOverlay can pop it.
     */
    private void showOverlay() {
        android.util.Log.d("Qhash", "showOverlay: call");
        OverlayFragment fragment = null;
        String filmId = getIntent().getStringExtra(FILM_ID);
        if (TextUtils.isEmpty(filmId)) {
            // A pending start decides from mFromFav; otherwise the cursor entry decides, with the
            // bounds check keeping an empty list or an out-of-range cursor from being read.
            boolean fromFav = mFromFav != null ?
                    mFromFav :

                     (listDataChild!=null && !listDataChild.isEmpty() && currentChannelPosFromList<listDataChild.size())
                    && listDataChild.get(currentChannelPosFromList) instanceof OverlayFavouriteItem;
            fragment = OverlayFragment.newInstance(mTmpChannelId,fromFav);

        } else {
            fragment = OverlayFragment.newFilmInstance(filmId);

        }
        getSupportFragmentManager().beginTransaction().addToBackStack(OVERLAY_TAG).replace(R.id.overlay, fragment,OVERLAY_TAG).commit();
    }

    /**
     * A stored value of 0 selects mpegts and any other value hls. Before anything is saved, live
     * defaults to 0 (mpegts) and archive to 1 (hls).
     */
    private void addVideoFormatSettings(Uri.Builder builder) {
        switch (LAUNCH_MODE) {
            case LAUNCH_MODE_REALTIME: {
                int format = mPreferences.getInt("video_format", 0);
                if (format == 0)
                    builder.appendQueryParameter("stream_protocol", "mpegts");
                else
                    builder.appendQueryParameter("stream_protocol", "hls");
                android.util.Log.d("MODE TEST", "addVideoFormatSettings: realtime" + builder.toString());
                break;
            }
            case LAUNCH_MODE_ARCHIVE: {
                int format = mPreferences.getInt("video_format_archive", 1);
                if (format == 0)
                    builder.appendQueryParameter("stream_protocol", "mpegts");
                else
                    builder.appendQueryParameter("stream_protocol", "hls");
                android.util.Log.d("MODE TEST", "addVideoFormatSettings: archive" + builder.toString());
                break;
            }
        }

    }

    /**
     * Requests a live stream address for a channel. It first clears EPG data and the archive
     * channel, so the player view's EPG and the seek listener switch off, and records the request
     * for a protect code retry. Only whether codeProtect is null matters: null sends the stored
     * code only when auto-protect is on, and non-null sends it whenever one is stored.
     */
    private void startChannelURL(final String id, String codeProtect) {
        mEpgChannelData = null;
        // A live start also leaves archive mode, so the seek listener stays inactive.
        LAUNCH_MODE = LAUNCH_MODE_REALTIME;
        mCurrentChannelId = null;
        mType = OverlayTVChannelEPGFragment.WatchType.startChannelURL;
        mTmpChannelId = id;
        Uri.Builder builder = Uri.parse(AppParams.CHANNEL_GET_URL).buildUpon();
        builder.appendQueryParameter("cid", id);
        addVideoFormatSettings(builder);
        SharedPreferences pref = AppPreferences.getPreferences(ExoPlayerActivityNew.this);
        if (codeProtect == null) {
            if (pref.getBoolean("appAutoProtect", false) && !pref.getString("protect_code", "").isEmpty())
                builder.appendQueryParameter("protect_code", pref.getString("protect_code", ""));
        } else {
            if (!pref.getString("protect_code", "").isEmpty())
                builder.appendQueryParameter("protect_code", pref.getString("protect_code", ""));
        }
        String uri = builder.build().toString();

        final ProgressDialog progress = new ProgressDialog(ExoPlayerActivityNew.this);
        progress.setMessage(getString(R.string.progress_channel));
        progress.setCancelable(false);
        progress.setIndeterminate(true);


        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                if (json != null && json.optJSONObject("error") != null) {
                    JSONObject error = json.optJSONObject("error");
                    String code = error.optString("code");
                    if (code.equals("12")) {
                        updateToken();
                        return;
                    }
                }
                onStartChannelURL(url, json, status);
            }
        };
        AQuery aq = new AQuery(ExoPlayerActivityNew.this);
        aq.progress(progress).ajax(uri, JSONObject.class, cb);

    }

    /**
     * Handles both live and archive responses. An error message is shown as a toast, a URL of
     * "protected" opens the code dialog that leads to onOkClick, and any other URL is normalised
     * and played from the stream's default position.
     */
    public void onStartChannelURL(String url, JSONObject json, AjaxStatus status) {
        mError = "";
        String channelUrl = null;
        try {
            if (json != null) {
                if (json.has("error")) {
                    JSONObject error = json.getJSONObject("error");
                    mError = error.getString("message");
                } else {
                    if (json.has("url")) {
                        channelUrl = json.getString("url");
                    }
                }
            } else {
                mError = getString(R.string.toast_server_invalid_data);
            }
        } catch (JSONException e) {
            mError = getString(R.string.toast_server_response_error);
        }
        if (!mError.isEmpty()) {
            Toast.makeText(ExoPlayerActivityNew.this, mError, Toast.LENGTH_SHORT).show();
        } else {
            if (channelUrl.equalsIgnoreCase("protected")) {
                ProtectDialogs dialogs = new ProtectDialogs(ExoPlayerActivityNew.this);
                dialogs.showCodeInput(ExoPlayerActivityNew.this);
            } else {
                // The URL may carry extra space-separated parts and a scheme like "http/..."; keep only the bare scheme
                String[] url_parts = channelUrl.split(" ");
                Uri uri = Uri.parse(url_parts[0]);
                String[] scheme = uri.getScheme().split("/");
                if (scheme.length > 1) {
                    uri = Uri.parse(scheme[0] + url_parts[0].substring(uri.getScheme().length()));
                }
                if (tmpSavePass != null) {
                    // The save-password choice is written only once a stream address has arrived;
                    // tmpSavePass keeps its value, so each later start writes it again.
                    mPreferences.edit().putBoolean("appAutoProtect", tmpSavePass).commit();
                }
                mUrl = uri.toString();
                Log.d("Qhash", "=====URL====\n" + mUrl);
                // A new stream starts at its default position, not at one saved for the last one.
                clearStartPosition();
                initializePlayer();

            }
        }
    }

    /**
     * Requests an archive stream address for a channel at a time in seconds, sent as the gmt
     * parameter. It records the type, channel and time so onOkClick can repeat the request, and
     * the answer goes through onStartChannelURL like a live one.
     */
    private void startChannelEpgURL(final String id, String time, String protectCode, List<EpgItem> epgChannelData) {
        mType = OverlayTVChannelEPGFragment.WatchType.startChannelEpgURL;
        mTmpChannelId = id;
        tmpTs = time;
        Uri.Builder builder = Uri.parse(AppParams.CHANNEL_GET_URL).buildUpon();
        builder.appendQueryParameter("cid", id)
                .appendQueryParameter("gmt", time);
        addVideoFormatSettings(builder);


        // Same rule as startChannelURL: a null protectCode sends the stored code only with
        // auto-protect on. A non-null protectCode from the code dialog sends it whenever stored.
        if (protectCode == null) {
            if (mPreferences.getBoolean("appAutoProtect", false) && !mPreferences.getString("protect_code", "").isEmpty())
                builder.appendQueryParameter("protect_code", mPreferences.getString("protect_code", ""));
        } else {
            if (!mPreferences.getString("protect_code", "").isEmpty())
                builder.appendQueryParameter("protect_code", mPreferences.getString("protect_code", ""));
        }

        String url = builder.build().toString();
        final ProgressDialog progress = new ProgressDialog(ExoPlayerActivityNew.this);
        progress.setMessage(getString(R.string.progress_channel));
        progress.setCancelable(false);
        progress.setIndeterminate(true);

        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                if (json != null && json.optJSONObject("error") != null) {
                    JSONObject error = json.optJSONObject("error");
                    String code = error.optString("code");
                    if (code.equals("12")) {
                        updateToken();
                        return;
                    }
                }
                onStartChannelURL(url, json, status);
            }
        };
        AQuery aq = new AQuery(ExoPlayerActivityNew.this);
        aq.progress(progress).ajax(url, JSONObject.class, cb);

    }


    @Override
    public void onPause() {
        super.onPause();
        // On API 23 and lower the player is released here, and onResume builds it again.
        if (Util.SDK_INT <= 23) {
            if (playerView != null) {
                playerView.onPause();
            }
            releasePlayer();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Releases the player and ads and forgets the position before adopting the intent, so
        // extras such as FILM_ID or DRM are read from the new intent; the player is built again in
        // the onResume that follows. Without a URL extra the old mUrl stays.
        releasePlayer();
        releaseAdsLoader();
        clearStartPosition();
        setIntent(intent);
        if (intent.hasExtra(URL)) {
            mUrl = intent.getStringExtra(URL);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A close deferred because state was saved is carried out now that fragment transactions
        // are allowed again.
        if (mCloseOverlay) {
            mCloseOverlay = false;
            closeOverlay();
        }
        // On newer APIs this also rebuilds when no player exists, for example after onNewIntent
        // released the player while the activity was still started.
        if (Util.SDK_INT <= 23 || player == null) {
            initializePlayer();
            if (playerView != null) {
                playerView.onResume();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty result ends here without retrying or finishing.
        if (grantResults.length == 0) {
            // Empty results are triggered if a permission is requested while another request was already
            // pending and can be safely ignored in this case.
            return;
        }
        // A grant retries initializePlayer, which had stopped to ask for storage access; a refusal
        // ends the activity.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initializePlayer();
        } else {
            showToast(getString(R.string.toast_no_permissions));
            finish();
        }
    }

    /**
     * When a channel was just started from the overlay, the last channel or a number, mFromFav is
     * non-null. The loop then moves the cursor to that channel's entry: its favourite copy if it
     * came from favourites, otherwise its regular entry. mFromFav is then cleared, so later
     * presses step from the cursor without searching.
     */
    private void onPage(int step) {
        if (listDataChild.isEmpty()) return;
        for (int i = 0; i < listDataChild.size(); i++) {
            if (mFromFav != null) {
                if (mFromFav) {
                    if (listDataChild.get(i) instanceof OverlayFavouriteItem &&
                            listDataChild.get(i).getId().equalsIgnoreCase(mTmpChannelId)) {
                        currentChannelPosFromList = i;
                        mFromFav = null;
                        break;
                    }
                } else {
                    if (!(listDataChild.get(i) instanceof OverlayFavouriteItem) &&
                            listDataChild.get(i).getId().equalsIgnoreCase(mTmpChannelId)) {
                        currentChannelPosFromList = i;
                        mFromFav = null;
                        break;
                    }
                }

            }


        }
        // The cursor wraps both ways. With 5 entries, cursor 4 with step 1 gives 5 % 5 = 0, and
        // cursor 0 with step -1 gives -1, which becomes 4.
        int newPos = (currentChannelPosFromList + step);
        if (newPos < 0) {
            newPos = listDataChild.size() - 1;
        } else {
            newPos = newPos % listDataChild.size();
        }
        currentChannelPosFromList = newPos;
        // tryOpenChannel reads the number back from mTvNums, so the entry's index goes there;
        // pending digit messages are removed so a half-typed number doesn't open later.
        mTvNums.setText("" + listDataChild.get(currentChannelPosFromList).getIndex());
        mHandler.removeMessages(MESSAGE_TEXT_CHANGED);
        tryOpenChannel();
        // The cursor already stands on the entry that plays.
        mFromFav = null;
    }

    /**
     * Appends the digit and restarts the 3000 ms timer. At 9 digits further digits are dropped
     * without restarting the timer, which keeps the number within int range: 999999999 fits.
     */
    private void onNum(int keyCode) {
        mTvNums.setVisibility(View.VISIBLE);
        Integer val = numsHas.get(keyCode);
        if (mTvNums.getText().length() >= 9) return;
        mTvNums.setText(mTvNums.getText() + "" + val);
        mHandler.removeMessages(MESSAGE_TEXT_CHANGED);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_TEXT_CHANGED, ""), mAutoCompleteDelay);

    }

    /**
     * Clears the typed text first, so the next digit starts a new number, then opens the first
     * entry whose index matches. mFromFav records whether that entry is a favourite copy, for
     * later paging; with no match a toast is shown and nothing plays.
     */
    private void tryOpenChannel() {
        int number = Integer.valueOf(mTvNums.getText().toString());
        mTvNums.setText(null);
        mTvNums.setVisibility(View.INVISIBLE);
        boolean found = false;
        for (int c = 0; c < listDataChild.size(); c++) {
            if (listDataChild.get(c).getIndex() == number) {
                found = true;
                mFromFav = listDataChild.get(c) instanceof OverlayFavouriteItem;
                startChannelURL(listDataChild.get(c).getId(), null);
                showChannelInfo(listDataChild.get(c));
                break;
            }
        }
        if (!found) {
            Toast.makeText(ExoPlayerActivityNew.this, R.string.toast_channel_not_found, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Shows the channel bar for 4000 ms. A pending hide from an earlier call is cancelled first,
     * so quick paging keeps the bar up until 4000 ms after the last change.
     */
    private void showChannelInfo(final OverlayChannelItem item) {
        if (mActionHide != null) {
            mLlChannel.removeCallbacks(mActionHide);
        }
        mLlChannel.setVisibility(View.VISIBLE);
        View view = mLlChannel;
        TextView tvTitle = (TextView) view.findViewById(R.id.ListItemTitle);
        TextView tvTime = (TextView) view.findViewById(R.id.ListItemTime);
        TextView tvDescription = (TextView) view.findViewById(R.id.ListItemDescription);
        TextView tvChanelNumber = (TextView) view.findViewById(R.id.tvChannelIndex);
        tvChanelNumber.setText(String.valueOf(item.getIndex()));
        tvTitle.setText(item.getName());
        tvDescription.setText("");
        tvTime.setText("");
        String epg = item.getEpgProgName();
        if (epg != null && !epg.isEmpty())
            tvDescription.setText(epg);
        // EPG times are seconds and become milliseconds here: a start of 3600 gives 3600000, which
        // is formatted as "HH:mm" in the device's time zone.
        Long epg_start = Long.valueOf(item.getEpgProgStart()) * 1000;
        Long epg_end = Long.valueOf(item.getEpgProgEnd()) * 1000;
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        ArrayList<String> times = new ArrayList<String>();
        // A time of 0 is left out, so a known start with no end shows the start alone, and neither
        // shows no time.
        if (epg_start > 0)
            times.add(sdf.format(new Date(epg_start)));
        if (epg_end > 0)
            times.add(sdf.format(new Date(epg_end)));
        if (times.size() > 0)
            tvTime.setText(TextUtils.join(" - ", times));

        // An empty icon path loads no image, which leaves whatever the logo view showed before.
        if (!item.getIcon().isEmpty())
            new AQuery(view).id(R.id.tv_item_logo_img).image(AppParams.SERVER_URL + item.getIcon());
        ((ImageView) view.findViewById(R.id.tv_item_next_icon)).setVisibility(View.INVISIBLE);

        mActionHide = new Runnable() {
            @Override
            public void run() {
                mLlChannel.setVisibility(View.INVISIBLE);
            }
        };
        mLlChannel.postDelayed(mActionHide, 4000);

    }

    // PlaybackPreparer implementation

    @Override
    public void preparePlayback() {
        // The player view calls this when playback is started from the idle state, for example
        // after an error; the whole player is built again.
        initializePlayer();
    }

    // PlayerControlView.VisibilityListener implementation

    @Override
    public void onVisibilityChange(int visibility) {
        // The track button row follows the controller, appearing and disappearing with it.
        debugRootView.setVisibility(visibility);
    }

    // Internal methods

    private void initializePlayer() {
        hideSystemUI();
        if (TextUtils.isEmpty(mUrl)) {
            return;
        }
        // The old player is dropped without saving its position; callers that want a fresh start
        // clear the saved position first.
        if (player != null) {
            debugViewHelper.stop();
            player.stop();
            player.release();
            player = null;


        }
        if (player == null) {

            Intent intent = getIntent();

            Uri uri = Uri.parse(mUrl);
            // A plain http address is refused when the platform's network security settings forbid
            // cleartext traffic.
            if (!Util.checkCleartextTrafficPermitted(uri)) {
                showToast(R.string.toast_clear_text);
                return;
            }
            // When storage permission has to be asked for, building stops here and
            // onRequestPermissionsResult resumes it.
            if (Util.maybeRequestReadExternalStoragePermission(this, uri)) {
                // The player will be reinitialized if the permission is granted.
                return;
            }
            DefaultDrmSessionManager<FrameworkMediaCrypto> drmSessionManager = null;
            if (intent.hasExtra(DRM_SCHEME_EXTRA) || intent.hasExtra(DRM_SCHEME_UUID_EXTRA)) {
                String drmLicenseUrl = intent.getStringExtra(DRM_LICENSE_URL_EXTRA);
                String[] keyRequestPropertiesArray =
                        intent.getStringArrayExtra(DRM_KEY_REQUEST_PROPERTIES_EXTRA);
                boolean multiSession = intent.getBooleanExtra(DRM_MULTI_SESSION_EXTRA, false);
                String errorString = getString(R.string.toats_error_drm);
                // DRM needs API 18, so older devices only get the error message and the activity
                // finishes.
                if (Util.SDK_INT < 18) {
                    errorString = getString(R.string.toats_error_drm_not_supported);
                } else {
                    try {
                        String drmSchemeExtra = intent.hasExtra(DRM_SCHEME_EXTRA) ? DRM_SCHEME_EXTRA
                                : DRM_SCHEME_UUID_EXTRA;
                        UUID drmSchemeUuid = Util.getDrmUuid(intent.getStringExtra(drmSchemeExtra));
                        if (drmSchemeUuid == null) {
                            errorString = getString(R.string.toats_error_scheme);
                        } else {
                            drmSessionManager =
                                    buildDrmSessionManagerV18(drmSchemeUuid, drmLicenseUrl, keyRequestPropertiesArray,
                                            multiSession);
                        }
                    } catch (UnsupportedDrmException e) {
                        errorString = e.reason == UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME
                                ? getString(R.string.toats_error_scheme) : getString(R.string.toats_error_drm);
                    }
                }
                if (drmSessionManager == null) {
                    showToast(errorString);
                    finish();
                    return;
                }
            }

            TrackSelection.Factory trackSelectionFactory;
            String abrAlgorithm = intent.getStringExtra(ABR_ALGORITHM_EXTRA);
            if (abrAlgorithm == null || ABR_ALGORITHM_DEFAULT.equals(abrAlgorithm)) {
                trackSelectionFactory = new AdaptiveTrackSelection.Factory();
            } else if (ABR_ALGORITHM_RANDOM.equals(abrAlgorithm)) {
                trackSelectionFactory = new RandomTrackSelection.Factory();
            } else {
                showToast(R.string.toast_error_abr);
                finish();
                return;
            }

            intent.getBooleanExtra(PREFER_EXTENSION_DECODERS_EXTRA, false);
            DefaultRenderersFactory renderersFactory =
                    new DefaultRenderersFactory(this, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);

            trackSelector = new DefaultTrackSelector(trackSelectionFactory);
            trackSelector.setParameters(trackSelectorParameters);
            lastSeenTrackGroupArray = null;
            player =
                    ExoPlayerFactory.newSimpleInstance(/* context= */ this, renderersFactory, trackSelector, drmSessionManager);

            // Archive mode passes the archive time in seconds as the EPG view's current time, and
            // live mode passes 0; without EPG data the view's EPG is cleared.
            if (mEpgChannelData != null) {
                List<ExoEpgItem> exoEpgItems = new ArrayList<ExoEpgItem>();
                for (EpgItem epgItem : mEpgChannelData) {
                    ExoEpgItem item = new ExoEpgItem();
                    item.setStart(Long.valueOf(epgItem.getStart()));
                    item.setFinish(Long.valueOf(epgItem.getFinish()));
                    item.setName(epgItem.getName());
                    exoEpgItems.add(item);
                }
                if (LAUNCH_MODE == LAUNCH_MODE_ARCHIVE)
                    playerView.setEpgChannelData(exoEpgItems, Long.valueOf(mCurrentTime));
                if (LAUNCH_MODE == LAUNCH_MODE_REALTIME)
                    playerView.setEpgChannelData(exoEpgItems, 0L);
            } else {
                playerView.setEpgChannelData(null, 0L);
            }
            playerView.setSeekListener(new PlayerControlView.OnSeekListener() {
                @Override
                public void seek(long ms) {
                    // mCurrentChannelId is set only by onPlayEpg and cleared by every live start,
                    // so seeking re-requests a stream only during archive playback.
                    if (mCurrentChannelId == null) return;
                    Log.d("SEEK", "V=" + ms);
                    // ms is in milliseconds and mCurrentTime in seconds. ms / 1000 truncates toward
                    // zero, so with mCurrentTime "1000" and ms 90500 the new time is "1090". The
                    // archive URL is then requested again for that time.
                    mCurrentTime = String.valueOf(Long.valueOf(mCurrentTime) + (ms / 1000));
                    Log.d("SEEK: ExoPlayerActivity", "EPG play: " + DateFormater.getFormatedDate(Long.valueOf(mCurrentTime) * 1000, "dd:MM HH:mm"));
                    startChannelEpgURL(mCurrentChannelId, mCurrentTime, mCurrentProtectCode, mEpgChannelData);

                }
            });

            player.addListener(new PlayerEventListener());
            // A fresh start (startAutoPlay true) plays as soon as the player is ready; a restored
            // state keeps the saved play or pause.
            player.setPlayWhenReady(startAutoPlay);
            player.addAnalyticsListener(new EventLogger(trackSelector));
            playerView.setPlayer(player);
            playerView.setPlaybackPreparer(this);
            debugViewHelper = new DebugTextViewHelper(player, debugTextView);
            debugViewHelper.start();

            // Throws IllegalStateException when the inferred content type has no matching source.
            mediaSource = buildMediaSource(uri);

            String adTagUriString = intent.getStringExtra(AD_TAG_URI_EXTRA);
            if (adTagUriString != null) {
                Uri adTagUri = Uri.parse(adTagUriString);
                // A different ad tag drops the old loader so a new one is created for it; the same
                // tag keeps the loader so ad playback can resume.
                if (!adTagUri.equals(loadedAdTagUri)) {
                    releaseAdsLoader();
                    loadedAdTagUri = adTagUri;
                }
                MediaSource adsMediaSource = createAdsMediaSource(mediaSource, Uri.parse(adTagUriString));
                if (adsMediaSource != null) {
                    mediaSource = adsMediaSource;
                } else {
                    showToast(R.string.toast_error_ima);
                }
            } else {
                releaseAdsLoader();
            }
        }
        // With a saved window the player seeks there and prepare keeps that position (second
        // argument false); otherwise prepare resets to the default position.
        boolean haveStartPosition = startWindow != C.INDEX_UNSET;
        if (haveStartPosition) {
            player.seekTo(startWindow, startPosition);
        }
        player.prepare(mediaSource, !haveStartPosition, false);
        updateButtonVisibilities();
        playerView.hideController();

    }

    private MediaSource buildMediaSource(Uri uri) {
        return buildMediaSource(uri, null);
    }

    /**
     * The type is inferred from the URI's extension or from overrideExtension: DASH,
     * SmoothStreaming and HLS get their own sources, and anything unrecognised is played as
     * progressive.
     */
    private MediaSource buildMediaSource(Uri uri, @Nullable String overrideExtension) {
        @C.ContentType
        int type = Util.inferContentType(uri, overrideExtension);
        List<StreamKey> offlineStreamKeys =
                getOfflineStreamKeys(uri);
        switch (type) {
            case C.TYPE_DASH:
                return new DashMediaSource.Factory(dataSourceFactory).setStreamKeys(
                        offlineStreamKeys).createMediaSource(uri);
            case C.TYPE_SS:
                return new SsMediaSource.Factory(dataSourceFactory).setStreamKeys(
                        offlineStreamKeys).createMediaSource(uri);
            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(dataSourceFactory).setStreamKeys(
                        offlineStreamKeys).createMediaSource(uri);
            case C.TYPE_OTHER:
                return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
            default: {
                throw new IllegalStateException(getString(R.string.toast_error_unsuported_type) + type);
            }
        }
    }


    /**
     * Returns a {@link com.google.android.exoplayer2.upstream.DataSource.Factory}.
     */
    public DataSource.Factory buildDataSourceFactory(
            DefaultBandwidthMeter bandwidthMeter) {
        return new DefaultDataSourceFactory(this, bandwidthMeter,
                buildHttpDataSourceFactory(bandwidthMeter));
    }

    /**
     * Returns a {@link com.google.android.exoplayer2.upstream.HttpDataSource.Factory}.
     */
    public HttpDataSource.Factory buildHttpDataSourceFactory(
            DefaultBandwidthMeter bandwidthMeter) {
        // Requests made through this factory send a fixed user agent string.
        return new DefaultHttpDataSourceFactory("QuavoniaTv", bandwidthMeter);
    }

    /**
     * Used for DRM license requests; its user agent combines the given name with the app's version
     * and device details.
     */
    public HttpDataSource.Factory buildHttpDataSourceFactory() {
        String userAgent = Util.getUserAgent(this, "QuavoniaTV");
        return new DefaultHttpDataSourceFactory(userAgent);
    }

    /**
     * Builds a session manager that fetches licenses over HTTP from licenseUrl. Key request
     * properties come as name and value pairs, so ["A","1","B","2"] sets two headers, and an odd
     * last element is left out: with length 5 the loop stops once i reaches 4. Any earlier media
     * DRM is released first, so only one instance is held.
     */
    private DefaultDrmSessionManager<FrameworkMediaCrypto> buildDrmSessionManagerV18(
            UUID uuid,
            String licenseUrl,
            String[] keyRequestPropertiesArray,
            boolean multiSession)
            throws UnsupportedDrmException {
        HttpDataSource.Factory licenseDataSourceFactory = buildHttpDataSourceFactory();
        HttpMediaDrmCallback drmCallback =
                new HttpMediaDrmCallback(licenseUrl, licenseDataSourceFactory);
        if (keyRequestPropertiesArray != null) {
            for (int i = 0; i < keyRequestPropertiesArray.length - 1; i += 2) {
                drmCallback.setKeyRequestProperty(keyRequestPropertiesArray[i],
                        keyRequestPropertiesArray[i + 1]);
            }
        }
        releaseMediaDrm();
        mediaDrm = FrameworkMediaDrm.newInstance(uuid);
        return new DefaultDrmSessionManager<>(uuid, mediaDrm, drmCallback, null, multiSession);
    }

    private void releasePlayer() {
        if (player != null) {
            // Track parameters and position are saved before release, so the next initializePlayer
            // resumes there unless they were cleared.
            updateTrackSelectorParameters();
            updateStartPosition();
            debugViewHelper.stop();
            debugViewHelper = null;
            player.release();
            player = null;
            mediaSource = null;
            trackSelector = null;
        }
        if (adsLoader != null) {
            // The ads loader is detached but kept, so ads can resume when the player is built
            // again.
            adsLoader.setPlayer(null);
        }
        // Runs even without a player, so DRM set up by a build that failed later is also released.
        releaseMediaDrm();
    }

    private void releaseMediaDrm() {
        if (mediaDrm != null) {
            mediaDrm.release();
            mediaDrm = null;
        }
    }

    private void releaseAdsLoader() {
        if (adsLoader != null) {
            adsLoader.release();
            adsLoader = null;
            loadedAdTagUri = null;
            // Ad views added to the player view's overlay frame are removed together with the
            // loader.
            playerView.getOverlayFrameLayout().removeAllViews();
        }
    }

    private void updateTrackSelectorParameters() {
        if (trackSelector != null) {
            trackSelectorParameters = trackSelector.getParameters();
        }
    }

    private void updateStartPosition() {
        if (player != null) {
            startAutoPlay = player.getPlayWhenReady();
            startWindow = player.getCurrentWindowIndex();
            // A negative content position is stored as 0.
            startPosition = Math.max(0, player.getContentPosition());
        }
    }

    private void clearStartPosition() {
        // INDEX_UNSET makes initializePlayer prepare from the default position, and auto-play is
        // switched on.
        startAutoPlay = true;
        startWindow = C.INDEX_UNSET;
        startPosition = C.TIME_UNSET;
    }

    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
        return buildDataSourceFactory(useBandwidthMeter ? BANDWIDTH_METER : null);
    }

    private List<StreamKey> getOfflineStreamKeys(Uri uri) {
        return null;
    }

    @Nullable
    private MediaSource createAdsMediaSource(MediaSource mediaSource, Uri adTagUri) {
        // Load the IMA extension via reflection so the app doesn't have to depend on it.
        // The ads loader is reused for multiple playbacks, so that ad playback can resume.
        try {
            Class<?> loaderClass = Class.forName("com.google.android.exoplayer2.ext.ima.ImaAdsLoader");
            if (adsLoader == null) {
                // One-time setup of the ads loader.
                adsLoader =
                        loaderClass.asSubclass(AdsLoader.class).getConstructor(Context.class, Uri.class)
                                .newInstance(this, adTagUri);
            }
            // The player is attached on every build because releasePlayer detaches it.
            adsLoader.setPlayer(player);
            AdsMediaSource.MediaSourceFactory adMediaSourceFactory =
                    new AdsMediaSource.MediaSourceFactory() {
                        @Override
                        public MediaSource createMediaSource(Uri uri) {
                            return buildMediaSource(uri);
                        }

                        @Override
                        public int[] getSupportedTypes() {
                            return new int[]{C.TYPE_DASH, C.TYPE_SS, C.TYPE_HLS, C.TYPE_OTHER};
                        }
                    };
            return new AdsMediaSource(mediaSource, adMediaSourceFactory, adsLoader, playerView);
        } catch (ClassNotFoundException e) {
            // IMA extension not loaded.
            return null;
        } catch (Exception e) {
            // Any other reflection failure is rethrown unchecked and is not handled here.
            throw new RuntimeException(e);
        }
    }

    /**
     * Clears the row, then adds one button per renderer that has tracks and is audio, video or
     * text, tagged with the renderer index and clicked through onClick. Without a player or mapped
     * track info the row stays empty.
     */
    private void updateButtonVisibilities() {
        debugRootView.removeAllViews();
        if (player == null) {
            return;
        }
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) {
            return;
        }
        for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
            TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(i);
            if (trackGroups.length != 0) {
                Button button = new Button(this);
                int label;
                switch (player.getRendererType(i)) {
                    case C.TRACK_TYPE_AUDIO:
                        label = R.string.exo_track_selection_title_audio;
                        break;
                    case C.TRACK_TYPE_VIDEO:
                        label = R.string.exo_track_selection_title_video;
                        break;
                    case C.TRACK_TYPE_TEXT:
                        label = R.string.exo_track_selection_title_text;
                        break;
                    default:
                        continue;
                }
                button.setText(label);
                button.setTag(i);
                button.setOnClickListener(this);
                debugRootView.addView(button);
            }
        }
    }

    private void showControls() {
        debugRootView.setVisibility(View.VISIBLE);
    }

    private void showToast(int messageId) {
        showToast(getString(messageId));
    }

    private void showToast(String message) {
        // Uses the application context with the long duration, so the toast can outlive the
        // activity when finish follows.
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onOkClick(String code, boolean savePass) {
        // commit writes the code synchronously, so the repeated request below already reads it.
        mPreferences.edit().putString("protect_code", code).commit();
        tmpSavePass = savePass;
        // The last request is repeated with a non-null protect code, so the freshly stored code
        // is sent whether or not auto-protect is on.
        if (mType == OverlayTVChannelEPGFragment.WatchType.startChannelEpgURL) {
            startChannelEpgURL(mTmpChannelId, tmpTs, "", mEpgChannelData);
        }
        if (mType == OverlayTVChannelEPGFragment.WatchType.startChannelURL) {
            startChannelURL(mTmpChannelId, "");
        }

    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onPlayEpg(String id, String time, String protectCode, List<EpgItem> epgChannelData) {
        LAUNCH_MODE = LAUNCH_MODE_ARCHIVE;
        getIntent().removeExtra(ExoPlayerActivityNew.FILM_ID);

        mCurrentChannelId = id;
        mCurrentTime = time;
        mCurrentProtectCode = protectCode;
        mEpgChannelData = epgChannelData;
        Log.d("ExoPlayerActivity", "EPG play: " + DateFormater.getFormatedDate(Long.valueOf(time) * 1000, "dd:MM HH:mm"));
        startChannelEpgURL(mCurrentChannelId, mCurrentTime, mCurrentProtectCode, mEpgChannelData);
        closeOverlay();
    }

    @Override
    public void onPlayChannel(String channelId, String code, boolean isFav) {
        mFromFav = isFav;
        android.util.Log.d("QHASH", "onPlayChannel: fromFav= " + isFav);
        closeOverlay();
        LAUNCH_MODE = LAUNCH_MODE_REALTIME;
        getIntent().removeExtra(ExoPlayerActivityNew.FILM_ID);
        mCurrentChannelId = null;
        getChannels();
        startChannelURL(channelId, code);
    }

    private void closeOverlay() {
        // Closing waits 1000 ms, then pops the back stack and removes whatever fragment remains in
        // the overlay container. Once the state is saved, closing waits for onResume.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Committing a fragment transaction after state has been saved would throw, so the
                // close is deferred to onResume.
                if (getSupportFragmentManager().isStateSaved()) {
                    mCloseOverlay = true;
                    return;
                }
                getSupportFragmentManager().popBackStack();
                OverlayFragment f = (OverlayFragment) getSupportFragmentManager().findFragmentById(R.id.overlay);
                if (f != null)
                    getSupportFragmentManager().beginTransaction().remove(f).commit();
            }
        }, 1000);
    }

    /**
     * The dialog opens only while the "slow_remind" preference is on and at least 30 minutes after
     * it last opened. If it opened at 10:00, a rebuffer at 10:20 gives 20 and is skipped, while
     * one at 10:31 opens it. The dialog is created once and reused, and closing it hides the
     * system bars again.
     */
    private void showSlowDialog() {
        Boolean show = AppPreferences.getPreferences(this).getBoolean("slow_remind", true);
        long timediff = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - slowConnectionShowTime);

        android.util.Log.d("ExoQhash", "showSlowDialog: " + timediff);
        if (!show || timediff < 30) return;

        if (mSlowConnectionDialog == null) {
            mSlowConnectionDialog = new SlowConnectionDialog(this);

            mSlowConnectionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    hideSystemUI();
                }
            });
        }
        if (!mSlowConnectionDialog.isShowing()) {
            slowConnectionShowTime = System.currentTimeMillis();
            mSlowConnectionDialog.show();
        }
    }


    /**
     * Reacts to player events: it refreshes the track buttons, warns once per new set of track
     * groups about unsupported video or audio, spots rebuffering and handles errors.
     */
    private class PlayerEventListener implements Player.EventListener {

        private int prevState = Player.STATE_IDLE;

        @Override
        @SuppressWarnings("ReferenceEquality")
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            updateButtonVisibilities();
            // The comparison is by reference, so a toast appears only when the player reports a
            // new track group array object.
            if (trackGroups != lastSeenTrackGroupArray) {
                MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
                if (mappedTrackInfo != null) {
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO)
                            == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                        showToast(R.string.toast_error_unsupported_video);
                    }
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO)
                            == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                        showToast(R.string.toast_error_unsupported_audio);
                    }
                }
                lastSeenTrackGroupArray = trackGroups;
            }
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            android.util.Log.d("Qhash", "onPlayerStateChanged: " + playbackState);
            if (playbackState == Player.STATE_ENDED) {
                showControls();
            }
            // Rebuffering after playback had started points to a slow connection.
            if (prevState == Player.STATE_READY && playbackState == Player.STATE_BUFFERING) {
                showSlowDialog();


            }
            // Records the state so the next change can tell whether buffering followed ready.
            prevState = playbackState;


            updateButtonVisibilities();
        }

        @Override
        public void onPositionDiscontinuity(@Player.DiscontinuityReason int reason) {
            if (player != null && player.getPlaybackError() != null) {
                // Keep the start position current while a playback error is pending.
                updateStartPosition();
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException e) {
            // Falling behind the live window clears the position and rebuilds at the live edge;
            // other errors keep the current position for a retry and show the controls. In both
            // cases the slow connection dialog may open.
            if (isBehindLiveWindow(e)) {
                clearStartPosition();
                initializePlayer();
            } else {
                updateStartPosition();
                updateButtonVisibilities();
                showControls();
            }
            showSlowDialog();
            android.util.Log.d("ExoQhash", "onPlayerError: " + e.getLocalizedMessage());
        }

    }

    private class PlayerErrorMessageProvider implements ErrorMessageProvider<ExoPlaybackException> {

        @Override
        public Pair<Integer, String> getErrorMessage(ExoPlaybackException e) {
            String errorString = getString(R.string.toast_error_generic);
            if (e.type == ExoPlaybackException.TYPE_RENDERER) {
                Exception cause = e.getRendererException();
                if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                    // Special case for decoder initialization failures.
                    MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
                            (MediaCodecRenderer.DecoderInitializationException) cause;
                    // A null decoder name means no decoder could be chosen: a failed decoder
                    // query, a missing secure decoder or no decoder at all. A set name means the
                    // chosen decoder failed to start.
                    if (decoderInitializationException.decoderName == null) {
                        if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                            errorString = getString(R.string.toast_error_decoders);
                        } else if (decoderInitializationException.secureDecoderRequired) {
                            errorString = getString(R.string.toast_error_no_decoder_secure);
                        } else {
                            errorString = getString(R.string.toast_error_no_decoder);
                        }
                    } else {
                        errorString = getString(R.string.toast_error_inst_decoder);
                    }
                }
            }
            return Pair.create(0, errorString);
        }
    }

}
