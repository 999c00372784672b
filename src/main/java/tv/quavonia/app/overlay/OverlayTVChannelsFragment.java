/*
 * Shows the overlay's channel list as one flat list: a favourites section, then each server group,
 * with headers as rows. onActivityCreated loads the JSON channel list once, and onLoadChannelData
 * turns it into header and channel rows. redrawFavourites then rebuilds the favourite copies under
 * the first header and refreshes each header's row index. Key, selection and click listeners on
 * the ListView send play requests to OnTvChannelsFragmentListener at once, and selections after a
 * one-second debounce. listDataChild backs the adapter, so changes to it show after
 * notifyDataSetChanged.
 */
package tv.quavonia.app.overlay;

import android.app.Dialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import iptv.quavonia.tv.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.quavonia.app.AppParams;
import tv.quavonia.app.AppPreferences;
import tv.quavonia.app.ReloginActivity;
import tv.quavonia.app.content.HeaderWithIndex;
import tv.quavonia.app.content.TvChanelListItemInterface;
import tv.quavonia.app.content.TvHeader;
import tv.quavonia.app.keymapper.KeyManager;
import tv.quavonia.app.keymapper.QuavoniaKeyEvent;
import tv.quavonia.app.utils.FavouriteManger;

public class OverlayTVChannelsFragment extends Fragment implements OverlayTvChanelAdapter.OverlayTvChanelAdapterListener {
    private static final String TAG = "OverlayTVChannels";

    private String mChannelId;
    /**
     * Row to select after loading; a negative value leaves the choice to scrollToCurrent.
     */
    private int mPos;
    /**
     * When true, scrollToCurrent picks the channel's copy in the favourites section instead of its
     * row in its own group.
     */
    private boolean fromFav;

    /**
     * Channel row under the selection, or null while a header is selected; enter and the favourite
     * key act on it.
     */
    private OverlayChannelItem mSelectedItem;
    private int mSelectedPosition;

    private View mView;
    private Dialog mDialog;

    /**
     * One entry per header row with its current row index in listDataChild; entry 0 is the
     * favourites header.
     */
    ArrayList<HeaderWithIndex> listDataHeader = new ArrayList<HeaderWithIndex>();

    /**
     * Rows shown by the adapter: each header row followed by its channels, with favourite copies
     * directly after row 0.
     */
    ArrayList<TvChanelListItemInterface> listDataChild = new ArrayList<TvChanelListItemInterface>();
    /**
     * Message of the last failed load; an empty string means the load succeeded.
     */
    String mError = "";

    private ListView mChannelsListView;
    private OverlayTvChanelAdapter mChannelsListAdapter;

    private OnTvChannelsFragmentListener mListener = null;
    private Handler mHandler;
    private Runnable mRunable;

    SharedPreferences mPreferences;
    private Fragment self;

    /**
     * The arguments carry the channel to show, a row to select and the favourites flag; the
     * listener is set on the instance, not stored in the arguments.
     */
    public static OverlayTVChannelsFragment newInstance(OnTvChannelsFragmentListener listener, String channelId,
                                                        int pos, boolean fromFav) {
        OverlayTVChannelsFragment fragment = new OverlayTVChannelsFragment();
        Bundle args = new Bundle();
        args.putString("data", channelId);
        args.putInt("pos", pos);
        args.putBoolean("fromFav", fromFav);
        fragment.setArguments(args);
        fragment.setListener(listener);
        return fragment;
    }

