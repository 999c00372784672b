/*
 * Loads the TV channel list from the server once and shows it as groups of channels in an
 * expandable list. onCreate reads the preferences, onCreateView builds the adapter over the
 * fragment's own header list and title-keyed map, and onActivityCreated starts the request. Its
 * callback either opens the relogin screen for error code "12" or passes the JSON to
 * onLoadChannelData, which fills both collections and notifies the adapter. Tapping a channel
 * hides this fragment and adds that channel's program guide overlay on the back stack, so the
 * loaded list survives the trip back.
 */
package tv.quavonia.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import iptv.quavonia.tv.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.quavonia.app.content.ChannelItem;
import tv.quavonia.app.overlay.OverlayTVChannelEPGFragment;

public class TVChannelsFragment extends Fragment {

    /**
     * Reads the fragment's listDataHeader and listDataChild directly, so filling those collections
     * and calling notifyDataSetChanged is enough to refresh the rows.
     */
    private TVChannelsListAdapter mChannelsListAdapter;
    private ExpandableListView mChannelsListView;
    /**
     * Root view inflated in onCreateView; the progress dialog and the toasts take their context
     * from it, so loading must not start before it exists.
     */
    private View mView;

    /**
     * Source of the optional "protect_code" value that loadChannelData adds to the channel
     * request.
     */
    SharedPreferences mPreferences;

    // выпадающий список каналов
    List<String> listDataHeader = new ArrayList<>();
    /**
     * Maps each group title to that group's channels; every title in listDataHeader must be a key
     * here, since the adapter looks children up by title. Two groups with the same name add the
     * title twice while the second put replaces the first list, so both headers show the later
     * group's channels.
     */
    HashMap<String, List<ChannelItem>> listDataChild = new HashMap<>();

    /**
     * Kept so the child-click listener can hide this fragment, since inside the anonymous listener
     * this refers to the listener.
     */
    private Fragment self;

    /**
     * Empty means the last response was handled without error; onLoadChannelData checks it to
     * choose between a toast and a list refresh.
     */
    String mError = "";

    public TVChannelsFragment() {
    }


    public static TVChannelsFragment newInstance() {
        return new TVChannelsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPreferences = AppPreferences.getPreferences(getActivity());
        self = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_tvchannels, container, false);
        // MATCH_PARENT in both directions with a weight of 1.0f lets the fragment take the
        // remaining space inside a LinearLayout parent.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                1.0f);

        mView.setLayoutParams(params);

        mChannelsListView = (ExpandableListView) mView.findViewById(R.id.tvChannelsList);
        // The adapter gets the same list and map objects, not copies, so later changes to them
        // show up once notifyDataSetChanged is called.
        mChannelsListAdapter = new TVChannelsListAdapter(mView, getActivity(), listDataHeader, listDataChild);
        mChannelsListView.setAdapter(mChannelsListAdapter);

        mChannelsListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
                ChannelItem item = (ChannelItem) mChannelsListAdapter.getChild(groupPosition, childPosition);

                // A null child gives nothing to open, so the click is left unhandled.
                if (item == null)
                    return false;

                FragmentTransaction transaction = getFragmentManager().beginTransaction();

                // нужно скрыть текущий фрагмент, и поверх положить тот фрагмент
                // который перешли (список передач канала) без replace, чтобы
                // текущий фрагмент сохранился со своими данными, и не пришлось бы
                // его каждый раз считывать по новой
                // и добавить транзакцию в backstack для корректной работы кнопки back
                transaction.hide(self);
                // The overlay receives the channel's id, name, archive flag and icon path, plus
                // false as its last argument.
                transaction.add(R.id.container, OverlayTVChannelEPGFragment.newInstance(
                        item.getId(),
                        item.getName(),
                        item.getHaveArchive(),
                        item.getIcon(), false));
                transaction.addToBackStack(null);

                // Commit the transaction
                transaction.commit();

