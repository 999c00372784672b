/*
 * Shows a checkable list of id/name filter options fetched from a server endpoint chosen by a
 * mode, and returns the checked ones to a target fragment. newInstance packs the mode and the
 * earlier choice into arguments; onCreate makes the backing list and adapter, onCreateView wires
 * the list, the D-pad keys and the Apply button, and onViewCreated reads the arguments and starts
 * the request. The response callback fills the list, re-checks items whose ids match the earlier
 * choice and focuses the list. Apply gathers the checked items and dismisses. Selection state
 * lives on the IdNameItem objects themselves.
 */
package tv.quavonia.app.overlay.dialog;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import iptv.quavonia.tv.R;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONObject;

import tv.quavonia.app.AppParams;
import tv.quavonia.app.overlay.data.IdNameItem;

public class SelectDialog extends DialogFragment {
    ListView mListView;
    ProgressBar mProgressBar;

    private ArrayList<IdNameItem> mItems;
    private ArrayList<IdNameItem> mSelected;

    private View mBtnApply;

    private SelectAdapter mSelectAdapter;

    /**
     * Row index seen at the previous D-pad up release, -1 before the first one; the key listener
     * uses it to tell a repeated up at row 0 from the first arrival there.
     */
    int prevPos = -1;

    /**
     * Mode values for newInstance; loadData maps each to one endpoint and JSON array key, and any
     * other value starts no request.
     */
    public static final int MODE_TYPE = 0;
    public static final int MODE_GENRE = 1;
    public static final int MODE_YEAR = 2;
    public static final int MODE_KINOPOISK = 3;
    public static final int MODE_IMDB = 4;

