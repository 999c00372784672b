/*
 * Shows a paged list of video-on-demand items for one genre, filtered by a type picked from radio
 * buttons and remembered in the "types_prefs" preferences. onActivityCreated adds the loading
 * footer and a scroll listener and asks for the first page, while each onResume fetches the types
 * again and rebuilds the buttons, checking the saved one. loadVODGenreData and onLoadVODGenreData
 * share mCurrentPage, mReset, mLoading and mHasMoreItems: the first raises the page and marks a
 * load in flight, the second appends rows, updates the footer and clears that mark. Picking a type
 * starts again from page 1, and tapping an item replaces this fragment with its detail screen.
 */
package tv.quavonia.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import iptv.quavonia.tv.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.quavonia.app.content.VODGenreItem;
import tv.quavonia.app.content.VODType;

public class VODGenreFragment extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * Argument key under which newInstance stores the genre id.
     */
    private static final String ARG_GENREID = "gid";
    private String mGenreId;
    private String mError = "";
    private LinearLayout mListFooterView;
    private ProgressBar mProgressBar;
    /**
     * Set by loadData on every request; true makes the request restart at page 1 and drop the old
     * rows when it answers.
     */
    private boolean mReset;
    /**
     * Last page number requested; raised before each request and lowered again when a response
     * fails or needs relogin, so the same page is asked next time.
     */
    private int mCurrentPage = 0;
    /**
     * Cleared by an empty page, after which scrolling no longer requests more until another type
     * is picked.
     */
    private Boolean mHasMoreItems = true;
    /**
     * True from sending a page request until its callback, so scrolling can't start a second
     * request in the meantime.
     */
    private Boolean mLoading = false;
    private VODGenreArrayAdapter mListAdapter;
    /**
     * Backing list handed to the adapter; ArrayAdapter keeps this same list, so rows added here
     * appear after notifyDataSetChanged.
     */
    private ArrayList<VODGenreItem> mListItems;
    private ListView listView;
    /**
     * Holds one radio button per VOD type, rebuilt by updateTypes.
     */
    private RadioGroup mRbGroup;

    //Override the default constructor.
    public VODGenreFragment() {
        super();
    }

    public static VODGenreFragment newInstance(String gid) {
        VODGenreFragment fragment = new VODGenreFragment();
        Bundle args = new Bundle();
        args.putString(ARG_GENREID, gid);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_with_categories, container, false);
        listView = (ListView) view.findViewById(R.id.listView);
        // mListAdapter already exists here because onCreate runs before onCreateView.
        listView.setAdapter(mListAdapter);
        listView.setOnItemClickListener(this);
        mRbGroup = (RadioGroup) view.findViewById(R.id.radioGroup);
        mProgressBar = (ProgressBar) view.findViewById(R.id.pbLoading);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mGenreId = getArguments().getString(ARG_GENREID);
        }
        mListItems = new ArrayList<>();
        mListAdapter = new VODGenreArrayAdapter(getActivity(), R.layout.vod_genre_list_item, mListItems);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Footer row shown while a page after the first is loading; inflated without a parent.
        mListFooterView = (LinearLayout) ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.vod_genre_items_list_footer, null, false);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // How many rows from the end the next page is requested.
            private int visibleThreshold = 1;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // No request once paging has ended or while the list is still empty; the first
                // page comes from onActivityCreated instead.
                if (!mHasMoreItems || totalItemCount == 0) return;

                // The end counts as reached when the rows outside the visible window fit within
                // one row of the first visible index. For example with 20 rows and 8 visible,
                // first visible row 11 gives 12 <= 12 and loads, while row 10 gives 12 <= 11 and
                // waits.
                if (!mLoading
                        && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                    // End has been reached
                    loadData(false);
                }
            }
        });

        // Hidden until a page after the first is loading.
        mListFooterView.setVisibility(View.GONE);
        listView.addFooterView(mListFooterView);
        // Set again after addFooterView so the list wraps the adapter with the footer; older
        // Android versions only show footers added before setAdapter.
        listView.setAdapter(mListAdapter);

        // First load without reset: mCurrentPage goes from 0 to 1 and the saved type is used.
        loadData(false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to this fragment rebuilds the type buttons.
        loadVODTypes();
    }

    public void loadVODGenreData(final String vodType) {
        mError = "";
        mLoading = true;

        // Raised before the reset check, which then overrides it; for example after three pages a
        // type change turns 4 back into 1 and lets paging resume.
        mCurrentPage++;

        if (mReset) {
            mCurrentPage = 1;
            mHasMoreItems = true;
        }

        Uri.Builder builder = Uri.parse(AppParams.VOD_LIST_URL).buildUpon();
        // Each request asks for the "best" listing of this genre, filtered by vod_type, one page
        // at a time.
        builder.appendQueryParameter("type", "best");
        builder.appendQueryParameter("genre", mGenreId);
        builder.appendQueryParameter("vod_type", vodType);
        builder.appendQueryParameter("page", String.valueOf(mCurrentPage));

        String url = builder.build().toString();

        ProgressDialog progressDialog = new ProgressDialog(getView().getContext());
        progressDialog.setMessage(getString(R.string.progress_vod_genre));
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);

        AQuery aq = new AQuery(getView().getContext());

        // The first page or a reset blocks the screen with the dialog; later pages only show the
        // footer row at the bottom.
        if (mCurrentPage == 1 || mReset) {
            aq.progress(progressDialog);
        } else {
            mListFooterView.setVisibility(View.VISIBLE);
        }


        Log.d(getClass().getSimpleName(), "load: " + url);

        aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                // Error code "12" opens the relogin screen. onLoadVODGenreData is skipped, so the
                // page is counted back here and the next scroll after the relogin asks it again.
                if(json != null && json.optJSONObject("error") != null && json.optJSONObject("error").optString("code").equals("12")) {
                    mCurrentPage--;
                    mLoading = false;
                    updateToken();
                }else {
                    onLoadVODGenreData(url, json, status);
                }
            }

        });
    }

    protected void updateToken() {
        startActivity(new Intent(getActivity(), ReloginActivity.class));
    }

    private void loadVODTypes() {
        mProgressBar.setVisibility(View.VISIBLE);
        mError = "";

        // Built from VOD_TYPES without any query parameters.
        String url = Uri.parse(AppParams.VOD_TYPES).buildUpon().build().toString();
        Log.d(getClass().getSimpleName(), "load: " + url);

        new AQuery(getView().getContext()).ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                // Hidden before either branch so the bar doesn't stay visible when relogin opens.
                mProgressBar.setVisibility(View.GONE);
                if(json != null && json.optJSONObject("error") != null && json.optJSONObject("error").optString("code").equals("12")) {
                    updateToken();
                }else {
                    onLoadVODTypes(url, json, status);
                }
            }

        });
    }

    public void onLoadVODTypes(String url, JSONObject json, AjaxStatus status) {
        mError = "";
        ArrayList<VODType> types = new ArrayList<>();
        // добавить пункт Все по-умолчанию
        types.add(new VODType("all", "Все"));

        mReset = false;

        if (json != null) {

            Log.d("VOD types JSON", json.toString());

            try {
                if (json.has("error")) {
                    mError = json.getJSONObject("error").getString("message");
                } else if (json.has("types")) {
                    JSONArray jsonTypes = json.getJSONArray("types");

                    // Types parsed before a failing entry stay in the list, so updateTypes still
                    // gets "all" plus those.
                    for (int i = 0; i < jsonTypes.length(); i++) {
                        JSONObject jsonType = jsonTypes.getJSONObject(i);
                        VODType item = new VODType(jsonType);
                        types.add(item);
                    }
                } else {
                    // With neither "error" nor "types" the toast reports no types and only "all"
                    // is offered.
                    mError = getString(R.string.toast_no_types);
                }
            } catch (JSONException e) {
                mError = getString(R.string.toast_server_response_error);
                Log.d("VOD types: ", e.getMessage());
            }

        } else {
            mError = getString(R.string.toast_server_invalid_data);
        }

        if (!mError.isEmpty()) {
            Toast.makeText(getActivity(), mError, Toast.LENGTH_SHORT).show();
        }

        // Called whatever the outcome, so the buttons always include at least the default "all".
        updateTypes(types);
    }

    private void updateTypes(ArrayList<VODType> types) {
        // Removes the previous set, since this runs on every resume.
        mRbGroup.removeAllViews();

        for (int i = 0; i < types.size(); i++) {
            VODType cur = types.get(i);
            RadioButton btn = new RadioButton(getActivity());
            // Button ids are list indexes, so the default "all" button has id 0.
            btn.setId(i);
            btn.setFocusable(true);
            btn.setText(cur.getName());
            // The tag carries the type id that the click listener saves and setRadioButton
            // compares.
            btn.setTag(cur.getId());
            btn.setOnClickListener(listener);
            mRbGroup.addView(btn);
        }

        // Moving focus up from the list lands on id 0, the "all" button.
        if (types.size() != 0) listView.setNextFocusUpId(0);

        setRadioButton();
    }

    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // обновим данные для выбранного типа
            setSavedType((String) v.getTag());
            // The type is saved first so that loadData(true) reads the new one through
            // getSavedType.
            loadData(true);
            setRadioButton();
        }
    };

    private void setRadioButton() {
        String savedType = getSavedType();

        // Checks the first button whose tag equals the saved type; if the saved type is not among
        // the server's types, no button is checked yet the list still loads with it.
        for (int i = 0; i < mRbGroup.getChildCount(); i++) {
            RadioButton cRbtn = (RadioButton) mRbGroup.getChildAt(i);

            if (cRbtn.getTag().toString().equals(savedType)) {
                cRbtn.setChecked(true);
                break;
            }

        }
    }

    public void onLoadVODGenreData(String url, JSONObject json, AjaxStatus status) {
        mError = "";
        // On a reset, and when page 1 is asked again after a lost session, the old rows are dropped
        // before the new page is appended.
        if ((mReset || mCurrentPage == 1) && !mListItems.isEmpty()) {
            mListItems.clear();
            mListAdapter.notifyDataSetChanged();
        }

        if (json != null) {

            Log.d("VOD Genre Items JSON", json.toString());

            try {
                if (json.has("error")) {
                    mError = json.getJSONObject("error").getString("message");
                } else if (json.has("rows")) {
                    JSONArray rows = json.getJSONArray("rows");

                    // An empty page means the end of the listing, and the scroll listener stops
                    // requesting.
                    if (rows.length() == 0) {
                        mHasMoreItems = false;
                    } else {

                        for (int i = 0; i < rows.length(); i++) {
                            JSONObject vod_item = rows.getJSONObject(i);
                            VODGenreItem item = new VODGenreItem();
                            // id, name and description are required; a missing one throws, and
                            // rows already appended from this page stay in the list.
                            item.setId(vod_item.getString("id"));
                            item.setName(vod_item.getString("name"));
                            item.setDescription(vod_item.getString("description"));

                            // The poster is optional.
                            if (vod_item.has("poster"))
                                item.setPoster(vod_item.getString("poster"));

                            mListItems.add(item);
                        }
                    }
                }
            } catch (JSONException e) {
                mError = getString(R.string.toast_server_response_error);
                mListAdapter.notifyDataSetChanged();
            }

        } else {
            mError = getString(R.string.toast_server_invalid_data);
        }

        // Only pages after the first touch the footer: it is hidden when more may follow and
        // removed from the list once an empty page arrived.
        if (mCurrentPage > 1) {
            if (mHasMoreItems) {
                mListFooterView.setVisibility(View.GONE);
            } else {
                listView.removeFooterView(mListFooterView);
            }
        }

        // Cleared whatever the outcome, so the next scroll can request again; a page that got no
        // rows for a failure is asked again.
        mLoading = false;
        // A response that failed to parse without an "error" key keeps its page number, so the
        // next request goes on to the following page.
        if (json == null || json.has("error"))
            mCurrentPage--;

        if (!mError.isEmpty()) {
            Toast.makeText(getActivity(), mError, Toast.LENGTH_SHORT).show();
        } else {
            mListAdapter.notifyDataSetChanged();
        }

    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list's own lookup gives null for the loading footer row.
        VODGenreItem item = (VODGenreItem) parent.getItemAtPosition(position);

        if (item != null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            // replace destroys this fragment's view; going back rebuilds it through onCreateView
            // and onActivityCreated while the fragment's fields, rows included, keep their values.
            transaction.replace(R.id.container, VODItemFragment.newInstance(
                    mGenreId,
                    item.getId()));

            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    private int getSavedId() {
        return 0;
    }

    /**
     * Defaults to "all", the id of the entry onLoadVODTypes always puts first.
     */
    private String getSavedType() {
        SharedPreferences preferences = getActivity().getSharedPreferences("types_prefs", Context.MODE_PRIVATE);
        return preferences.getString("type", "all");
    }


    protected void setSavedType(String type) {
        SharedPreferences preferences = getActivity().getSharedPreferences("types_prefs", Context.MODE_PRIVATE);
        // apply writes in the background but updates the in-memory value at once, so the
        // getSavedType in the following loadData already sees it.
        preferences.edit().putString("type", type).apply();
    }

    /**
     * Stores the reset flag for loadVODGenreData and its callback, then requests with the saved
     * type.
     */
    private void loadData(boolean reset) {
        mReset = reset;
        loadVODGenreData(getSavedType());
    }

    public class VODGenreArrayAdapter extends ArrayAdapter<VODGenreItem> {
        Context context;

        public VODGenreArrayAdapter(Context c, int layoutResourceId, ArrayList<VODGenreItem> items) {
            super(c, layoutResourceId, items);
            context = c;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            // ViewHolder caches the two text views on the row, so a recycled row skips
            // findViewById.
            ViewHolder holder = null;

            VODGenreItem item = getItem(position);

            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

            if (view == null) {
                view = mInflater.inflate(R.layout.vod_genre_list_item, null);

                holder = new ViewHolder();
                holder.txtName = (TextView) view.findViewById(R.id.textName);
                holder.txtDescription = (TextView) view.findViewById(R.id.textDescription);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            holder.txtName.setText(item.getName());

            // Truncate long descriptions
           String description = item.getDescription();
            // Counted on the raw string, markup included; for example 300 characters keep the
            // first 250 followed by " ... " before the HTML is rendered.
            if (description.length() > 250) {
                description = description.substring(0, 250) + " ... ";
            }

            holder.txtDescription.setText(Html.fromHtml(description));

            // An empty poster path clears the image so a recycled row drops the previous poster.
            if (!item.getPoster().isEmpty()) {
                AQuery aq = new AQuery(view);
                aq.id(R.id.imagePoster).image(AppParams.SERVER_URL + item.getPoster());
            } else {
                new AQuery(view).id(R.id.imagePoster).clear();
            }

            return view;
        }

        private class ViewHolder {
            TextView txtName;
            TextView txtDescription;

        }
    }

}
