/*
 * Shows a five-column grid of video-on-demand entries with filter, sort, text-search and
 * favourites controls, and opens a detail fragment when an entry is picked. Every request goes
 * through loadData or loadFav, whose JSON reply is parsed and handed to updateList; a reply
 * carrying error code "12" opens ReloginActivity instead. mPage is the shared page cursor:
 * applyFilter and showFav set it to 1 so updateList replaces the list, and the scroll listener
 * raises it so updateList appends. Filter choices come back from SelectDialog through
 * onActivityResult, keyed by the dialog mode used as the request code.
 */
package tv.quavonia.app.overlay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.gson.Gson;

import iptv.quavonia.tv.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import tv.quavonia.app.AppParams;
import tv.quavonia.app.ReloginActivity;
import tv.quavonia.app.VODItemFragment;
import tv.quavonia.app.overlay.data.IdNameItem;
import tv.quavonia.app.overlay.data.ResponseVod;
import tv.quavonia.app.overlay.data.VodItem;
import tv.quavonia.app.overlay.dialog.SelectDialog;
import tv.quavonia.app.utils.EndlessRecyclerViewScrollListener;
import tv.quavonia.app.utils.Log;

public class OverlayVodFragment extends SuperFragment {
    public static final String TAG = "OverlayVodFragment";

    /**
     * Id read from the arguments; when non-empty, onCreate opens that entry's detail straight
     * away.
     */
    private String mFilmId;

    @BindView(R.id.etFilterText)
    EditText mEtFilterText;
    @BindView(R.id.btnFilterSearch)
    Button mBtnFilterSearch;

    @BindView(R.id.tvFilterType)
    TextView mTvFilterType;
    @BindView(R.id.tvFilterGenre)
    TextView mTvFilterGenre;
    @BindView(R.id.tvFilterYear)
    TextView mTvFilterYear;
    @BindView(R.id.tvFilterKinipoisk)
    TextView mTvFilterKinipoisk;
    @BindView(R.id.tvFilterImdb)
    TextView mTvFilterImdb;
    @BindView(R.id.tvSort)
    TextView mTvSort;

    @BindView(R.id.rvVOD)
    RecyclerView mRecyclerView;

    @BindView(R.id.rbAll)
    RadioButton mRbAll;
    @BindView(R.id.rbFav)
    RadioButton mRbFav;

    @BindView(R.id.btnAll)
    Button mBtnAll;
    @BindView(R.id.btnFav)
    Button mBtnFav;

    /**
     * Current choices for each filter, sent by addFilter as repeated query parameters and shown by
     * updateUI; an empty list means no restriction and shows the "all" string.
     */
    private ArrayList<IdNameItem> mSelectedType;
    private ArrayList<IdNameItem> mSelectedGenre;
    private ArrayList<IdNameItem> mSelectedYear;
    private ArrayList<IdNameItem> mSelectedKinopoisk;
    private ArrayList<IdNameItem> mSelectedImbd;

    private VodsAdapter mVodsAdapter;
    /**
     * The same list object the adapter reads; updateList changes it and then notifies the adapter.
     */
    private List<VodItem> mVodsList;

    /**
     * Sort index while the sort dialog is open; it is stored only on OK, so Cancel leaves the
     * saved preference unchanged.
     */
    private int mSelectedItemTmp = 0;
    /**
     * Page to request next; the value 1 makes the next reply replace the list instead of being
     * appended to it.
     */
    private int mPage;

    private EndlessRecyclerViewScrollListener mEndlessRecyclerViewScrollListener;
    private GridLayoutManager mGridLayoutManager;