    /**
     * The mode goes under the "data" argument and the earlier selection under "selected"; a null
     * selection is accepted and becomes an empty list in onViewCreated.
     */
    public static SelectDialog newInstance(int mode, ArrayList<IdNameItem> selected) {
        Bundle args = new Bundle();
        args.putInt("data", mode);
        args.putSerializable("selected", selected);
        SelectDialog fragment = new SelectDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mItems = new ArrayList<>();
        // The adapter wraps mItems itself, so later additions and flag changes appear after
        // notifyDataSetChanged without replacing the adapter.
        mSelectAdapter = new SelectAdapter(getContext(), mItems);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().setTitle(R.string.text_filters);
        View view = inflater.inflate(R.layout.dialog_filter_select, container, false);

        mProgressBar = ButterKnife.findById(view, R.id.pb);
        mListView = ButterKnife.findById(view, R.id.list);
        mListView.setAdapter(mSelectAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click toggles the row's checkbox view and also flips the item's flag; the
                // rebind from notifyDataSetChanged then sets the box from the flag, so the model
                // decides what is shown.
                view.findViewById(R.id.chbSelect).performClick();
                mItems.get(position).setSelected(!mItems.get(position).getSelected());
                mSelectAdapter.notifyDataSetChanged();
            }
        });
        mListView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key releases are handled here; presses fall through to the list, so it has
                // already moved its selection when the release arrives.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    // Left clears every item's flag before jumping to Apply, so pressing Apply
                    // right after returns an empty selection.
                    if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                        for (int i = 0; i < mItems.size(); i++) {
                            mItems.get(i).setSelected(false);
                        }
                        mSelectAdapter.notifyDataSetChanged();

                        mBtnApply.requestFocus();
                        return true;
                    }
                    if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        mBtnApply.requestFocus();
                        return true;
                    }
                    // Example: from row 1, up moves the list to row 0 and the release stores
                    // prevPos = 0; a second up can't move further, so its release finds position 0
                    // equal to prevPos 0 and sends focus to Apply.
                    if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                        if (mListView.getSelectedItemPosition() == prevPos && prevPos == 0) {
                            mBtnApply.requestFocus();
                            return true;
                        } else {
                            prevPos = mListView.getSelectedItemPosition();
                        }
                    }
                }
                // Unhandled keys return false so the ListView keeps its normal navigation.
                return false;
            }
        });

        // Assigned after the key listener is installed; that listener reads it only when keys
        // arrive, which is after this method has returned.
        mBtnApply = view.findViewById(R.id.btnApply);
        mBtnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                apply();
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The earlier selection is used only for its ids, matched against the fresh items once the
        // response arrives.
        mSelected = (ArrayList<IdNameItem>) getArguments().getSerializable("selected");
        if (mSelected == null) mSelected = new ArrayList<>();
        // The request touches mProgressBar and mListView, which onCreateView has already set by
        // this point.
        loadData(getArguments().getInt("data"));
    }

    private void loadData(int mode) {
        // The mode values are distinct, so at most one of these checks starts a request.
        if (mode == MODE_TYPE) {
            loadDataWithParams(AppParams.FILTERS_TYPE, "types");
        }
        if (mode == MODE_GENRE) {
            loadDataWithParams(AppParams.FILTERS_GENRE, "genres");
        }
        if (mode == MODE_IMDB) {
            loadDataWithParams(AppParams.FILTERS_IMBD, "imdb");
        }
        if (mode == MODE_YEAR) {
            loadDataWithParams(AppParams.FILTERS_YEARS, "years");
        }
        if (mode == MODE_KINOPOISK) {
            loadDataWithParams(AppParams.FILTERS_KINOPOISK, "kinopoisk");
        }
    }

    private void loadDataWithParams(String api, final String name) {
        // The endpoint is round-tripped through Uri; nothing is appended to it.
        Uri.Builder builder = Uri.parse(api).buildUpon();
        api = builder.build().toString();

        // The bar stays visible until the callback, which hides it before handling the result,
        // whether or not the request succeeded.
        mProgressBar.setVisibility(View.VISIBLE);
        new AQuery(getActivity()).ajax(api, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                mProgressBar.setVisibility(View.INVISIBLE);
                onLoadData(json, name);
            }
        });
    }

    private void onLoadData(JSONObject json, String name) {
        // Gson needs a TypeToken to build an ArrayList of IdNameItem because the element type is
        // erased at runtime.
        Type listType = new TypeToken<ArrayList<IdNameItem>>() {
        }.getType();
        // A failed request or a missing array leaves the list empty
        String jsonString = json != null && json.optJSONArray(name) != null
                ? json.optJSONArray(name).toString() : null;
        // Gson returns null for a null string, so a failed request adds nothing below.
        ArrayList<IdNameItem> items = new Gson().fromJson(jsonString, listType);

        if (items != null) {
            // New items are appended to whatever mItems already holds.
            mItems.addAll(items);
        }

        // Items are matched by id rather than by object, because the parsed items are new objects
        // distinct from the ones passed in.
        ArrayList<String> ids = new ArrayList<>();
        for (int i = 0; i < mSelected.size(); i++) {
            ids.add(mSelected.get(i).getId());
        }

        if (!ids.isEmpty()) {
            for (IdNameItem idNameItem : mItems) {
                if (ids.contains(idNameItem.getId())) {
                    idNameItem.setSelected(true);
                }
            }
        }

        mSelectAdapter.notifyDataSetChanged();

        // Focus is requested through the list's message queue after the data change, so the D-pad
        // starts on the list rows once loading ends.
        mListView.post(new Runnable() {
            @Override
            public void run() {
                mListView.requestFocus();
            }
        });
    }

    /**
     * Collects flagged items in list order and hands them to the target fragment's
     * onActivityResult with RESULT_OK under the "data" extra and the target request code. The
     * caller must set a target fragment, otherwise getTargetFragment returns null and the call
     * throws before dismiss.
     */
    private void apply() {
        ArrayList<IdNameItem> result = new ArrayList<>();
        for (IdNameItem item : mItems) {
            if (item.getSelected()) {
                result.add(item);
            }
        }

        Intent intent = new Intent();
        intent.putExtra("data", result);
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
    }
}