                // Reports the click as not consumed even after the overlay has been opened.
                return false;
            }
        });


        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs here rather than in onCreateView because loadChannelData reads getView(), which is
        // only set once onCreateView has returned.
        loadChannelData();
    }

    public void loadChannelData() {
        // уже загружали раньше
        if (listDataHeader.size() > 0)  return;

        mError = "";

        Uri.Builder builder = Uri.parse(AppParams.CHANNEL_LIST_URL).buildUpon();

        // With a non-empty stored protect code the request adds show=all followed by protect_code,
        // asking for every channel.
        if (!mPreferences.getString("protect_code", "").isEmpty()) {
            builder.appendQueryParameter("show", "all");
            builder.appendQueryParameter("protect_code", mPreferences.getString("protect_code",""));
        }

        String url = builder.build().toString();

        // Non-cancelable, indeterminate dialog that AQuery shows for the length of the request, so
        // the list can't be used while it loads.
        ProgressDialog progressDialog = new ProgressDialog(mView.getContext());
        progressDialog.setMessage(getString(R.string.progress_channels));
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);

        AQuery aq = new AQuery(getView().getContext());
        aq.progress(progressDialog).ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                // Error code "12" sends the user to relogin without parsing, which leaves the
                // group list empty so a later loadChannelData call requests again instead of
                // returning early.
                if(json != null && json.optJSONObject("error") != null && json.optJSONObject("error").optString("code").equals("12")) {
                    updateToken();
                }else {
                    onLoadChannelData(url, json, status);
                }
            }
        });
    }

    protected void updateToken() {
        startActivity(new Intent(getActivity(), ReloginActivity.class));
    }

    /**
     * A channel that fails to parse, for example one without "id", is skipped alone by the inner
     * catch. A group-level failure shows the response error and drops the groups already added,
     * so the next call requests again.
     */
    public void onLoadChannelData(String url, JSONObject json, AjaxStatus status) {
        if (json != null) {
            try {
                // If the error object has no "message", getString throws and the outer catch
                // replaces the text with the generic response error.
                if (json.has("error")) {
                    mError = json.getJSONObject("error").getString("message");
                } else if (json.has("groups")){
                    JSONArray jGroups = json.getJSONArray("groups");

                    for (int i = 0; i < jGroups.length(); i++) {
                        JSONObject jGroup = jGroups.getJSONObject(i);

                        // Groups without a "channels" key are left out entirely, header included.
                        if (jGroup == null || !jGroup.has("channels"))
                            continue;

                        List<ChannelItem> groupChannels = new ArrayList<ChannelItem>();

                        // A "channels" value that is not an array throws here and reaches the
                        // outer catch, which empties the whole list.
                        JSONArray jChannels = jGroup.getJSONArray("channels");

                        for (int j = 0; j < jChannels.length(); j++) {
                            JSONObject jChan = jChannels.getJSONObject(j);

                            if (jChan == null)
                                continue;

                            try {
                                ChannelItem curChan = new ChannelItem();
                                curChan.setId(jChan.getString("id"));

                                if (jChan.has("name")) curChan.setName(jChan.getString("name"));

                                if (jChan.has("icon")) curChan.setIcon(jChan.getString("icon"));

                                if (jChan.has("epg_progname"))
                                    curChan.setEpgProgName(jChan.getString("epg_progname"));

                                if (jChan.has("epg_start")) {
                                    String progStart = jChan.getString("epg_start");
                                    // An empty epg_start becomes "0" because the adapter parses it
                                    // with Long.valueOf and treats 0 as no start time.
                                    if (progStart.isEmpty()) progStart = "0";
                                    curChan.setEpgProgStart(progStart);
                                }

                                if (jChan.has("epg_end")) {
                                    String progEnd = jChan.getString("epg_end");
                                    if (progEnd.isEmpty()) progEnd = "0";
                                    curChan.setEpgProgEnd(progEnd);
                                }

                                // getInt throws on a non-numeric value, and the inner catch then
                                // skips this channel.
                                if (jChan.has("have_archive"))
                                    curChan.setHaveArchive(jChan.getInt("have_archive"));

                                groupChannels.add(curChan);
                            } catch (JSONException e) {
                            }

                        }
                        // The name is read only after all channels are parsed; a group without
                        // "name" throws to the outer catch and discards every group added so far.
                        String groupTitle = jGroup.getString("name");

                        listDataHeader.add(groupTitle);

                        listDataChild.put(groupTitle, groupChannels);
                    }


                }


            } catch (JSONException e) {
                mError = getString(R.string.toast_server_response_error);
                listDataHeader.clear();
                listDataChild.clear();
            }
        } else {
            mError = getString(R.string.toast_server_invalid_data);
        }

        // Errors are only toasted; notifyDataSetChanged runs just when the whole response was
        // handled without one.
        if (!mError.isEmpty()) {
            Toast.makeText(mView.getContext(), mError, Toast.LENGTH_SHORT).show();
        } else {
            mChannelsListAdapter.notifyDataSetChanged();

        }

    }

    // список каналов
    public class TVChannelsListAdapter extends BaseExpandableListAdapter implements AdapterView.OnItemSelectedListener {
        /**
         * Holds the context used to inflate rows and the fragment's header list and title-keyed
         * channel map, shared by reference.
         */
        private Context _context;
        private List<String> _listDataHeader;
        private HashMap<String, List<ChannelItem>> _listDataChild;

        AQuery aq = null;

        public TVChannelsListAdapter(View v, Context ctx, List<String> listDataHeader, HashMap<String, List<ChannelItem>> listDataChild) {
            this._context = ctx;
            this._listDataHeader = listDataHeader;
            this._listDataChild = listDataChild;
            aq = new AQuery(ctx);
        }

        @Override
        public Object getChild(int groupPosition, int childPosititon) {
            // Resolves the group position to its title through the header list, then the title to
            // its channel list; a title missing from the map would throw here.
            return this._listDataChild.get(this._listDataHeader.get(groupPosition)).get(childPosititon);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Positions double as ids, both for children here and for groups in getGroupId.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            ChannelItem channelItem = (ChannelItem) getChild(groupPosition, childPosition);

            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) this._context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated without a parent, and only when the list has no row to recycle.
                convertView = infalInflater.inflate(R.layout.tv_list_item, null);
            }

            TextView tvTitle = (TextView) convertView.findViewById(R.id.ListItemTitle );
            TextView tvTime = (TextView) convertView.findViewById(R.id.ListItemTime);
            TextView tvDesc = (TextView) convertView.findViewById(R.id.ListItemDescription);

            String programDesc = "";

            tvTitle.setText(channelItem.getName());

            // Both texts are cleared first so a recycled row never keeps the previous channel's
            // program or times.
            tvDesc.setText("");
            tvTime.setText("");

            if (channelItem.getEpgProgName() != null && !channelItem.getEpgProgName().isEmpty()) {
                programDesc = channelItem.getEpgProgName();

                 tvDesc.setText(programDesc);
            }

            // Start and end arrive as seconds and are turned into milliseconds for Date; the
            // string must be numeric or Long.valueOf throws. For example "90" gives 90000 ms.
            Long progStart = Long.valueOf( channelItem.getEpgProgStart()) * 1000L;
            Long progEnd = Long.valueOf( channelItem.getEpgProgEnd()) * 1000L;



            SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("HH:mm");

            ArrayList times = new ArrayList<>();

            // Zero means unknown, so with only an end set the row shows a single time, and with
            // both it shows "HH:mm - HH:mm" in the device's time zone.
            if (progStart > 0 ) times.add( simpleTimeFormat.format( new Date( progStart)));

            if (progEnd > 0) times.add( simpleTimeFormat.format( new Date( progEnd)));

            if (times.size() > 0) tvTime.setText( TextUtils.join( " - ", times ));

            // The logo is fetched from SERVER_URL plus the icon path; an empty path clears the
            // image so a recycled row drops the old logo.
            if (!channelItem.getIcon().isEmpty()){
                AQuery aq = new AQuery(convertView);
                aq.id(R.id.tv_item_logo_img).image( AppParams.SERVER_URL + channelItem.getIcon());
            } else {
                new AQuery(convertView).id(R.id.tv_item_logo_img).clear();
            }

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Uses the same title lookup as getChild, so the map must hold a list for every
            // header.
            return this._listDataChild.get(this._listDataHeader.get(groupPosition)).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return this._listDataHeader.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return this._listDataHeader.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            String headerTitle = (String) getGroup(groupPosition);
            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) this._context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.tv_list_group, null);
            }

            TextView lblListHeader = (TextView) convertView.findViewById(R.id.ListHeader);
            // Bold is set on every bind, recycled header views included.
            lblListHeader.setTypeface(null, Typeface.BOLD);
            lblListHeader.setText(headerTitle);

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children must be selectable for the child-click listener set in onCreateView to
            // fire.
            return true;
        }

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }


}