    /**
     * Passes -1 so no fixed row is selected, and looks the channel up outside the favourites
     * section.
     */
    public static OverlayTVChannelsFragment newInstance(OnTvChannelsFragmentListener listener, String channelId) {
        return newInstance(listener, channelId, -1, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        mPreferences = AppPreferences.getPreferences(getActivity());
        self = this;
        // Without arguments mChannelId stays null, mPos stays 0 and fromFav stays false, so row 0
        // is selected after loading.
        if (getArguments() != null) {
            mChannelId = getArguments().getString("data", null);
            mPos = getArguments().getInt("pos", -1);
            fromFav = getArguments().getBoolean("fromFav", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_redesign_tvchannels, container, false);

        // Weight 1 lets the view take the remaining space of a LinearLayout parent.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT,
                1);
        mView.setLayoutParams(params);

        mChannelsListView = (ListView) mView.findViewById(R.id.tvChannelsList);

        mChannelsListAdapter = new OverlayTvChanelAdapter(getActivity(), listDataChild, this);

        mChannelsListView.setAdapter(mChannelsListAdapter);

        final KeyManager km = KeyManager.getInstance(getActivity());


        mChannelsListView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                Log.d(TAG, "onFocusChange: ");
            }

        });

        // Arrow and confirm keys are reported, enter plays, and the mapped favourite key toggles
        // the selected channel.
        mChannelsListView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Any arrow or confirm key notifies the listener first, on both press and release,
                // before the key is handled below.
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
                        keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
                        keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP
                        || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (mListener != null) {
                        mListener.onKeyDown();
                    }
                }
                // Left is not consumed, so the list and its parents still handle it.
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    return false;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    // Play fires on the press only; the release is consumed too, so it triggers
                    // nothing else.
                    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        if (mListener != null && mSelectedItem != null) {
                            mListener.onPlay(mSelectedItem, mSelectedItem instanceof OverlayFavouriteItem);
                        }
                        return true;
                    }

                    return true;
                } else if (keyEvent.getAction() == KeyEvent.ACTION_UP &&
                        keyCode == km.getKey(QuavoniaKeyEvent.KEYCODE_FAVOURITE)) {
                    Log.d(TAG, "onKey: favourite");
                    if (mSelectedItem == null) return false;
                    if (FavouriteManger.getInstance().isInFavourites(mSelectedItem.getId())) {
                        FavouriteManger.getInstance().removeFromFavourite(mSelectedItem.getId());

                        redrawFavourites(-1);

                    } else {
                        FavouriteManger.getInstance().addToFavourite(mSelectedItem.getId());

                        redrawFavourites(1);
                    }
                    return true;
                }
                return false;
            }
        });


        mChannelsListView.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                Object listItem = parent.getItemAtPosition(position);
                boolean needUpdate = false;
                if (listItem instanceof OverlayChannelItem) {
                    OverlayChannelItem item = (OverlayChannelItem) listItem;
                    // An EPG update is queued only when the channel id changes, ignoring case; a
                    // favourite copy and its group row share an id.
                    needUpdate = mSelectedItem == null || !mSelectedItem.getId().equalsIgnoreCase(item.getId());
                    mSelectedItem = item;
                    Log.d(TAG, "onItemSelected: " + mSelectedItem.name);
                    mSelectedPosition = position;
                } else {
                    mSelectedItem = null;
                    mSelectedPosition = -1;
                }
                if (needUpdate) {
                    updateEPG(listItem);
                }

            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {

            }
        });
        mChannelsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks restart the debounce even on the channel that is already selected.
                TvChanelListItemInterface listItem = (TvChanelListItemInterface) parent.getItemAtPosition(position);

                if (listItem instanceof OverlayChannelItem) {
                    updateEPG(listItem);
                }
            }
        });
        // Focus is requested now and again once the view is attached and laid out.
        mView.post(new Runnable() {
            @Override
            public void run() {
                mChannelsListView.requestFocus();
            }
        });


        mChannelsListView.requestFocus();


        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loading waits until the view exists, because the progress dialog and the toasts use its
        // context.
        loadChannelData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A selection still pending at the last pause reaches onSelect now.
        if (mRunable != null) {
            mHandler.post(mRunable);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // onSelect commits a transaction, which must not run once the state is saved.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunable);
        }
    }

    private void redrawFavourites() {
        redrawFavourites(0);
    }

    private void redrawFavourites(int shift) {
        Log.d(TAG, "redrawFavourites: shift= " + shift);
        int oldPositionOfSelected = mChannelsListView.getSelectedView() != null ? mChannelsListView.getSelectedView().getTop() : 0;
        Log.d(TAG, "redrawFavourites: oldPositionOfSelected= " + oldPositionOfSelected);
        // Drop the favourite copies that follow the favourites header
        Iterator<TvChanelListItemInterface> iterator = listDataChild.iterator();
        // Skips row 0, the favourites header; removal stops at the first row that is not a
        // favourite copy.
        iterator.next();
        while (iterator.hasNext()) {

            TvChanelListItemInterface item = iterator.next();
            if (!(item instanceof OverlayFavouriteItem)) {
                break;
            }
            iterator.remove();
        }


        // Re-inserts a copy of each favourite found directly under the header, in favourites-list
        // order. For example, favourites [a, b] give rows 1 = a and 2 = b.
        List<String> favouritesIds = FavouriteManger.getInstance().getFavouritesList();
        int added = 0;
        for (int i = 0; i < favouritesIds.size(); i++) {
            // The search starts at row 0 and takes the first matching channel row. An id with no
            // channel adds nothing, so added counts only matched ids and the copies stay
            // contiguous.
            for (int j = 0; j < listDataChild.size(); j++) {
                if (listDataChild.get(j) instanceof OverlayChannelItem) {
                    OverlayChannelItem channel = (OverlayChannelItem) listDataChild.get(j);
                    if (channel.getId().equalsIgnoreCase(favouritesIds.get(i))) {
                        OverlayFavouriteItem favourite = new OverlayFavouriteItem(channel);
                        listDataChild.add(++added, favourite);
                        break;
                    }
                }
            }
        }
        // Each header's index is reset to the row where its TvHeader now sits. For example, with
        // two favourites, a group header that was at row 1 moves to row 3.
        int cellHeight = 0;
        for (int i = 0; i < listDataChild.size(); i++) {
            if (listDataChild.get(i) instanceof TvHeader) {
                TvHeader header = (TvHeader) listDataChild.get(i);
                for (int j = 0; j < listDataHeader.size(); j++) {
                    // Names are compared ignoring case, so headers sharing a name all take the row
                    // of the last one.
                    if (listDataHeader.get(j).name.equalsIgnoreCase(header.getName()))
                        listDataHeader.get(j).index = i;
                }
            }
            if (cellHeight == 0) {
                if (listDataChild.get(i) instanceof OverlayChannelItem) {
                    View child = mChannelsListView.getChildAt(i);
                    if (child != null) {
                        cellHeight = mChannelsListView.getChildAt(i).getHeight();
                    }
                }
            }
        }
        // The listener gets the refreshed indices before the adapter redraws.
        if (mListener != null)
            mListener.onDataLoaded(listDataHeader);
        mChannelsListAdapter.notifyDataSetChanged();


        // Sends one down or up key press to move the selection along with the shifted rows, and
        // sends nothing for a shift of 0. sendKeyDownUpSync waits for the event to be processed,
        // so it runs on its own thread rather than the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Instrumentation inst = new Instrumentation();
                if (shift > 0) {
                    inst.sendKeyDownUpSync(KeyEvent.KEYCODE_DPAD_DOWN);
                }
                if (shift < 0) {
                    inst.sendKeyDownUpSync(KeyEvent.KEYCODE_DPAD_UP);
                }
            }
        }).start();

        int newPositionOfSelected = mChannelsListView.getSelectedView() != null ? mChannelsListView.getSelectedView().getTop() : 0;
        Log.d(TAG, "redrawFavourites: newPositionOfSelected = " + newPositionOfSelected);
    }

    /**
     * Debounces EPG updates. Each call cancels the pending runnable, so only a selection that
     * stays put for 1000 ms reaches onSelect. The Handler is created lazily on the first calling
     * thread. mRunable is the pending selection, null once it has run.
     */
    private void updateEPG(final Object item) {
        if (mHandler == null) {
            mHandler = new Handler();
        }
        mHandler.removeCallbacks(mRunable);
        mRunable = new Runnable() {
            @Override
            public void run() {
                // Cleared first so onResume does not repost a selection that has already been
                // delivered.
                mRunable = null;
                if (item instanceof OverlayChannelItem) {
                    if (mListener != null) {
                        mListener.onSelect((OverlayChannelItem) item, item instanceof OverlayFavouriteItem);
                    }


                }
            }
        };
        mHandler.removeCallbacks(mRunable);
        mHandler.postDelayed(mRunable, 1000);
    }


    /**
     * Preparing the list data
     */

    public void loadChannelData() {

        // A load that failed leaves listDataHeader empty, so a later call retries; once rows
        // exist, further calls do nothing.
        if (listDataHeader.size() > 0) {
            return;
        }
        mError = "";

        Uri.Builder builder = Uri.parse(AppParams.CHANNEL_LIST_URL).buildUpon();
        // A stored protect code is sent together with show=all; without one the URL carries
        // neither parameter.
        if (!mPreferences.getString("protect_code", "").isEmpty()) {
            builder.appendQueryParameter("show", "all");
            builder.appendQueryParameter("protect_code", mPreferences.getString("protect_code", ""));
        }

        String url = builder.build().toString();

        // AQuery shows this non-cancelable dialog while the request runs.
        ProgressDialog dialog = new ProgressDialog(mView.getContext());
        dialog.setMessage(getString(R.string.progress_channels));
        dialog.setCancelable(false);
        dialog.setIndeterminate(true);

        new AQuery(getView().getContext()).progress(dialog).ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {


                // Error code "12" opens ReloginActivity instead of parsing; every other answer,
                // including null, goes to onLoadChannelData.
                if (json != null && json.optJSONObject("error") != null && json.optJSONObject("error").optString("code").equals("12")) {

                    updateToken();
                } else {
                    onLoadChannelData(url, json, status);
                }

            }

        });

    }

    protected void updateToken() {

        Intent intent = new Intent(getActivity(), ReloginActivity.class);
        startActivity(intent);

    }


    /**
     * Fills listDataHeader and listDataChild from the server JSON. An answer without groups, or a
     * JSONException outside a channel, shows an error and keeps no rows, so the next load asks
     * again.
     */
    public void onLoadChannelData(String url, JSONObject json, AjaxStatus status) {

        if (json != null) {
            try {
                // An error object stops parsing: its message becomes mError and no rows are added.
                if (json.has("error")) {
                    mError = json.getJSONObject("error").getString("message");
                } else if (json.has("groups")) {
                    JSONArray groups = json.getJSONArray("groups");
                    // The favourites header goes in first, as row 0; redrawFavourites fills the
                    // rows under it later.
                    HeaderWithIndex favHeader = new HeaderWithIndex();
                    favHeader.name = getString(R.string.header_favourites);
                    favHeader.index = 0;
                    listDataHeader.add(favHeader);
                    listDataChild.add(new TvHeader(favHeader.name));
                    int pos = 0;

                    for (int i = 0; i < groups.length(); i++) {


                        JSONObject groupObj = groups.getJSONObject(i);
                        // A group without a channels array is skipped and gets no header row.
                        if (groupObj != null && groupObj.has("channels")) {
                            List<TvChanelListItemInterface> channels = new ArrayList<>();
                            JSONArray channelNodeArray = groupObj.getJSONArray("channels");
                            for (int j = 0; j < channelNodeArray.length(); j++) {

                                JSONObject channelObj = channelNodeArray.getJSONObject(j);
                                if (channelObj != null) {
                                    try {
                                        OverlayChannelItem channel = new OverlayChannelItem();
                                        // Numbers run from 1 across all groups. For example, a
                                        // first group of 3 channels gets 1 to 3, and the next
                                        // group starts at 4.
                                        channel.setIndex(pos + j + 1);


                                        // A missing id throws here; the inner catch drops only
                                        // this channel, and its number stays taken.
                                        channel.setId(channelObj.getString("id"));
                                        if (channelObj.has("name")) {
                                            channel.setName(channelObj.getString("name"));
                                        }
                                        if (channelObj.has("icon")) {
                                            channel.setIcon(channelObj.getString("icon"));
                                        }

                                        if (channelObj.has("epg_progname")) {
                                            channel.setEpgProgName(channelObj.getString("epg_progname"));
                                        }
                                        if (channelObj.has("epg_start")) {
                                            String start = channelObj.getString("epg_start");
                                            // An empty start or end time is stored as "0".
                                            if (start.isEmpty()) start = "0";
                                            channel.setEpgProgStart(start);
                                        }
                                        if (channelObj.has("epg_end")) {
                                            String end = channelObj.getString("epg_end");
                                            if (end.isEmpty()) end = "0";
                                            channel.setEpgProgEnd(end);
                                        }

                                        if (channelObj.has("have_archive")) {
                                            channel.setHaveArchive(channelObj.getInt("have_archive"));
                                        }
                                        channels.add(channel);


                                    } catch (JSONException e) {

                                    }
                                }
                            }
                            // The whole group is counted, gaps included, so the next
                            // group's numbers stay clear of this group's.
                            pos += channelNodeArray.length();

                            // Adding child data
                            HeaderWithIndex header = new HeaderWithIndex();
                            header.name = groupObj.getString("name");
                            // Header indices are set before the favourite copies exist;
                            // redrawFavourites shifts them afterwards.
                            header.index = listDataChild.size();
                            listDataHeader.add(header);
                            listDataChild.add(new TvHeader(groupObj.getString("name")));
                            listDataChild.addAll(channels);
                        }
                    }
                } else {
                    mError = getString(R.string.toast_error_load_channels);
                }
            } catch (JSONException e) {
                mError = getString(R.string.toast_server_response_error);
                listDataHeader.clear();
                listDataChild.clear();
            }
        } else {
            mError = getString(R.string.toast_server_invalid_data);
        }

        if (!mError.isEmpty()) {
            Toast.makeText(mView.getContext(), mError, Toast.LENGTH_SHORT).show();
        } else {

            // Inserts the favourite copies without a key shift and then selects the requested
            // channel. A non-negative mPos then overrides that selection.
            redrawFavourites();
            mChannelsListAdapter.notifyDataSetChanged();
            scrollToCurrent();

            if (mPos >= 0) {
                mChannelsListView.setSelection(mPos);
            }
            // Focus and a second onDataLoaded wait until the list has processed the new rows.
            mChannelsListView.post(new Runnable() {
                @Override
                public void run() {
                    mChannelsListView.requestFocus();
                    if (mListener != null)
                        mListener.onDataLoaded(listDataHeader);
                }
            });

        }

    }


    private void scrollToCurrent() {
        // Without a channel id the current selection is left unchanged.
        if (TextUtils.isEmpty(mChannelId)) return;

        for (int i = 0; i < listDataChild.size(); i++) {
            // fromFav picks the favourite copy; otherwise favourite copies are skipped, so the
            // channel's row in its group is chosen. The first match wins.
            if (fromFav) {
                if (listDataChild.get(i) instanceof OverlayFavouriteItem && ((OverlayFavouriteItem) listDataChild.get(i)).getId().equalsIgnoreCase(mChannelId)) {
                    mChannelsListView.setSelection(i);
                    break;
                }
            } else {
                if (!(listDataChild.get(i) instanceof OverlayFavouriteItem) && listDataChild.get(i) instanceof OverlayChannelItem && ((OverlayChannelItem) listDataChild.get(i)).getId().equalsIgnoreCase(mChannelId)) {
                    mChannelsListView.setSelection(i);
                    break;
                }
            }
        }

    }


    public OnTvChannelsFragmentListener getListener() {
        return mListener;
    }

    public void setListener(OnTvChannelsFragmentListener listener) {
        mListener = listener;
    }


    /**
     * onSelect gets debounced selections and onPlay confirmed ones, each with a flag telling
     * whether the row is a favourite copy. onDataLoaded gets the header list with row indices, and
     * onKeyDown hears of every arrow or confirm key.
     */
    public interface OnTvChannelsFragmentListener {
        public void onSelect(OverlayChannelItem item, boolean favourite);

        public void onPlay(OverlayChannelItem item, boolean favourite);

        void onDataLoaded(ArrayList<HeaderWithIndex> listDataHeader);

        void onKeyDown();
    }

    public ListView getChannelList() {

        return mChannelsListView;
    }


    /**
     * Play requests raised from a channel row's own view arrive here through the adapter and are
     * forwarded with the favourite flag.
     */
    @Override
    public void onPlay(OverlayChannelItem channel) {
        if (mListener != null) {
            mListener.onPlay(channel, channel instanceof OverlayFavouriteItem);
        }

    }

    /**
     * True only while the list view itself, not one of its children, holds focus.
     */
    public boolean isInFocus() {


        return mChannelsListView.isFocused();
    }
}
