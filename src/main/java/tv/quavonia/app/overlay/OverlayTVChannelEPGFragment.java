/*
 * Shows one channel's programme guide for a single day inside an overlay, and hands playback
 * requests back to the host activity. The channel data arrives through the argument bundle built
 * by newInstance and is read in onCreate. onCreateView wires up the list, the day navigation and
 * the watch button, and onActivityCreated starts the first load. Each load builds a query URL for
 * the channel and for the day held in mEpgDateCalendar, then fetches JSON with AQuery. The reply
 * either sends the user to re-login or goes to a handler that fills mEpgChannelData, a list shared
 * with the inner adapter; the handlers change it in place, call notifyDataSetChanged, and mark the
 * row that is currently on air.
 */
package tv.quavonia.app.overlay;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import iptv.quavonia.tv.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.quavonia.app.AppParams;
import tv.quavonia.app.AppPreferences;
import tv.quavonia.app.ReloginActivity;
import tv.quavonia.app.content.EpgItem;

/**
 * Created through newInstance, whose argument bundle decides whether the fragment shows a channel
 * or stays an invisible placeholder.
 */
public class OverlayTVChannelEPGFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM_CHANNELID = "cid";
    private static final String ARG_PARAM_CHANNELNAME = "cname";
    private static final String ARG_PARAM_CHANNELARCH = "carchive";
    private static final String ARG_PARAM_CHANNELICON = "cicon";
    private static final String ARG_PARAM_FROM_FAV = "from_fav";
    private SharedPreferences mPreferences;
    private OnPlayListener mOnPlayListener;
    private View mView;
    private String mParamChannelId = "";
    private String mParamChannelName = "";
    /**
     * Non-zero lets the user click guide entries to play them from the archive; zero leaves the
     * list display-only.
     */
    private int mParamChannelArchive = 0;
    private String mParamChannelIcon = "";
    /**
     * Forwarded to onPlayChannel when the watch item is clicked.
     */
    private boolean fromFav;

    /**
     * Backs the adapter and is also the list passed to onPlayEpg; it is cleared and refilled in
     * place rather than replaced, so the adapter always sees the same instance.
     */
    List<EpgItem> mEpgChannelData = new ArrayList<EpgItem>();
    private TVChannelEpgArrayAdapter mEpgListAdapter;
    /**
     * Starts at the moment the fragment is created. Day navigation adds or subtracts whole days,
     * so the time of day is kept and only the date part is formatted into requests.
     */
    private Calendar mEpgDateCalendar = Calendar.getInstance();
    private TextView mViewChannelDate;
    private ListView mEpgListView;
    /**
     * Empty means the last reply was usable. Each load resets it, and the handlers set it to a
     * message that is then shown as a toast instead of refreshing the list.
     */
    private String mError = "";

    public enum WatchType {
        startChannelURL,
        startChannelEpgURL
    }

    /**
     * Renders each guide entry as a start time and a title, shows a record icon for entries
     * flagged available, and draws the row at mCurrentIndex in an accent colour.
     */
    public class TVChannelEpgArrayAdapter extends ArrayAdapter<EpgItem> {
        private final Context context;
        SimpleDateFormat epgTimeFormat = new SimpleDateFormat("HH:mm");
        /**
         * -1 means no row is highlighted; the value is changed through setCurrent.
         */
        private int mCurrentIndex = -1;

        public TVChannelEpgArrayAdapter(Context context, List<EpgItem> values) {
            super(context, R.layout.tv_epg_list_item, values);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.tv_epg_list_item, parent, false);
            EpgItem epgItem = getItem(position);
            TextView timeText = (TextView) rowView.findViewById(R.id.rowTime);
            TextView epgText = (TextView) rowView.findViewById(R.id.rowText);
            // The start value is Unix seconds held as a string, and multiplying by 1000 gives
            // milliseconds. For example, "3600" becomes 3,600,000 ms and is shown as HH:mm in the
            // device's default time zone.
            Date netDate = new Date( Long.valueOf(epgItem.getStart()) * 1000L);

            // The icon is only ever made visible here; a freshly inflated row otherwise keeps the
            // visibility set in the layout.
            if ( epgItem.isAviable() ){
                ImageView rowRecord = (ImageView) rowView.findViewById(R.id.rowRecord);
                if ( rowRecord != null )
                    rowRecord.setVisibility(View.VISIBLE);
            }

            if ( epgText != null ) {
                epgText.setText(epgItem.getName());
                // The title and the time use the same accent colour for the current row and the
                // theme's primary dark text colour for every other row.
                if ( position == mCurrentIndex )
                    epgText.setTextColor(0xFF36A0C0);
                else
                    epgText.setTextColor( ContextCompat.getColor(context, android.R.color.primary_text_dark));
            }
            if ( timeText != null ) {
                timeText.setText(epgTimeFormat.format(netDate));
                if ( position == mCurrentIndex )
                    timeText.setTextColor(0xFF36A0C0);
                else
                    timeText.setTextColor( ContextCompat.getColor(context, android.R.color.primary_text_dark));
            }
            return rowView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Triggers a redraw so the highlight moves at once; passing -1 clears it.
         */
        public void setCurrent(int index){
            mCurrentIndex = index;
            notifyDataSetChanged();
        }

    }


    /**
     * Without arguments the view is made invisible and loadChannelEpgData returns at once, so this
     * yields an empty placeholder.
     */
    public static OverlayTVChannelEPGFragment newInstance() {
        return new OverlayTVChannelEPGFragment();
    }

    // Arguments
    public static OverlayTVChannelEPGFragment newInstance(String channelId, String channelName, int channelArchive, String channelIcon, boolean isFav) {
        // The values go into the argument bundle so the framework restores them when the fragment
        // is recreated; onCreate reads them back.
        OverlayTVChannelEPGFragment fragment = new OverlayTVChannelEPGFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM_CHANNELID, channelId);
        args.putString(ARG_PARAM_CHANNELNAME, channelName);
        args.putInt(ARG_PARAM_CHANNELARCH, channelArchive);
        args.putString(ARG_PARAM_CHANNELICON, channelIcon);
        args.putBoolean(ARG_PARAM_FROM_FAV, isFav);
        fragment.setArguments(args);
        return fragment;
    }

    public OverlayTVChannelEPGFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferences = AppPreferences.getPreferences( getActivity() );
        if (getArguments() != null) {
            // get params from newInstance
            mParamChannelId = getArguments().getString(ARG_PARAM_CHANNELID);
            mParamChannelName = getArguments().getString(ARG_PARAM_CHANNELNAME);
            mParamChannelArchive = getArguments().getInt(ARG_PARAM_CHANNELARCH);
            mParamChannelIcon = getArguments().getString(ARG_PARAM_CHANNELICON);
            fromFav = getArguments().getBoolean(ARG_PARAM_FROM_FAV, false);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnPlayListener; any other context makes this cast throw
        // ClassCastException when the fragment is attached.
        mOnPlayListener = (OnPlayListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("TVChannelEpg", "Archive: " + mParamChannelArchive);
        mView = inflater.inflate(R.layout.fragment_overlay_tvchannel_epg, container, false);

        if (getArguments() == null) {
            mView.setVisibility(View.INVISIBLE);
        }

        // These params only take effect when the parent is a LinearLayout, where a weight of 1
        // makes the view fill the space its siblings leave over.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT,
                1
        );

        mView.setLayoutParams(lp);

        View watchItem = mView.findViewById(R.id.tv_watch_item);

        if (watchItem != null) {
            watchItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Starts the channel itself rather than a guide entry and forwards the
                    // favourites flag.
                    mOnPlayListener.onPlayChannel(mParamChannelId, null, fromFav);
                }
            });
        }

        TextView cvName = (TextView) mView.findViewById(R.id.tvChannelName);
        if (cvName != null)
            cvName.setText(mParamChannelName);

        if (mParamChannelIcon != null && !mParamChannelIcon.isEmpty()) {
            AQuery aq = new AQuery(mView);
            // The icon value is appended directly to SERVER_URL, so it must be a path relative to
            // that address.
            aq.id(R.id.tvChannelIcon).image(AppParams.SERVER_URL+mParamChannelIcon);
        }

        mViewChannelDate = (TextView) mView.findViewById(R.id.tvChannelEpgDate);
        mEpgListView = (ListView) mView.findViewById(R.id.tvChannelEpgList);
        mEpgListAdapter = new TVChannelEpgArrayAdapter(getActivity(), mEpgChannelData);
        // The adapter wraps mEpgChannelData itself, which is why the load handlers change that
        // list in place.
        mEpgListView.setAdapter(mEpgListAdapter);

        mView.findViewById(R.id.rlDays).setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
                // The date shift runs on key-up only. Both the down and up events of left and
                // right are consumed, so the D-pad never moves focus out of the day row; any other
                // key returns false and keeps its default handling.
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    if ( keyEvent.getAction() == KeyEvent.ACTION_UP ) {
                        mEpgDateCalendar.add(Calendar.DATE, -1);
                        loadChannelEpgData();
                    }
                    return true;
                }
                else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    if ( keyEvent.getAction() ==  KeyEvent.ACTION_UP ) {
                        mEpgDateCalendar.add(Calendar.DATE, 1);
                        loadChannelEpgData();
                    }
                    return true;
                }
                return false;
            }
        });

        // Archive clicks are wired only for channels that have an archive. Only entries flagged
        // available start playback, which passes the entry's start and the whole day's list.
        if ( mParamChannelArchive != 0 ) {
            mEpgListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    EpgItem epg = (EpgItem) adapterView.getItemAtPosition(position);
                    if (epg != null && epg.isAviable() )
                        mOnPlayListener.onPlayEpg(mParamChannelId, epg.getStart(), null, mEpgChannelData);
                }
            });
        }

        ImageButton prevDayButton = (ImageButton) mView.findViewById(R.id.actionNavPrev);
        ImageButton nextDayButton = (ImageButton) mView.findViewById(R.id.actionNavNext);

        // The buttons shift the date just as the D-pad keys do, and each press starts a new
        // request.
        if (prevDayButton != null)
            prevDayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mEpgDateCalendar.add(Calendar.DATE, -1);
                    loadChannelEpgData();
                }
            });

        if (nextDayButton != null)
            nextDayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mEpgDateCalendar.add(Calendar.DATE, 1);
                    loadChannelEpgData();
                }
            });

        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading here, after onCreateView, ensures that getView() and mViewChannelDate are
        // non-null when loadChannelEpgData uses them.
        loadChannelEpgData();
    }

    public void loadChannelEpgData() {
        if ( getArguments() == null )
            return;

        mError = "";
        // The server receives the day as two-digit day, month and year with no separators, while
        // the header shows the same date separated by dots.
        SimpleDateFormat epgDateFormat = new SimpleDateFormat("ddMMyy");
        SimpleDateFormat channelDateFormat = new SimpleDateFormat("dd.MM.yy");
        // The header is updated before the request is sent, so it already shows the new day while
        // the reply is pending.
        mViewChannelDate.setText(channelDateFormat.format(mEpgDateCalendar.getTime()) );

        Uri.Builder uriBuilder = Uri.parse(AppParams.EPG_LIST_URL).buildUpon();
        uriBuilder.appendQueryParameter("cid", mParamChannelId);
        uriBuilder.appendQueryParameter("day", epgDateFormat.format(mEpgDateCalendar.getTime()));

        final String url = uriBuilder.build().toString();

        final ProgressDialog progressDialog = new ProgressDialog(mView.getContext());
        progressDialog.setMessage(getString(R.string.progress_channel_epg));
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);

        // When the server reports code 12 the normal handler is skipped entirely, so the list
        // keeps its previous entries while ReloginActivity runs.
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
            public void callback(final String url, JSONObject json, AjaxStatus status) {
                // error code 12: token expired, log in again
                if (json != null && json.has("error")) {
                    JSONObject errObj = json.optJSONObject("error");
                    if (errObj != null && errObj.optString("code").equals("12")) {
                        updateToken();
                        return;
                    }
                }
                onLoadChannelEpgData(url, json, status);
            }
        };

        // The progress dialog cannot be cancelled and is shown by AQuery for the duration of the
        // request.
        new AQuery(getView().getContext()).progress(progressDialog).ajax(url, JSONObject.class, cb);
    }

    protected void updateToken(){
        Intent intent = new Intent(getActivity(), ReloginActivity.class);
        startActivity(intent);
    }

    /**
     * Fetches the following day only to learn when the current day's last programme ends; neither
     * the calendar nor the header changes.
     */
    public void loadChannelEpgDataNextDay() {
        if ( getArguments() == null )
            return;

        mError = "";
        SimpleDateFormat epgDateFormat = new SimpleDateFormat("ddMMyy");

        // 86400 * 1000 is 86,400,000 ms, which is one day and still within int range. The result
        // lands on the next date at the calendar's current time of day.
        Date nextDay = new Date( mEpgDateCalendar.getTimeInMillis() + 86400 * 1000 );

        Uri.Builder uriBuilder = Uri.parse(AppParams.EPG_LIST_URL).buildUpon();
        uriBuilder.appendQueryParameter("cid", mParamChannelId);
        uriBuilder.appendQueryParameter("day", epgDateFormat.format(nextDay));

        final String url = uriBuilder.build().toString();

        final ProgressDialog progressDialog = new ProgressDialog(mView.getContext());
        progressDialog.setMessage(getString(R.string.progress_channel_epg));
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);

        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
            public void callback(final String url, JSONObject json, AjaxStatus status) {
                if (json != null && json.has("error")) {
                    JSONObject errObj = json.optJSONObject("error");
                    if (errObj != null && errObj.optString("code").equals("12")) {
                        updateToken();
                        return;
                    }
                }
                onLoadChannelEpgDataNext(url, json, status);
            }
        };

        new AQuery(getView().getContext()).progress(progressDialog).ajax(url, JSONObject.class, cb);
    }

    /**
     * Unlike onLoadChannelEpgData, this handler never clears or adds to the list; it reads only
     * the first entry of the next day.
     */
    public void onLoadChannelEpgDataNext(String url, JSONObject json, AjaxStatus status) {
        if ( json != null ) {
            try {
                if (json.has("error")) {
                    mError = json.getJSONObject("error").getString("message");
                }
                else if (json.has("epg")) {
                    JSONArray epgData = json.getJSONArray("epg");
                    if ( epgData.length() > 0 ) {
                            // Only element 0 matters here, because its start is the end of the
                            // current day's final programme.
                            JSONObject itemData = epgData.getJSONObject(0);
                            EpgItem epgItem = new EpgItem();
                            epgItem.setStart(itemData.getString("ut_start"));
                            epgItem.setName(itemData.getString("progname"));
                            if (itemData.has("pdescr"))
                                epgItem.setDescription(itemData.getString("pdescr"));

                        // An empty current day has no last entry to finish.
                        if (!mEpgChannelData.isEmpty())
                            mEpgChannelData.get(mEpgChannelData.size()-1).setFinish(epgItem.getStart());
                    }
                } else mError = getString(R.string.toast_no_epg);
            } catch (JSONException e) {
                mError = getString(R.string.toast_server_response_error);
            }
        } else mError = getString(R.string.toast_server_invalid_data);

        // An error is reported as a toast; otherwise the adapter redraws to show the new finish
        // time.
        if ( !mError.isEmpty() ){
            Toast.makeText( mView.getContext(), mError, Toast.LENGTH_SHORT).show();
        } else {
            mEpgListAdapter.notifyDataSetChanged();
        }
    }


    public void onLoadChannelEpgData(String url, JSONObject json, AjaxStatus status) {
        if ( json != null ) {
            try {
                if (json.has("error")) {
                    mError = json.getJSONObject("error").getString("message");
                }
                else if (json.has("epg"))
                {
                    // The list is cleared only once an epg array is present, so on any error the
                    // entries of the previously loaded day stay on screen.
                    mEpgChannelData.clear();
                    JSONArray epgData = json.getJSONArray("epg");
                    for (int i = 0; i < epgData.length(); i++) {
                        JSONObject itemData = epgData.getJSONObject(i);
                        EpgItem epgItem = new EpgItem();
                        // ut_start and progname are required fields; if either is missing, a
                        // JSONException ends the loop and the handler reports the response-error
                        // message.
                        epgItem.setStart(itemData.getString("ut_start"));
                        epgItem.setName(itemData.getString("progname"));
                        if (itemData.has("pdescr"))
                            epgItem.setDescription(itemData.getString("pdescr"));

                        mEpgChannelData.add(epgItem);
                    }
                } else mError = getString(R.string.toast_no_epg);
            } catch (JSONException e) {
                mError = getString(R.string.toast_server_response_error);
            }
        } else mError = getString(R.string.toast_server_invalid_data);

        if ( !mError.isEmpty() ){
            Toast.makeText( mView.getContext(), mError, Toast.LENGTH_SHORT).show();
        } else {
            // Each entry ends where the next one begins. Stopping at size - 1 avoids reading past
            // the end and leaves the last entry's finish untouched. For starts of 1000, 2000 and
            // 3000, the first two finishes become 2000 and 3000, and the third keeps its own
            // value.
            for ( int i = 0; i < mEpgChannelData.size() - 1; i++ )
                mEpgChannelData.get(i).setFinish(mEpgChannelData.get(i+1).getStart());

            mEpgListAdapter.notifyDataSetChanged();

            // Выбираем трансляцию, которая идет сейчас
            mEpgListView.post(new Runnable() {
                @Override
                public void run() {
                    boolean found = false;
                    for (int position = 0; position < mEpgChannelData.size(); position++) {
                        Long startTime = Long.valueOf(mEpgChannelData.get(position).getStart());
                        Long finishTime = Long.valueOf(mEpgChannelData.get(position).getFinish());
                        // Both bounds are inclusive and the first match wins. With entries
                        // 1000–2000 and 2000–3000, a current time of 2000 seconds selects the
                        // first entry; at 2500 the first fails the finish check and the second is
                        // chosen. A finish of 0 counts as having no end.
                        if (startTime <= System.currentTimeMillis() / 1000) {
                            if (finishTime >= System.currentTimeMillis() / 1000 || finishTime == 0) {
                                mEpgListView.setSelection(position);
                                mEpgListAdapter.setCurrent(position);
                                found = true;
                                break;
                            }
                        }
                    }
                    // When no entry covers the current time, as on a past or future day, the
                    // highlight is cleared.
                    if (!found)
                        mEpgListAdapter.setCurrent(-1);
                }
            });
        }
    }
}
