/*
 * Shows the details of one video-on-demand item and lets the user favorite it and start playback.
 * After the host activity is created, it requests the item's info by item and genre id. The
 * response fills the name, description, poster, ordered info rows and a clickable list of video
 * files. Clicking a file either opens a format dialog, whose choice returns through
 * onActivityResult, or requests the stream URL directly, which launches the player and finishes
 * the host activity. Server error code "12" opens ReloginActivity instead of handling the
 * response, and mError carries the current load's message from the response handlers to the toast.
 */
package tv.quavonia.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.bumptech.glide.Glide;

import iptv.quavonia.tv.R;

import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.quavonia.app.content.VODItemVideo;

public class VODItemFragment extends Fragment {
    /**
     * Bundle keys shared by newInstance and onCreate; both must use the same names or the ids are
     * lost.
     */
    private static final String ARG_PARAM_GENREID = "genreid";
    private static final String ARG_PARAM_ITEM = "itemid";

    private View mView;
    private Button mBtnFav;
    /**
     * Ids stay "" only when the fragment has no arguments bundle; a bundle missing a key yields
     * null instead.
     */
    private String mGenreId = "";
    private String mItemId = "";
    /**
     * Message from the current item or URL load; empty means success, and each load resets it
     * before its request.
     */
    private String mError = "";

    public VODItemFragment() {
    }

