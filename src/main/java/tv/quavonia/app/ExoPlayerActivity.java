/*
 * Full-screen player for live and archive TV streams: it loads the channel list, asks the server
 * for a stream address for the chosen channel, and plays that address with ExoPlayer. onCreate
 * starts the list download and then either plays the URL passed in the intent or asks the server
 * for the last watched channel. Channel requests from startChannelURL and startChannelEpgURL are
 * answered in onStartChannelURL, which either opens the protect-code dialog or stores the address
 * and builds a new player; onOkClick repeats the pending request using mType, mTmpChannelId and
 * tmpTs. Remote keys are remapped through KeyManager and turned into channel paging, typed channel
 * numbers committed by mHandler after a pause, or overlay actions, while choices made in the
 * overlay arrive through onPlayChannel and onPlayEpg. Any request whose answer carries error code
 * "12" opens ReloginActivity instead of being handled.
 */
package tv.quavonia.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.gson.Gson;

import iptv.quavonia.tv.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.quavonia.app.content.EpgItem;
import tv.quavonia.app.content.ProtectDialogs;
import tv.quavonia.app.keymapper.KeyManager;
import tv.quavonia.app.overlay.OnPlayListener;
import tv.quavonia.app.overlay.OverlayChannelItem;
import tv.quavonia.app.overlay.OverlayFragment;
import tv.quavonia.app.overlay.OverlayTVChannelEPGFragment;
import tv.quavonia.app.overlay.data.LastChannel;
import tv.quavonia.app.utils.DateFormater;