    /**
     * Stores filmId under "film", the key onCreate reads back.
     */
    public static OverlayVodFragment newInstance(String filmId){
        OverlayVodFragment fragment = new OverlayVodFragment();
        Bundle bundle = new Bundle();
        bundle.putString("film", filmId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // State is made here rather than in onCreateView, so the lists, selections and page
        // outlive the view when it is destroyed and made again.
        mSelectedType = new ArrayList<>();
        mSelectedGenre = new ArrayList<>();
        mSelectedYear = new ArrayList<>();
        mSelectedKinopoisk = new ArrayList<>();
        mSelectedImbd = new ArrayList<>();

        mVodsList = new ArrayList<>();
        mVodsAdapter = new VodsAdapter(getContext(), mVodsList);

        mPage = 1;

        Bundle bundle = getArguments();
        if (bundle != null) {
            mFilmId = bundle.getString("film", null);
        }

        // With a film id, the detail fragment replaces the contentLeft container and goes on the
        // back stack, so Back returns to this list.
        if (!TextUtils.isEmpty(mFilmId)) {
            if (getActivity() == null || getActivity().getSupportFragmentManager() == null) {
                return;
            }
            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.contentLeft, VODItemFragment.newInstance("", mFilmId));
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_overlay_vod, container, false);
        // A view made again on Back keeps the mode that the previous view's buttons show.
        boolean favMode = mBtnFav != null && mBtnFav.isActivated();
        ButterKnife.bind(this, view);

        mEtFilterText.clearFocus();

        view.findViewById(R.id.llFilterType).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(SelectDialog.MODE_TYPE, mSelectedType);
            }
        });

        view.findViewById(R.id.llFilterGenre).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(SelectDialog.MODE_GENRE, mSelectedGenre);
            }
        });

        view.findViewById(R.id.llFilterYear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(SelectDialog.MODE_YEAR, mSelectedYear);
            }
        });

        view.findViewById(R.id.llFilterKinopoisk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(SelectDialog.MODE_KINOPOISK, mSelectedKinopoisk);
            }
        });

        view.findViewById(R.id.llFilterImdb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(SelectDialog.MODE_IMDB, mSelectedImbd);
            }
        });

        view.findViewById(R.id.llSort).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog starts from the stored sort index, 0 when none is stored.
                mSelectedItemTmp = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("sort", 0);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.text_filters_sort);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK saves the choice, refreshes the labels, then reloads from page 1 with
                        // the new sort.
                        PreferenceManager.getDefaultSharedPreferences(getActivity())
                                .edit()
                                .putInt("sort", mSelectedItemTmp)
                                .apply();
                        updateUI();
                        applyFilter();
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.setSingleChoiceItems(R.array.sorting, mSelectedItemTmp, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mSelectedItemTmp = which;
                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });

        // Five columns per row.
        mGridLayoutManager = new GridLayoutManager(getActivity(), 5);
        mRecyclerView.setLayoutManager(mGridLayoutManager);
        mRecyclerView.setAdapter(mVodsAdapter);
        mEndlessRecyclerViewScrollListener = new EndlessRecyclerViewScrollListener(mGridLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // The request asks for one page above the listener's page number; data loads only
                // while All is activated, so scrolling the favourites grid fetches nothing more.
                mPage = page + 1;
                Log.d(TAG, "Page: " + page);
                if (mBtnAll.isActivated()) {
                    loadData();
                }
            }
        };
        // The new listener goes on from the pages already loaded instead of loading them again.
        mEndlessRecyclerViewScrollListener.setCurrentPage(mPage - 1);
        mRecyclerView.addOnScrollListener(mEndlessRecyclerViewScrollListener);
        mVodsAdapter.setOnVodClickListener(new VodsAdapter.OnVodClickListener() {
            @Override
            public void onVod(int position, VodItem vod) {
                // Nothing happens when the fragment has no activity.
                if (getActivity() == null || getActivity().getSupportFragmentManager() == null) {
                    return;
                }
                FragmentManager fm = getActivity().getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.contentLeft, VODItemFragment.newInstance("", vod.getId()));
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        // Exactly one of the two mode buttons is activated; onLoadMore checks the All button's
        // state.
        mBtnAll.setActivated(!favMode);
        mBtnFav.setActivated(favMode);

        mBtnAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyFilter();
                mBtnAll.setActivated(true);
                mBtnFav.setActivated(false);
            }
        });

        mBtnFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Favourites always load as page 1 and replace the grid.
                showFav();
                mBtnAll.setActivated(false);
                mBtnFav.setActivated(true);
            }
        });

        mEtFilterText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's Done action runs the search; returning true consumes that
                // action.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    applyFilter();
                    return true;
                }
                return false;
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The list is fetched only when empty, so a view made again after Back shows the entries
        // already loaded without a new request.
        if (mVodsList.isEmpty()) {
            loadData();
        }
        hideSoftKeyboard();
        if (getView() != null) {
            // Focus is requested in a posted runnable so it runs later on the UI thread, after
            // set-up finishes; the view is checked again because it may be gone by then.
            getView().post(new Runnable() {
                @Override
                public void run() {
                    if (getView() != null) {
                        getView().findViewById(R.id.llFilterType).requestFocus();
                    }
                }
            });
        }
        updateUI();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * type is both the dialog mode and the request code, which onActivityResult uses to pick the
     * selection list the result replaces.
     */
    private void showDialog(int type, ArrayList<IdNameItem> selected) {
        SelectDialog dialog = SelectDialog.newInstance(type, selected);
        dialog.setTargetFragment(this, type);
        if (getFragmentManager() != null) {
            dialog.show(getFragmentManager(), "types");
        }
    }

    private void loadData() {

        hideSoftKeyboard();

        // Example: page 2, stored sort 0, text "abc" and two selected genres give page=2,
        // type=last, query=abc and the genre[] key twice, once per genre id.
        Uri uri = Uri.parse(AppParams.VOD_LIST_URL);
        Uri.Builder builder = uri.buildUpon();
        builder.appendQueryParameter("page", String.valueOf(mPage));
        // Sort index 0 sends "last"; any other index sends "best".
        String sort = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("sort", 0) == 0 ? "last" : "best";
        builder.appendQueryParameter("type", sort);

        // The emptiness test uses the raw text while the trimmed text is sent, so text of only
        // spaces is sent as an empty query.
        if (!TextUtils.isEmpty(mEtFilterText.getText().toString())) {
            builder.appendQueryParameter("query", mEtFilterText.getText().toString().trim());
        }

        addFilter(builder, mSelectedType, "vod_type[]");
        addFilter(builder, mSelectedGenre, "genre[]");
        addFilter(builder, mSelectedYear, "year[]");
        addFilter(builder, mSelectedKinopoisk, "kinopoisk[]");
        addFilter(builder, mSelectedImbd, "imdb[]");

        String url = builder.build().toString();

        // Non-cancelable progress dialog given to AQuery, which shows it while the request runs.
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(R.string.progress_vod_item_url));
        dialog.setCancelable(false);
        dialog.setIndeterminate(true);

        Log.d(this, "Get VOD: " + url);

        AQuery aq = new AQuery(getActivity());
        aq.progress(dialog).ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {

                // Error code "12" sends the user to log in again and leaves the list as it is; any
                // other reply, including null from a failed request, goes to onLoadVod.
                if (json != null && json.optJSONObject("error") != null && json.optJSONObject("error").optString("code").equals("12")) {
                    updateToken();
                } else {
                    onLoadVod(json);
                }
            }
        });

    }

    private void loadFav() {

        hideSoftKeyboard();

        // Favourites are requested with no page, sort, text or filter parameters.
        Uri uri = Uri.parse(AppParams.VOD_FAV_LIST);
        Uri.Builder builder = uri.buildUpon();
        String url = builder.build().toString();

        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(R.string.progress_vod_item_url));
        dialog.setCancelable(false);
        dialog.setIndeterminate(true);

        Log.d(this, "Get fav: " + url);

        AQuery aq = new AQuery(getActivity());
        aq.progress(dialog).ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {

                if (json != null && json.optJSONObject("error") != null && json.optJSONObject("error").optString("code").equals("12")) {
                    updateToken();
                } else {
                    onLoadFav(json);
                }
            }
        });

    }

    private void onLoadFav(JSONObject json) {
        // A null reply becomes a null response, which updateList treats as having no rows.
        ResponseVod response = json == null ? null : new Gson().fromJson(json.toString(), ResponseVod.class);

        updateList(response);
        hideSoftKeyboard();
    }

    /**
     * Adds the key once per selected item, in list order; an empty list adds nothing.
     */
    private void addFilter(Uri.Builder builder, ArrayList<IdNameItem> list, String key) {
        for (IdNameItem item : list) {
            builder.appendQueryParameter(key, item.getId());
        }
    }

    private void onLoadVod(JSONObject json) {
        ResponseVod response = json == null ? null : new Gson().fromJson(json.toString(), ResponseVod.class);

        updateList(response);
        hideSoftKeyboard();
    }

    private void updateList(ResponseVod response) {
        // On page 1 the list is emptied, the scroll listener reset and the whole grid redrawn; on
        // later pages only the new range is announced. Example: with 40 entries shown and page 3
        // returning 20 rows, the call is notifyItemRangeInserted(40, 20). A null or empty reply on
        // page 1 leaves the grid empty.
        int beginSize = mVodsList.size();

        if (mPage == 1) {
            beginSize = 0;
            mVodsList.clear();
            mEndlessRecyclerViewScrollListener.reset();
        }

        if (response != null && response.getRows() != null && !response.getRows().isEmpty()) {
            mVodsList.addAll(response.getRows());
        }

        if (mPage == 1) {
            mVodsAdapter.notifyDataSetChanged();
        } else {
            mVodsAdapter.notifyItemRangeInserted(beginSize, mVodsList.size() - beginSize);
        }
    }

    protected void updateToken() {
        startActivity(new Intent(getActivity(), ReloginActivity.class));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // The dialog returns its choice as a serializable list under "data"; it replaces the
            // filter list matching the request code, and the grid reloads from page 1.
            ArrayList<IdNameItem> result = (ArrayList<IdNameItem>) data.getSerializableExtra("data");

            switch (requestCode) {
                case SelectDialog.MODE_TYPE:
                    mSelectedType = result;
                    applyFilter();
                    break;
                case SelectDialog.MODE_GENRE:
                    mSelectedGenre = result;
                    applyFilter();
                    break;
                case SelectDialog.MODE_YEAR:
                    mSelectedYear = result;
                    applyFilter();
                    break;
                case SelectDialog.MODE_KINOPOISK:
                    mSelectedKinopoisk = result;
                    applyFilter();
                    break;
                case SelectDialog.MODE_IMDB:
                    mSelectedImbd = result;
                    applyFilter();
                    break;
            }
            // Labels are refreshed for every OK result, also when the request code matches no
            // filter.
            updateUI();
        }
    }

    private void showFav() {
        mPage = 1;
        // Resetting to page 1 makes updateList replace the list instead of appending to it.
        mRecyclerView.scrollTo(0, 0);
        loadFav();
    }

    private void applyFilter() {
        mPage = 1;
        mRecyclerView.scrollTo(0, 0);
        loadData();
        // Puts the mode buttons back to All, also when a filter or sort change arrives while
        // favourites are shown.
        mBtnAll.setActivated(true);
        mBtnFav.setActivated(false);
    }

    private void updateUI() {
        mTvFilterType.setText(getFullText(mSelectedType));
        mTvFilterGenre.setText(getFullText(mSelectedGenre));
        mTvFilterYear.setText(getFullText(mSelectedYear));
        mTvFilterKinipoisk.setText(getFullText(mSelectedKinopoisk));
        mTvFilterImdb.setText(getFullText(mSelectedImbd));
        // The stored sort index picks the label from the same sorting array the sort dialog lists.
        mTvSort.setText(getResources().getStringArray(R.array.sorting)[PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("sort", 0)]);
    }

    private String getFullText(ArrayList<IdNameItem> items) {
        // Items are joined with ", " using each item's toString; an empty selection shows the
        // "all" string instead.
        String text = TextUtils.join(", ", items);
        return TextUtils.isEmpty(text) ? getString(R.string.all) : text;
    }

    @OnClick(R.id.btnFilterSearch)
    void onSearch() {
        applyFilter();
    }
}