    /**
     * Puts the ids in the arguments bundle rather than fields, so Android can restore them when it
     * recreates the fragment.
     */
    public static VODItemFragment newInstance(String genreId, String itemId) {
        VODItemFragment fragment = new VODItemFragment();

        Bundle args = new Bundle();
        args.putString(ARG_PARAM_GENREID, genreId);
        args.putString(ARG_PARAM_ITEM, itemId);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mGenreId = getArguments().getString(ARG_PARAM_GENREID);
            mItemId = getArguments().getString(ARG_PARAM_ITEM);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        mView = inflater.inflate(R.layout.fragment_voditem, container, false);

        mBtnFav = (Button) mView.findViewById(R.id.btnFav);
        mBtnFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds the current favorite state as a Boolean, so the click picks delete
                // when it is true and add when it is false; the cast depends on every tag write
                // storing a Boolean.
                if ((Boolean) v.getTag())
                    delFav();
                else
                    addFav();
            }
        });
        // Starts as not-in-favorites until the item info arrives, so a click before that calls
        // addFav.
        mBtnFav.setTag(false);

        return mView;
    }

    /**
     * Keeps the button label and the tag in step, so the label always names the action the next
     * click performs.
     */
    private void setFavButton(boolean isInFav) {
        mBtnFav.setText(isInFav ? R.string.title_fav_del : R.string.title_fav_add);
        mBtnFav.setTag(isInFav);
    }

    private void addFav() {
        changeFavStatus(false);
    }

    private void delFav() {
        changeFavStatus(true);
    }

    /**
     * isInFavNow is the state before the click and picks the delete or add endpoint. Example: tag
     * true, so delFav calls this with true, the request goes to VOD_FAV_DEL, and on success
     * setFavButton(false) flips the button.
     */
    private void changeFavStatus(final boolean isInFavNow) {
        Uri.Builder builder = Uri.parse(isInFavNow ? AppParams.VOD_FAV_DEL : AppParams.VOD_FAV_ADD).buildUpon();
        builder.appendQueryParameter("id", mItemId);

        final String url = builder.build().toString();

        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.progress_vod_item_url));
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);

        // The dialog is shown while the request runs and cannot be cancelled by the user.
        AQuery aq = new AQuery(getActivity()).progress(progressDialog);
        aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                // A null result, from a network failure or an unparsable body, leaves the button
                // unchanged with no message.
                if (object == null) {
                    return;
                }
                if (object.has("error")) {
                    JSONObject errorObj = object.optJSONObject("error");
                    // A non-object "error" value gives code "", and every code but "12" is dropped
                    // without a message; the button only flips on a response without "error".
                    String errorCode = errorObj == null ? "" : errorObj.optString("code");
                    if (errorCode.equals("12")) {
                        updateToken();
                    }
                } else {
                    setFavButton(!isInFavNow);
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading starts here rather than in onCreate because the request builds its progress
        // dialog from getView(), which needs the view from onCreateView.
        loadVODGenreItemData();
    }

    public void loadVODGenreItemData() {
        mError = "";
        Uri.Builder builder = Uri.parse(AppParams.VOD_INFO_URL).buildUpon();
        builder.appendQueryParameter("id", mItemId);
        builder.appendQueryParameter("genre", mGenreId);

        final String url = builder.build().toString();

        // Needs the fragment's view to exist; getView() returns null before onCreateView or after
        // the view is destroyed.
        ProgressDialog progressDialog = new ProgressDialog(getView().getContext());
        progressDialog.setMessage(getString(R.string.progress_vod_item));
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);

        AQuery aq = new AQuery(getView().getContext()).progress(progressDialog);

        aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                // Error code "12" goes to relogin and skips onLoadVODGenreItemData, so no toast,
                // no content and no focus change happen; any other error goes to the handler,
                // which shows its message.
                if (object != null && object.optJSONObject("error") != null) {
                    JSONObject errorObj = object.optJSONObject("error");
                    String errorCode = errorObj.optString("code");
                    if (errorCode.equals("12")) {
                        updateToken();
                    } else {
                        onLoadVODGenreItemData(url, object, status);
                    }
                } else {
                    onLoadVODGenreItemData(url, object, status);
                }
            }
        });
    }

    /**
     * Opens the relogin screen; the failed request is not retried here.
     */
    protected void updateToken() {
        Intent intent = new Intent(getActivity(), ReloginActivity.class);
        startActivity(intent);
    }

    /**
     * Fills the layout from the item response, or sets mError from the server's "error.message", a
     * JSON error or a null response, then shows a toast when mError is set and sets focus either
     * way.
     */
    public void onLoadVODGenreItemData(String url, JSONObject object, AjaxStatus status) {
        if (object != null) {
            Log.d("VOD Genre Item JSON", object.toString());
            try {
                if (object.has("error")) {
                    mError = object.getJSONObject("error").getString("message");
                } else {
                    if (object.has("film")) {
                        // Info rows are appended to this layout, not replacing earlier children,
                        // so a second load on the same view adds duplicate rows.
                        LinearLayout vodItemInfoLayout = (LinearLayout) mView.findViewById(R.id.vodItemInfoLayout);

                        JSONObject filmInfo = object.getJSONObject("film");
                        // LinkedHashMap keeps insertion order, so the rows appear in the order
                        // listed, country first and MPAA rating last.
                        LinkedHashMap<String, Integer> infoKeys = new LinkedHashMap<>();
                        infoKeys.put("country", R.string.vod_info_country);
                        infoKeys.put("year", R.string.vod_info_year);
                        infoKeys.put("genre_str", R.string.vod_info_genre);
                        infoKeys.put("director", R.string.vod_info_director);
                        infoKeys.put("scenario", R.string.vod_info_scenario);
                        infoKeys.put("actors", R.string.vod_info_actors);
                        infoKeys.put("length", R.string.vod_info_length);
                        infoKeys.put("studio", R.string.vod_info_studio);
                        infoKeys.put("budget", R.string.vod_info_budget);
                        infoKeys.put("rate_imdb", R.string.vod_info_rate_imdb);
                        infoKeys.put("rate_kinopoisk", R.string.vod_info_rate_kinopoisk);
                        infoKeys.put("rate_mpaa", R.string.vod_info_rate_mpaa);

                        // A missing "favorites" counts as "0". Example: "1" marks the item as
                        // favorite, while "0", "" or any case of "0" does not.
                        String favorites = filmInfo.optString("favorites", "0");
                        setFavButton(!TextUtils.isEmpty(favorites) && !favorites.equalsIgnoreCase("0"));

                        if (filmInfo.has("name")) {
                            TextView text = (TextView) mView.findViewById(R.id.textName);
                            if (text != null)
                                text.setText(filmInfo.getString("name"));
                        }
                        if (filmInfo.has("description")) {
                            TextView text = (TextView) mView.findViewById(R.id.textDescription);
                            if (text != null)
                                text.setText(filmInfo.getString("description"));
                        }
                        if (filmInfo.has("poster")) {
                            ImageView image = (ImageView) mView.findViewById(R.id.imagePoster);
                            // The poster value is a path joined to SERVER_URL with a slash, e.g.
                            // "img/p.jpg" becomes SERVER_URL + "/img/p.jpg".
                            Glide.with(getActivity())
                                    .load(AppParams.SERVER_URL + "/" + filmInfo.getString("poster"))
                                    .into(image);
                        }

                        for (String key : infoKeys.keySet()) {
                            if (filmInfo.has(key)) {
                                String value = null;
                                // A value that getString cannot read is skipped rather than
                                // failing the whole item.
                                try {
                                    value = filmInfo.getString(key);
                                } catch (Exception ex) {
                                    // ignore field
                                }
                                // Empty values get no row, so only fields with text are shown.
                                if (value != null && !value.isEmpty() && infoKeys.get(key) != null) {
                                    LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    // Inflated without a parent, so the row's own layout params
                                    // from the XML are not applied until addView.
                                    LinearLayout infoLayout = (LinearLayout) li.inflate(R.layout.vod_item_info, null, false);
                                    TextView keyText = (TextView) infoLayout.findViewById(R.id.textViewKey);
                                    TextView valueText = (TextView) infoLayout.findViewById(R.id.textViewValue);
                                    if (keyText != null && valueText != null) {
                                        keyText.setText(getString(infoKeys.get(key)));
                                        valueText.setText(filmInfo.getString(key));
                                        vodItemInfoLayout.addView(infoLayout);
                                    }
                                }
                            }
                        }
                        if (filmInfo.has("videos")) {
                            JSONArray videos = filmInfo.getJSONArray("videos");
                            LinearLayout vodItemVideoListLayout = (LinearLayout) mView.findViewById(R.id.vodItemVideoList);
                            Log.d("VODItemFragment", videos.toString());
                            for (int i = 0; i < videos.length(); i ++) {
                                JSONObject video = videos.getJSONObject(i);
                                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                RelativeLayout videoLayout = (RelativeLayout) inflater.inflate(R.layout.vod_video_list_item, null, false);
                                TextView formatText = (TextView) videoLayout.findViewById(R.id.textFormat);
                                TextView nameText = (TextView) videoLayout.findViewById(R.id.textName);
                                VODItemVideo vodItemVideo = new VODItemVideo();
                                // "id" is required; getString throws when it is missing, which
                                // stops the list there and shows the response-error toast, but
                                // rows already added stay.
                                vodItemVideo.setId(video.getString("id"));
                                if (video.has("format"))
                                    vodItemVideo.setFormat(video.getString("format"));
                                // Without "title", the file is named by its format string.
                                if (video.has("title"))
                                    vodItemVideo.setName(video.getString("title"));
                                else
                                    vodItemVideo.setName(vodItemVideo.getFormat());
                                // Any "viewed" value other than "0" marks the file as viewed;
                                // without the field the object's own default is used.
                                if (video.has("viewed"))
                                    vodItemVideo.setViewed(!video.optString("viewed", "0").equals("0"));

                                if (formatText != null)
                                    formatText.setText(vodItemVideo.getFormat().toUpperCase());
                                if (nameText != null) {
                                    nameText.setText(vodItemVideo.getName() + " (" + getString(vodItemVideo.getViewed() ? R.string.text_viewed : R.string.text_not_viewed) + ")");
                                }

                                // The tag carries the video object into the shared click handler,
                                // so each row knows which file it stands for.
                                videoLayout.setTag(vodItemVideo);

                                videoLayout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        final VODItemVideo currentVideo = (VODItemVideo) view.getTag();
                                        // Formats arrive as one comma-space separated string.
                                        // Example: "mp4, mkv" splits into two entries and opens
                                        // the dialog, while "mp4" gives one entry and requests the
                                        // URL with no format.
                                        String[] formats = currentVideo.getFormat().split(", ");
                                        if (formats.length > 1) {
                                            FormatDialog formatDialog = FormatDialog.getInstance(currentVideo.getId(), formats);
                                            // Request code 101 is matched in onActivityResult; the
                                            // dialog reports its choice back through this target
                                            // fragment.
                                            formatDialog.setTargetFragment(VODItemFragment.this, 101);
                                            formatDialog.show(getFragmentManager(), "formats");
                                        } else {
                                            loadVODGenreItemUrl(currentVideo.getId(), null);
                                        }
                                    }
                                });
                                vodItemVideoListLayout.addView(videoLayout);

                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // A JSON error part way through keeps whatever views were already added and only
                // shows the response-error toast.
                mError = getString(R.string.toast_server_response_error);
            }
        } else {
            mError = getString(R.string.toast_server_invalid_data);
        }
        if (!mError.isEmpty()) {
            Toast.makeText(getView().getContext(), mError, Toast.LENGTH_SHORT).show();
        }

        // Focus is set even after an error, falling back to the poster when no video rows were
        // added.
        setFocus();
    }

    private void setFocus() {
        // The focus request is posted so it runs after the pending layout pass, when the first row
        // or poster can take focus.
        final LinearLayout videoListLayout = (LinearLayout) mView.findViewById(R.id.vodItemVideoList);
        if (videoListLayout.getChildCount() > 0) {
            videoListLayout.post(new Runnable() {
                @Override
                public void run() {
                    videoListLayout.getChildAt(0).requestFocus();
                }
            });
        } else {
            videoListLayout.post(new Runnable() {
                @Override
                public void run() {
                    View v = getView().findViewById(R.id.imagePoster);
                    v.requestFocus();
                }
            });
        }
    }

    /**
     * Requests the playable URL for one file; a null format leaves out the "format" parameter so
     * the server picks one.
     */
    public void loadVODGenreItemUrl(String fileid, String format) {
        mError = "";
        Uri.Builder builder = Uri.parse(AppParams.VOD_ITEM_URL).buildUpon();
        builder.appendQueryParameter("fileid", fileid);
        if (format != null) {
            builder.appendQueryParameter("format", format);
        }

        final String url = builder.build().toString();

        ProgressDialog progressDialog = new ProgressDialog(getView().getContext());
        progressDialog.setMessage(getString(R.string.progress_vod_item_url));
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);

        AQuery aq = new AQuery(getView().getContext()).progress(progressDialog);

        aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                // Same routing as the item load: code "12" goes to relogin, any other response,
                // including null, goes to the handler.
                if (object != null && object.optJSONObject("error") != null) {
                    JSONObject errorObj = object.optJSONObject("error");
                    String errorCode = errorObj.optString("code");
                    if (errorCode.equals("12")) {
                        updateToken();
                    } else {
                        onLoadVODGenreItemUrl(url, object, status);
                    }
                } else {
                    onLoadVODGenreItemUrl(url, object, status);
                }
            }
        });
    }

    /**
     * Sets mError from a server error, a missing "url", a JSON error or a null response; only with
     * no error does it build the player intent.
     */
    public void onLoadVODGenreItemUrl(String url, JSONObject object, AjaxStatus status) {
        String videoUrl = null;
        if (object != null) {
            try {
                if (object.has("error")) {
                    mError = object.getJSONObject("error").getString("message");
                } else {
                    if (object.has("url")) {
                        videoUrl = object.getString("url");
                    } else {
                        mError = getString(R.string.toast_empty_url);
                    }
                }
            } catch (JSONException e) {
                mError = getString(R.string.toast_server_response_error);
            }
        } else {
            mError = getString(R.string.toast_server_invalid_data);
        }

        if (!mError.isEmpty()) {
            Toast.makeText(mView.getContext(), mError, Toast.LENGTH_SHORT).show();
        } else {
            // The URL field may hold extra space-separated parts after the address; only the first
            // part is used.
            String[] params = videoUrl.split(" ");

            Uri uri = Uri.parse(params[0]);

            String[] scheme = uri.getScheme().split("/");

            // Keep only the part of the scheme before a slash
            if (scheme.length > 1)
                uri = Uri.parse(scheme[0] + params[0].substring(uri.getScheme().length()));

            Intent intent = new Intent(getActivity(), ExoPlayerActivityNew.class);
            // The film id goes with the URL so the player knows which item is playing.
            intent.putExtra("ExoPlayerActivity:Url", uri.toString());
            intent.putExtra("ExoPlayerActivity:film", mItemId);
            intent.putExtra(ExoPlayerActivityNew.LAUNCH_MODE_EXTRA, ExoPlayerActivityNew.LAUNCH_MODE_ARCHIVE);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // The host activity is finished before the player starts, so going back from the
            // player does not return to this screen.
            getActivity().finish();
            startActivity(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch(requestCode) {
                case 101: {
                    loadVODGenreItemUrl(data.getStringExtra("id"), data.getStringExtra("data"));

                }
            }
        }
    }

    /**
     * Adapter that shows each video's name in the list-item layout, inflating a new view on every
     * call instead of reusing convertView.
     */
    public class VODItemVideoArrayAdapter extends ArrayAdapter<VODItemVideo> {
        private Context context;

        public VODItemVideoArrayAdapter(Context context, List<VODItemVideo> objects) {
            super(context, R.layout.vod_video_list_item, objects);
            this.context = context;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are not stable, so a list view using this adapter cannot match rows by id across
            // data changes.
            return false;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.vod_video_list_item, parent, false);
            VODItemVideo vodItemVideo = getItem(position);
            TextView text = (TextView) view.findViewById(R.id.textName);
            if (text != null) {
                text.setText(vodItemVideo.getName());
            }

            return view;
        }
    }
}