@Deprecated
public class ExoPlayerActivity extends AppCompatActivity implements ProtectDialogs.ProtectDialogListener,
OnPlayListener {
    /**
     * Intent extra keys: URL holds a stream address to play at once, LAUNCH_MODE_EXTRA holds 0
     * (realtime) or 1 (archive), and FILM_ID is removed whenever a channel or EPG entry is picked
     * from the overlay.
     */
    public static final String URL = "ExoPlayerActivity:Url";
    public static final String LAUNCH_MODE_EXTRA = "ExoPlayerActivity:Mode";
    public static final int LAUNCH_MODE_REALTIME = 0;
    public static final int LAUNCH_MODE_ARCHIVE = 1;
    public static final String FILM_ID = "ExoPlayerActivity:film";
    /**
     * Maps the ten digit key codes to their values; dispatchKeyEvent uses its keys to recognise
     * digits and onNum uses its values to build the typed number.
     */
    private static HashMap<Integer, Integer> numsHas = initNums();
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    /**
     * Chooses which preference key addVideoFormatSettings reads and whether the up and down arrows
     * flip channels; it is set from the intent and switched by onPlayEpg and onPlayChannel.
     */
    private int LAUNCH_MODE = LAUNCH_MODE_REALTIME;
    private PlayerView playerView;
    private SimpleExoPlayer mPlayer;
    private AdaptiveMediaSourceEventListener eventLogger;
    private String mUrl;
    private String mError = "";
    private ArrayList<OverlayChannelItem> listDataChild;
    /**
     * Records which request was last sent, so that onOkClick can repeat the same kind of request
     * once a protect code has been entered.
     */
    private OverlayTVChannelEPGFragment.WatchType mType;
    /**
     * Id of the channel most recently requested; onOkClick retries with it, and onPage uses it to
     * find the current position in listDataChild.
     */
    private String mTmpChannelId;
    /**
     * Archive start time sent as "gmt" with the last EPG request, kept so that the request can be
     * repeated after a protect code is entered.
     */
    private String tmpTs;
    /**
     * Stays null until a protect code is entered; after that, onStartChannelURL writes this choice
     * to "appAutoProtect" once a stream address comes back.
     */
    private Boolean tmpSavePass = null;
    private SharedPreferences mPreferences;
    private String mCurrentChannelId;
    private String mCurrentTime;
    private String mCurrentProtectCode;
    private List<EpgItem> mEpgChannelData;
    private Handler mainHandler;
    private DataSource.Factory mediaDataSourceFactory;
    public static final String OVERLAY_TAG = "overlay";
    private int controlsVisibility = View.INVISIBLE;
    private static final int DEFAULT_AUTOCOMPLETE_DELAY = 3000;
    /**
     * Milliseconds that onNum waits after the last digit before the typed number is opened as a
     * channel.
     */
    private int mAutoCompleteDelay  = DEFAULT_AUTOCOMPLETE_DELAY;
    private TextView mTvLog;
    private TextView mTvNums;
    private static final int MESSAGE_TEXT_CHANGED = 100;
    /**
     * Pending task that hides the channel banner; showChannelInfo keeps it so the task can be
     * cancelled when another banner replaces it.
     */
    private Runnable mActionHide;
    private LinearLayout mLlChannel;

    // Unused
    private ScrollView mScrollView;

    // Run this function on input delay
    private final Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Reached only through the delayed MESSAGE_TEXT_CHANGED message that onNum posts, so
            // the typed digits in mTvNums are opened once no further digit arrives within the
            // delay.
            tryOpenChannel();
        }
    };

    /**
     * Built once into the static table; each key from KEYCODE_0 to KEYCODE_9 maps to its digit.
     */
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
     * Hides both the navigation bar and the status bar; initPlayer calls it again so the screen is
     * still full-screen after each new stream starts.
     */
    @SuppressWarnings("deprecation")
    private void hideSystemUI(){
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Views and preferences are set up before getChannels and initPlayer run, because both depend
     * on them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exo_player);

        hideSystemUI();

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        mTvLog = (TextView)findViewById(R.id.tvLog);
        mTvNums = (TextView)findViewById(R.id.tvNums);
        mLlChannel = (LinearLayout) findViewById(R.id.llChannel);

        playerView = (PlayerView) findViewById(R.id.exo);
        listDataChild = new ArrayList<>();

        mPreferences = AppPreferences.getPreferences(this);
        mUrl = getIntent().getStringExtra(URL);

        // The default value is used only if the extra exists but is not an int; without the extra
        // the field keeps its realtime starting value.
        if (getIntent().hasExtra(LAUNCH_MODE_EXTRA))
            LAUNCH_MODE = getIntent().getIntExtra(LAUNCH_MODE_EXTRA, LAUNCH_MODE_REALTIME);

        //Load channels
        getChannels();

        // A URL passed in the intent is played at once; without one, the server is asked for the
        // last channel and playback begins from its answer.
        if (!TextUtils.isEmpty(mUrl))
            initPlayer();
        else
            getUrl();
    }

    /**
     * Downloads the grouped channel list into listDataChild and shows a progress dialog that
     * cannot be cancelled while the request runs; mError is cleared first so that
     * onLoadChannelData reports only this request's failure.
     */
    private void getChannels() {
        mError = "";
        Uri uriCreate = Uri.parse(AppParams.CHANNEL_LIST_URL);
        Uri.Builder builder = uriCreate.buildUpon();
        // With a stored protect code the request also asks for every channel ("show" = "all") and
        // sends the code, so protected channels are included in the list.
        if (!mPreferences.getString("protect_code", "").isEmpty()) {
            builder.appendQueryParameter("show", "all");
            builder.appendQueryParameter("protect_code", mPreferences.getString("protect_code", ""));
        }
        String requestUrl = builder.build().toString();

        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.progress_channels));
        progress.setCancelable(false);
        progress.setIndeterminate(true);
        AQuery ajax = new AQuery(this);
        ajax.progress(progress).ajax(requestUrl, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                // Error code "12" is handled here rather than in onLoadChannelData:
                // ReloginActivity is opened and the list is left unchanged.
                if (json != null && json.optJSONObject("error") != null && json.optJSONObject("error").optString("code").equals("12")) {
                    updateToken();
                    return;
                }
                onLoadChannelData(url,json,status);
            }
        });
    }

    /**
     * Rebuilds listDataChild from the "groups" array, or stores the server's error message; in
     * every failure case (no JSON, a server error, or a malformed group) a toast shows the
     * message.
     */
    public void onLoadChannelData(String url, JSONObject json, AjaxStatus status) {
        if (json != null) {
            try {
                if(json.has("error")) {
                    mError = json.getJSONObject("error").getString("message");
                } else if (json.has("groups")) {
                    JSONArray groups_array = json.getJSONArray("groups");
                    // The list is cleared only once the answer holds groups, so an error answer
                    // leaves the previous channels in place.
                    listDataChild.clear();
                    int countTotal=0;
                    for (int i=0; i < groups_array.length(); i++) {
                        JSONObject group = groups_array.getJSONObject(i);
                        if (group != null && group.has("channels")) {
                            List<OverlayChannelItem> groupChannels = new ArrayList<>();
                            JSONArray channels = group.getJSONArray("channels");
                            for (int j=0; j < channels.length(); j++) {
                                JSONObject channel = channels.getJSONObject(j);
                                if (channel != null) {
                                    // The inner catch drops a single channel, for example one
                                    // without "id", and the rest of its group is still read.
                                    try {
                                        OverlayChannelItem item = new OverlayChannelItem();
                                        // Channel numbers run across all groups: with 5 channels
                                        // in the first group and 3 in the second, the first group
                                        // gets 1 to 5 and the second gets 6 to 8.
                                        item.setIndex(countTotal+j+1);
                                        item.setId(channel.getString("id"));
                                        if (channel.has("name"))
                                            item.setName(channel.getString("name"));
                                        if (channel.has("icon"))
                                            item.setIcon(channel.getString("icon"));
                                        if (channel.has("epg_progname"))
                                            item.setEpgProgName(channel.getString("epg_progname"));
                                        if (channel.has("epg_start")) {
                                            String tmp = channel.getString("epg_start");
                                            // An empty time becomes "0" so that showChannelInfo
                                            // can parse it as a number, and zero then means that
                                            // no time is shown.
                                            if (tmp.isEmpty())
                                                tmp = "0";
                                            item.setEpgProgStart(tmp);
                                        }
                                        if (channel.has("epg_end")) {
                                            String tmp = channel.getString("epg_end");
                                            if (tmp.isEmpty())
                                                tmp = "0";
                                            item.setEpgProgEnd(tmp);
                                        }
                                        if (channel.has("have_archive"))
                                            item.setHaveArchive(channel.getInt("have_archive"));
                                        groupChannels.add(item);
                                    } catch (JSONException je) {

                                    }
                                }
                            }
                            // Advances by the group's whole length, so a channel that fails to
                            // parse keeps its number and the next group's numbers stay clear.
                            countTotal += channels.length();
                            listDataChild.addAll(groupChannels);
                        }
                    }
                }
            } catch (JSONException je) {
                mError = "Server response error";
            }
        } else {
            mError = getString(R.string.toast_error_load_channels);
        }

        if (!mError.isEmpty()) {
            Toast.makeText(this, mError, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks the server for the channel the user watched last; no query parameters are added to the
     * base address.
     */
    private void getUrl() {
        Uri uriCreate = Uri.parse(AppParams.LAST_CHANNEL_URL);
        Uri.Builder builder = uriCreate.buildUpon();
        String requestUrl = builder.build().toString();

        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.progress_channels));
        progress.setCancelable(false);
        progress.setIndeterminate(true);
        AQuery ajax = new AQuery(this);
        ajax.progress(progress).ajax(requestUrl, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                if (json != null && json.optJSONObject("error") != null && json.optJSONObject("error").optString("code").equals("12")) {
                    updateToken();
                    return;
                }
                onLoadLastChannel(url,json,status);
            }
        });
    }

    private void onLoadLastChannel(String url, JSONObject json, AjaxStatus ajaxStatus) {
        // Without a channel in the answer no last channel is known, so the overlay is opened as
        // for "0".
        if (json == null || !json.has("channel")) {
            showOverlay();
            return;
        }
        // Gson maps the whole answer onto LastChannel; an id of "0", compared without regard to
        // case, means no channel is known.
        LastChannel channel = new Gson().fromJson(json.toString(), LastChannel.class);
        if (channel.getChannel().getId().equalsIgnoreCase("0"))
            showOverlay();
        else
            startChannelURL(channel.getChannel().getId(), null);
    }

    /**
     * Requests the live stream address for a channel. The field settings come first so that a
     * protect-code prompt can repeat this request, and the cached EPG list is dropped because this
     * is not an archive request.
     */
    private void startChannelURL(String channel_id, String protect_code) {
        mEpgChannelData = null;
        mType = OverlayTVChannelEPGFragment.WatchType.startChannelURL;
        mTmpChannelId = channel_id;

        Uri uriCreate = Uri.parse(AppParams.CHANNEL_GET_URL);
        Uri.Builder builder = uriCreate.buildUpon();
        builder.appendQueryParameter("cid", channel_id);
        addVideoFormatSettings(builder);

        SharedPreferences preferences = AppPreferences.getPreferences(this);
        // A null code sends the stored code only when auto-protect is on. Any non-null value, even
        // "", sends the stored code whenever one exists. The passed value itself is never added to
        // the URL.
        if (protect_code == null) {
            if (preferences.getBoolean("appAutoProtect", false) && !preferences.getString("protect_code", "").isEmpty()) {
                builder.appendQueryParameter("protect_code", preferences.getString("protect_code", ""));
            }
        } else {
            if (!preferences.getString("protect_code", "").isEmpty()) {
                builder.appendQueryParameter("protect_code", preferences.getString("protect_code", ""));
            }
        }
        String requestUrl = builder.build().toString();

        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.progress_channel));
        progress.setCancelable(false);
        progress.setIndeterminate(true);
        AQuery ajax = new AQuery(this);
        ajax.progress(progress).ajax(requestUrl, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                if (json != null && json.optJSONObject("error") != null && json.optJSONObject("error").optString("code").equals("12")) {
                    updateToken();
                    return;
                }
                onStartChannelURL(url,json,status);
            }
        });
    }

    /**
     * Adds "stream_protocol": preference value 0 gives "mpegts" and any other value, 1 by default,
     * gives "hls". Realtime mode reads "video_format" and archive mode reads
     * "video_format_archive"; any other mode adds nothing.
     */
    private void addVideoFormatSettings(Uri.Builder builder) {
        switch (LAUNCH_MODE) {
            case LAUNCH_MODE_REALTIME:
                if (mPreferences.getInt("video_format", 1) == 0)
                    builder.appendQueryParameter("stream_protocol", "mpegts");
                else
                    builder.appendQueryParameter("stream_protocol", "hls");
                Log.d("MODE TEST", "addVideoFormatSettings: realtime" + builder.toString());
                break;
            case LAUNCH_MODE_ARCHIVE:
                if (mPreferences.getInt("video_format_archive", 1) == 0)
                    builder.appendQueryParameter("stream_protocol", "mpegts");
                else
                    builder.appendQueryParameter("stream_protocol", "hls");
                Log.d("MODE TEST", "addVideoFormatSettings: archive" + builder.toString());
                break;
            default:
                break;
        }
    }

    /**
     * Shared answer handler for live and archive requests. An error, or an answer that is not
     * JSON, becomes a toast. The value "protected" opens the code dialog, and any other "url"
     * becomes mUrl and starts a new player.
     */
    public void onStartChannelURL(String url, JSONObject json, AjaxStatus status) {
        mError = "";
        String streamUrl = null;
        if (json != null) {
            try {
                if(json.has("error")) {
                    mError = json.getJSONObject("error").getString("message");
                } else if (json.has("url")) {
                    streamUrl = json.getString("url");
                }
            } catch (JSONException je) {
                mError = "Server response error";
            }
        } else {
            mError = "Server invalid data";
        }

        if (!mError.isEmpty()) {
            Toast.makeText(this, mError, Toast.LENGTH_SHORT).show();
        } else {
            // The dialog reports back through onOkClick or onCancel, because this activity is
            // passed in as its listener.
            if (streamUrl.equalsIgnoreCase("protected")) {
                ProtectDialogs protectDialogs = new ProtectDialogs(this);
                protectDialogs.showCodeInput(this);
            } else {
                // Only the first space-separated token is played; anything after the first space
                // in the server's value is ignored.
                String[] urlParts = streamUrl.split(" ");

                // Strip any suffix after a '/' in the scheme
                Uri uri = Uri.parse(urlParts[0]);
                String[] protocol = uri.getScheme().split("/");
                if (protocol.length > 1) {
                    uri = Uri.parse(protocol[0] + urlParts[0].substring(uri.getScheme().length()));
                }
                // The save-password choice is written only after a stream address was actually
                // returned for the entered code.
                if (tmpSavePass != null)
                    mPreferences.edit().putBoolean("appAutoProtect", tmpSavePass).commit();

                mUrl = uri.toString();
                initPlayer();
            }
        }
    }

    /**
     * Same flow as startChannelURL, with an added "gmt" start time to request an archive
     * recording. mType, mTmpChannelId and tmpTs are recorded so onOkClick can repeat it, and the
     * answer also goes to onStartChannelURL.
     */
    private void startChannelEpgURL(String channel_id, String ts, String protect_code, List<EpgItem> epgChannelData) {
        mType = OverlayTVChannelEPGFragment.WatchType.startChannelEpgURL;
        mTmpChannelId = channel_id;
        tmpTs = ts;

        Uri uriCreate = Uri.parse(AppParams.CHANNEL_GET_URL);
        Uri.Builder builder = uriCreate.buildUpon();
        builder.appendQueryParameter("cid", channel_id);
        builder.appendQueryParameter("gmt", ts);
        addVideoFormatSettings(builder);

        if (protect_code == null) {
            if (mPreferences.getBoolean("appAutoProtect", false) && !mPreferences.getString("protect_code", "").isEmpty()) {
                builder.appendQueryParameter("protect_code", mPreferences.getString("protect_code", ""));
            }
        } else {
            if (!mPreferences.getString("protect_code", "").isEmpty()) {
                builder.appendQueryParameter("protect_code", mPreferences.getString("protect_code", ""));
            }
        }
        String requestUrl = builder.build().toString();

        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.progress_channel));
        progress.setCancelable(false);
        progress.setIndeterminate(true);
        AQuery ajax = new AQuery(this);
        ajax.progress(progress).ajax(requestUrl, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                if (json != null && json.optJSONObject("error") != null && json.optJSONObject("error").optString("code").equals("12")) {
                    updateToken();
                    return;
                }
                onStartChannelURL(url,json,status);
            }
        });
    }


    /**
     * Opens ReloginActivity on top of this screen; the request that got error "12" is not retried
     * here.
     */
    protected void updateToken() {
        Intent intent = new Intent(this, ReloginActivity.class);
        startActivity(intent);
    }

    /**
     * Builds a fresh player for mUrl each time it is called. Any previous player is stopped and
     * released first, so only one instance holds the decoders and the view.
     */
    private void initPlayer() {
        hideSystemUI();

        mediaDataSourceFactory = buildDataSourceFactory(true);
        mainHandler = new Handler();
        tv.quavonia.app.utils.Log.d(this,"OpenUrl = "+mUrl);

        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
        mainHandler = new Handler();
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        DefaultLoadControl loadControl = new DefaultLoadControl();
        // Extension renderers are switched off and no DRM session manager is passed, so only the
        // built-in decoders play unencrypted streams.
        mPlayer = ExoPlayerFactory.newSimpleInstance(this,
                new DefaultRenderersFactory(this, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF),
                trackSelector, (DrmSessionManager) null);

        playerView.setPlayer(mPlayer);

        DataSource.Factory mediaDataSourceFactory = new DefaultDataSourceFactory(
                this, Util.getUserAgent(this, "QuavoniaTV"));
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        MediaSource mediaSource = buildMediaSource(Uri.parse(mUrl), null);

        // Playback begins as soon as the player has buffered enough, because playWhenReady is set
        // right after prepare.
        mPlayer.prepare(mediaSource);
        mPlayer.setPlayWhenReady(true);

        mPlayer.addListener(new Player.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason) {
            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

            }

        });
        playerView.hideController();

        // The player view takes focus so that media keys not used in dispatchKeyEvent can reach
        // it.
        playerView.requestFocus();

        playerView.showController();

    }

    private MediaSource buildMediaSource(Uri uri, @Nullable String overrideExtension) {
        return null;
    }

    /**
     * true selects the shared static bandwidth meter and false passes null, so the factory then
     * builds its sources without a meter.
     */
    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
        return buildDataSourceFactory(useBandwidthMeter ? BANDWIDTH_METER : null);
    }

    /** Returns a {@link DataSource.Factory}. */
    public DataSource.Factory buildDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        // Local and asset addresses are served by the default factory, and network addresses go
        // through the HTTP factory below, which shares the same meter.
        return new DefaultDataSourceFactory(this, bandwidthMeter,
                buildHttpDataSourceFactory(bandwidthMeter));
    }

    /**
     * Returns whether extension renderers should be used.
     */
    public boolean useExtensionRenderers() {
        return "box".equals("withExtensions");
    }

    /**
     * Every HTTP request made by these sources carries this user-agent string.
     */
    public HttpDataSource.Factory buildHttpDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        return new DefaultHttpDataSourceFactory("QuavoniaTv", bandwidthMeter);
    }

    private void showOverlay() {
    }

    /**
     * On SDK 23 and lower the player is released when the activity pauses, and onResume rebuilds
     * it; on newer versions it is released only in onDestroy.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (Util.SDK_INT <= 23) {
            if (playerView != null) {
                playerView.onPause();
            }
            releasePlayer();
        }
    }

    /**
     * Rebuilds the player only when none exists and an address is known, which covers the release
     * that onPause does on SDK 23 and lower.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if ((mPlayer == null) && !TextUtils.isEmpty(mUrl)) {
            initPlayer();
        }
    }

    /**
     * releasePlayer checks for null, so calling it here after onPause has already released the
     * player does nothing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        releasePlayer();
    }

    /**
     * Handles every key on this screen. The key is remapped first, then either sent to the overlay
     * when it is visible, or turned into channel paging, digit entry or opening the overlay.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        tv.quavonia.app.utils.Log.d(this, "dispatchKeyEvent: " + event.getAction() + " "+ event.getKeyCode());
        KeyManager km = KeyManager.getInstance(this);
        // The new event keeps only the action and the remapped code. Repeat count, meta state and
        // timing are lost, and every later check uses this event.
        KeyEvent new_event = new KeyEvent(event.getAction(), (int) km.getKey(event.getKeyCode()));

        tv.quavonia.app.utils.Log.d(this, "dispatchKeyEvent: from settings" + km.getKey(new_event.getKeyCode()));
        Fragment overlay = getSupportFragmentManager().findFragmentByTag(OVERLAY_TAG);

        if (overlay != null && overlay.isVisible()) {
            // Handle key codes for overlay if it's visible

            if (new_event.getKeyCode() == km.getKey(KeyEvent.KEYCODE_DPAD_LEFT) && new_event.getAction() == KeyEvent.ACTION_DOWN) {
                ((OverlayFragment) overlay).showCategories();
            }


            return super.dispatchKeyEvent(new_event);
        } else {
            // Overlay is not visible
            // Perform default handlers of buttons

            if (new_event.getAction() == KeyEvent.ACTION_UP && controlsVisibility != View.VISIBLE) {

                // Up and down arrows flip channels only in realtime mode (down goes back one, up
                // goes forward one); the page keys below flip in either mode.
                if (LAUNCH_MODE == LAUNCH_MODE_REALTIME) {
                    if(new_event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN ) {
                        onPage(-1);
                        return true;
                    }

                    if(new_event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP){
                        onPage(1);
                        return true;
                    }
                }

                if (new_event.getKeyCode() == KeyEvent.KEYCODE_PAGE_DOWN) {
                    onPage(-1);
                    return true;
                }

                if (new_event.getKeyCode() == KeyEvent.KEYCODE_PAGE_UP) {
                    onPage(1);
                    return true;
                }

                if (new_event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || new_event.getKeyCode() == km.getKey(KeyEvent.KEYCODE_ENTER)) {

                    showOverlay();
                    return true;
                }

                // Digit keys are handled on key release only, so each press adds exactly one
                // digit.
                if (numsHas.containsKey(new_event.getKeyCode())) {
                    onNum(new_event.getKeyCode());
                    return true;
                }
            } else if (new_event.getAction() == KeyEvent.ACTION_UP) {
                if (new_event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
                    playerView.hideController();
                    return true;
                }
            }

            // True when either the activity or the player view uses the key. The player view is
            // asked only when the activity's own dispatch returns false.
            return !super.dispatchKeyEvent(new_event) && !playerView.dispatchMediaKeyEvent(new_event) ? false : true;
        }
    }

    /**
     * Releases and clears the player; a second call does nothing, and onResume uses the null value
     * to decide whether to rebuild.
     */
    private void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    public void onCancel() {

    }

    /**
     * Stores the entered code before retrying, because passing "" makes the retry send the stored
     * code whatever the auto-protect setting is.
     */
    @Override
    public void onOkClick(String code, boolean save_password) {
        mPreferences.edit().putString("protect_code", code).commit();
        tmpSavePass = save_password;
        if (mType == OverlayTVChannelEPGFragment.WatchType.startChannelEpgURL) {
            // mType holds a single value, so only one of these two retries runs, and it targets
            // the channel (and time) of the request that got "protected".
            startChannelEpgURL(mTmpChannelId, tmpTs, "", mEpgChannelData);
        }
        if (mType == OverlayTVChannelEPGFragment.WatchType.startChannelURL) {
            startChannelURL(mTmpChannelId, "");
        }
    }

    /**
     * Called by the overlay to play a recording. Switching to archive mode first makes
     * addVideoFormatSettings read the archive protocol setting for this request.
     */
    @Override
    public void onPlayEpg(String channelId, String timeStamp, String protectCode, List<EpgItem> epgList) {
        LAUNCH_MODE = LAUNCH_MODE_ARCHIVE;
        getIntent().removeExtra(FILM_ID);
        mCurrentChannelId   = channelId;
        mCurrentTime        = timeStamp;
        mCurrentProtectCode = protectCode;
        mEpgChannelData     = epgList;
        // The timestamp is in seconds and is multiplied by 1000 to get milliseconds for the date
        // shown in the log.
        tv.quavonia.app.utils.Log.d("ExoPlayerActivity", "EPG play: "+ DateFormater.getFormatedDate(Long.valueOf(mCurrentTime) * 1000, "dd:MM HH:mm"));
        // protectCode is passed in the protect_code position; when non-null, the stored code is
        // sent regardless of auto-protect.
        startChannelEpgURL(channelId, timeStamp, protectCode, epgList);
        closeOverlay();
    }

    /**
     * Pops the back stack and then also removes the fragment found in the R.id.overlay container,
     * so the overlay is gone even if it was not added through the back stack.
     */
    private void closeOverlay() {
        getSupportFragmentManager().popBackStack();
        OverlayFragment overlayFragment = (OverlayFragment) getSupportFragmentManager().findFragmentById(R.id.overlay);
        getSupportFragmentManager().beginTransaction().remove(overlayFragment).commit();
    }

    /**
     * Called by the overlay to play a live channel; realtime mode is set first so that the live
     * protocol setting is used.
     */
    @Override
    public void onPlayChannel(String channelId, String code, boolean isFav) {
        LAUNCH_MODE = LAUNCH_MODE_REALTIME;
        getIntent().removeExtra(FILM_ID);
        mCurrentChannelId = null;
        // code goes in the protect_code position; when non-null, the stored code is sent regardless
        // of auto-protect.
        startChannelURL(channelId, code);
        closeOverlay();
    }

    /**
     * Moves step places from the current channel and opens the new one at once, skipping the
     * typing delay; nothing happens when the list is empty.
     */
    private void onPage(int step) {
        if (listDataChild.isEmpty()) return;
        int current = -1;
        for (int t = 0; t < listDataChild.size(); t++) {
            if (listDataChild.get(t).getId().equalsIgnoreCase(mTmpChannelId)) {
                current = t;
                break;
            }
        }
        // Example with 10 channels: position 9 with +1 wraps to 0, and position 0 with -1 gives
        // -1, which becomes 9. If the current channel is not in the list (-1), +1 opens the first
        // and -1 the last.
        current = (current+step) >=0 ? (current+step)%listDataChild.size() : listDataChild.size()-1;
        mTvNums.setText(""+listDataChild.get(current).getIndex());
        // Any pending typed-number message is dropped so that it cannot open a second channel
        // after this one.
        mHandler.removeMessages(MESSAGE_TEXT_CHANGED);
        tryOpenChannel();
    }

    /**
     * Appends the digit to the shown number and restarts the delay. Pressing 1 and then 2 within
     * 3000 ms shows "12", and channel 12 opens 3000 ms after the 2.
     */
    private void onNum(int keyCode) {
        mTvNums.setVisibility(View.VISIBLE);
        Integer num = numsHas.get(keyCode);
        mTvNums.setText(mTvNums.getText() + num.toString());

        mHandler.removeMessages(MESSAGE_TEXT_CHANGED);
        // Removing the earlier message before posting a new one means only the last digit's timer
        // can fire.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_TEXT_CHANGED, ""), mAutoCompleteDelay);
    }

    /**
     * Parses the shown digits as a channel number, clears and hides the display, and opens the
     * first channel whose index matches; if none matches, a toast says so.
     */
    private void tryOpenChannel() {
        int number = Integer.valueOf(mTvNums.getText().toString());
        mTvNums.setText(null);
        mTvNums.setVisibility(View.INVISIBLE);

        boolean found = false;
        for (int i = 0; i < listDataChild.size(); i++) {
            if (listDataChild.get(i).getIndex() == number) {
                // A null protect code means the stored code is sent only when auto-protect is on,
                // just as for the last-channel start.
                startChannelURL(listDataChild.get(i).getId(), null);
                showChannelInfo(listDataChild.get(i));
                found = true;
                break;
            }
        }

        if (!found) {
            Toast.makeText(this, R.string.toast_channel_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the channel banner with its number, name, current programme and times, then hides it
     * after 4 seconds.
     */
    private void showChannelInfo(OverlayChannelItem ch) {
        // Cancelling the earlier hide task gives each new banner its full 4 seconds, even when
        // channels are flipped quickly.
        if(mActionHide != null) {
            mLlChannel.removeCallbacks(mActionHide);
        }

        mLlChannel.setVisibility(View.VISIBLE);
        View frame = mLlChannel;
        final TextView tvTitle = (TextView)frame.findViewById(R.id.ListItemTitle);
        final TextView tvTime = (TextView)frame.findViewById(R.id.ListItemTime);
        final TextView tvDescription = (TextView)frame.findViewById(R.id.ListItemDescription);
        TextView channelIndex = (TextView)frame.findViewById(R.id.tvChannelIndex);
        channelIndex.setText(String.valueOf(ch.getIndex()));

        tvTitle.setText(ch.getName());
        tvDescription.setText("");
        tvTime.setText("");

        String epgProgName = ch.getEpgProgName();
        if (epgProgName != null && !epgProgName.isEmpty()) {
            tvDescription.setText(epgProgName);
        }
        // EPG times are seconds and are multiplied by 1000 for Date; a zero value, which covers
        // the empty strings turned into "0" when the list was loaded, is left out below.
        Long epgStart =  Long.valueOf(ch.getEpgProgStart())*1000;
        Long epgEnd   =  Long.valueOf(ch.getEpgProgEnd())*1000;

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        List<String> time   = new ArrayList<>();
        if (epgStart > 0) {
            time.add(sdf.format(new Date(epgStart)));
        }
        if (epgEnd > 0) {
            time.add(sdf.format(new Date(epgEnd)));
        }
        // With both times the text reads like "10:00 - 11:00", with only one time it shows just
        // that time, and with neither the field stays empty.
        if (time.size() > 0) {
            tvTime.setText(TextUtils.join(" - ", time));
        }

        //Logo:
        if (!ch.getIcon().isEmpty()) {
            // The icon value is a path that is appended to the server address before AQuery loads
            // it into the logo view.
            new AQuery(frame).id(R.id.tv_item_logo_img).image(AppParams.SERVER_URL + ch.getIcon());
        }

        ImageView tvNext = (ImageView) frame.findViewById(R.id.tv_item_next_icon);
        tvNext.setVisibility(View.INVISIBLE);

        mActionHide = new Runnable() {
            @Override
            public void run() {
                mLlChannel.setVisibility(View.INVISIBLE);
            }
        };

        // The hide task runs on the banner view's own queue, so removeCallbacks on the same view
        // can cancel it.
        mLlChannel.postDelayed(mActionHide, 4000);
    }
}
