/*
 * Fetches the channel list as JSON and flattens its groups into one list of header rows, each
 * followed by that group's channel rows, shown in a ListView driven by the D-pad. listDataHeader
 * and listDataChild are filled together: each header records the position of its group's header
 * row in the flat list, which the category dialog uses to jump there. Selections reach the
 * listener as onSelect only after resting for a second, Enter or center gives onPlay, and
 * onDataLoaded follows a load without errors. A server error code "12" sends the user to relogin
 * instead of filling the list. The nested expandable adapter renders channels from a map keyed by
 * group title.
 */
package tv.quavonia.app;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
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
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.quavonia.app.adapters.CategoriesAdapter;
import tv.quavonia.app.adapters.TvChanelAdapter;
import tv.quavonia.app.content.ChannelItem;
import tv.quavonia.app.content.HeaderWithIndex;
import tv.quavonia.app.content.TvChanelListItemInterface;
import tv.quavonia.app.content.TvHeader;

public class RedesignTVChannelsFragment extends Fragment implements TvChanelAdapter.TvChanelAdapterListener {

	private ListView mChannelsListView;
	private View mView;
	/**
	 * The pending delayed onSelect callback; updateEPG replaces it on each selection.
	 */
	private Runnable mRunable;
	private Handler mHandler;
	private Fragment self;
	private OnTvChannelsFragmentListener mListener = null;
	private TvChanelAdapter mChannelsListAdapter;
	private ChannelItem mSelectedItem;

	SharedPreferences mPreferences;
	private Dialog mDialog;

	/**
	 * One entry per group; its index points at the group's header row in listDataChild.
	 */
	ArrayList<HeaderWithIndex> listDataHeader = new ArrayList<>();
	/**
	 * Flat row list given to the adapter by reference, so rows appended later appear after
	 * notifyDataSetChanged.
	 */
	ArrayList<TvChanelListItemInterface> listDataChild = new ArrayList<>();

	/**
	 * Empty means no error; onLoadChannelData shows it as a toast or refreshes the list depending
	 * on this.
	 */
	String mError = "";

	/**
	 * The listener is set by setter, not through arguments, so a fragment built by its no-arg
	 * constructor has none until setListener is called.
	 */
	public static RedesignTVChannelsFragment newInstance(OnTvChannelsFragmentListener listener) {
		RedesignTVChannelsFragment fragment = new RedesignTVChannelsFragment();
		fragment.setListener(listener);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPreferences = AppPreferences.getPreferences(getActivity());
		self = this;
	}

	public void showCustomMenu() {

		// Built anew on each call from the current listDataHeader.
		mDialog = new Dialog(getActivity());

		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(R.layout.dialog_categories);
		CategoriesAdapter adapter =
			new CategoriesAdapter(getActivity(), listDataHeader);

		ListView listview = (ListView) mDialog.findViewById(R.id.lvCategories);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HeaderWithIndex header = (HeaderWithIndex) parent.getItemAtPosition(position);
				// Scrolls to the group's header row; groups of 3 and 5 channels get indexes 0 and
				// 4.
				mChannelsListView.setSelection(header.index);
				mDialog.cancel();
			}
		});

		mDialog.show();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_redesign_tvchannels, container, false);

		LinearLayout.LayoutParams mCurrentFragmentParams = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT,
			1.0f);
		mView.setLayoutParams(mCurrentFragmentParams);

		mChannelsListView = (ListView) mView.findViewById(R.id.tvChannelsList);
		mChannelsListAdapter = new TvChanelAdapter(getActivity(), listDataChild, this);
		mChannelsListView.setAdapter(mChannelsListAdapter);

		mChannelsListView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// These keys notify the listener on both down and up events, before the checks
				// below.
				if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
					|| keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
					|| keyCode == KeyEvent.KEYCODE_DPAD_DOWN
					|| keyCode == KeyEvent.KEYCODE_DPAD_UP
					|| keyCode == KeyEvent.KEYCODE_DPAD_CENTER
					|| keyCode == KeyEvent.KEYCODE_ENTER) {
					if (mListener != null) {
						mListener.onKeyDown();
					}
				}
				if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						showCustomMenu();
					}

					// Left is consumed on both actions, but the dialog opens only on ACTION_DOWN
					// so one press opens it once.
					return true;
				}
				if (keyCode == KeyEvent.KEYCODE_ENTER ||
					keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						// mSelectedItem is null while a header row is selected, so Enter there
						// plays nothing but is still consumed.
						if (mListener != null && mSelectedItem != null) {
							mListener.onPlay(mSelectedItem);
						}
					}
					return true;
				}

				// Other keys are not consumed, so the ListView's own handling still runs for them.
				return false;
			}
		});

		mChannelsListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Object item = parent.getItemAtPosition(position);
				if (item instanceof ChannelItem) {
					mSelectedItem = (ChannelItem) item;
				} else {
					mSelectedItem = null;
				}

				// Headers also reach updateEPG; its runnable only passes channel items to the
				// listener.
				updateEPG(item);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});


		mChannelsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TvChanelListItemInterface item = (TvChanelListItemInterface) parent.getItemAtPosition(position);
				if (item instanceof ChannelItem) {
					// A click on a channel schedules onSelect the same way as a selection.
					updateEPG(item);
				}
			}
		});

		// Posted so focus is requested after the view is attached and laid out.
		mView.post(new Runnable() {
			@Override
			public void run() {
				mChannelsListView.requestFocus();
			}
		});
		return  mView;
	}

	private void updateEPG(final Object item) {
		// Created lazily on the calling thread, the UI thread here, so callbacks run there.
		if (mHandler == null) {
			mHandler = new Handler();
		}
		// Drops the callback still pending from an earlier selection, so only the item that rests
		// 1000 ms reaches onSelect; selections at 0, 300 and 600 ms give a single onSelect at 1600
		// ms for the last one.
		mHandler.removeCallbacks(mRunable);

		mRunable = new Runnable() {
			@Override
			public void run() {
				if (item instanceof ChannelItem) {
					if (mListener != null) {
						mListener.onSelect((ChannelItem) item);
					}
				}
			}
		};

		mHandler.removeCallbacks(mRunable);
		mHandler.postDelayed(mRunable, 1000);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Loaded here because onCreateView has already run, so mView and getView, used by
		// loadChannelData, are set.
		loadChannelData();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void loadChannelData() {
		// Loads once per fragment; after an error or a list with no groups the header list is
		// empty, so a later call fetches again.
		if (listDataHeader.size() > 0) {
			return;
		}

		mError = "";

		Uri.Builder builder = Uri.parse(AppParams.CHANNEL_LIST_URL).buildUpon();
		// A stored protect code adds show=all together with the code to the query.
		if (!mPreferences.getString("protect_code", "").isEmpty()) {
			builder.appendQueryParameter("show", "all");
			builder.appendQueryParameter("protect_code", mPreferences.getString("protect_code", ""));
		}
		final String url = builder.build().toString();

		// AQuery shows this non-cancellable dialog while the request runs.
		ProgressDialog progress = new ProgressDialog(mView.getContext());

		progress.setMessage(getString(R.string.progress_channels));
		progress.setCancelable(false);
		progress.setIndeterminate(true);


		AQuery aq = new AQuery(getView().getContext());
		aq.progress(progress).ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				// Error code "12" opens relogin and skips onLoadChannelData, so no toast appears
				// and the lists stay empty.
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
	 * A server error, a malformed group or a null response shows a toast and skips the adapter
	 * refresh and onDataLoaded; a malformed group keeps no rows.
	 */
	public void onLoadChannelData(String url, JSONObject json, AjaxStatus status) {
		if (json != null) {
			try {

				// The server's message is toasted; an error object without a message throws and
				// becomes the generic response error.
				if (json.has("error")) {
					JSONObject errorObj = json.getJSONObject("error");
					mError = errorObj.getString("message");
				} else if (json.has("groups")) {
					JSONArray groups = json.getJSONArray("groups");

					// A group without "channels" is skipped entirely and gets no header.
					for (int group = 0; group < groups.length(); group++) {
						JSONObject oneObj = groups.getJSONObject(group);

						if (oneObj != null) {
							if (oneObj.has("channels")) {
								List<ChannelItem> list = new ArrayList<>();
								JSONArray group_channels = oneObj.getJSONArray("channels");

								for (int i = 0; i < group_channels.length(); ++i) {
									// A non-object entry throws here, outside the inner try, so
									// the outer catch drops all rows.
									JSONObject oneChannelObject = group_channels.getJSONObject(i);

									if (oneChannelObject != null) {
										try {
											ChannelItem item = new ChannelItem();

											// A missing id throws into the inner catch, which
											// skips only this channel.
											item.setId(oneChannelObject.getString("id"));

											if (oneChannelObject.has("name")) {
												item.setName(oneChannelObject.getString("name"));
											}

											if (oneChannelObject.has("icon")) {
												item.setIcon(oneChannelObject.getString("icon"));
											}

											if (oneChannelObject.has("epg_progname")) {
												item.setEpgProgName(oneChannelObject.getString("epg_progname"));
											}

											if (oneChannelObject.has("epg_start")) {
												String value = oneChannelObject.getString("epg_start");
												// An empty time becomes "0", which getChildView
												// treats as no time through its greater-than-zero
												// check.
												if (value.isEmpty()) {
													value = "0";
												}
												item.setEpgProgStart(value);
											}

											if (oneChannelObject.has("epg_end")) {
												String value = oneChannelObject.getString("epg_end");
												if (value.isEmpty()) {
													value = "0";
												}
												item.setEpgProgEnd(value);
											}

											if (oneChannelObject.has("have_archive")) {
												item.setHaveArchive(oneChannelObject.getInt("have_archive"));
											}

											list.add(item);

										} catch (JSONException e) {
											continue;
										}
									}
								}

								// Added after the group's channels are parsed, so index is the
								// position of its header row; with 4 rows already present, index
								// is 4 and the channels take 5 onward.
								HeaderWithIndex header = new HeaderWithIndex();
								// A group without a name throws to the outer catch, which clears
								// every row.
								header.name = oneObj.getString("name");
								header.index = listDataChild.size();
								listDataHeader.add(header);
								listDataChild.add(new TvHeader(oneObj.getString("name")));
								listDataChild.addAll(list);
							}
						}
					}
				}
			} catch (JSONException e) {
				// Clearing partial data lets the guard in loadChannelData fetch again on the next
				// call.
				mError = getString(R.string.toast_server_response_error);
				listDataHeader.clear();
				listDataChild.clear();
			}
		} else {
			mError = getString(R.string.toast_server_invalid_data);
		}

		// A response without error and without groups still refreshes and reports an empty header
		// list.
		if (!mError.isEmpty()) {
			Toast.makeText(mView.getContext(), mError, Toast.LENGTH_SHORT).show();
		} else {
			mChannelsListAdapter.notifyDataSetChanged();
			// Posted so focus and the callback come after the list handles the new rows.
			mChannelsListView.post(new Runnable() {
				@Override
				public void run() {
					mChannelsListView.requestFocus();
					if (mListener != null) {
						mListener.onDataLoaded(listDataHeader);
					}
				}
			});
		}
	}

	public OnTvChannelsFragmentListener getListener() {
		return mListener;
	}

	public void setListener(OnTvChannelsFragmentListener mListener) {
		this.mListener = mListener;
	}

	public ListView getChannelList() {
		return mChannelsListView;
	}

	/**
	 * Play requests from the adapter are passed on to the fragment's listener.
	 */
	@Override
	public void onPlay(ChannelItem item) {
		if (mListener != null) {
			mListener.onPlay(item);
		}
	}

	/**
	 * Expandable adapter where each group title maps to its channels; two groups with the same
	 * title share one child list.
	 */
	public class TVChannelsListAdapter extends BaseExpandableListAdapter implements AdapterView.OnItemSelectedListener {
		private Context _context;
		private List<String> _listDataHeader; // header titles
		// child data in format of header title, child title

		private HashMap<String, List<ChannelItem>> _listDataChild;


		AQuery aq = null;

		public TVChannelsListAdapter(View view, Context context, List<String> listDataHeader,
									 HashMap<String, List<ChannelItem>> listChildData) {
			this._context = context;
			this._listDataHeader = listDataHeader;
			this._listDataChild = listChildData;

			aq = new AQuery(context);
		}

		@Override
		public Object getChild(int groupPosition, int childPosititon) {
			return this._listDataChild.get(this._listDataHeader.get(groupPosition))
				.get(childPosititon);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, final int childPosition, boolean isLastChild,
								 View convertView, ViewGroup parent) {

			final ChannelItem item = (ChannelItem) getChild(groupPosition, childPosition);

			if (convertView == null) {
				LayoutInflater infalInflater = (LayoutInflater) this._context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = infalInflater.inflate(R.layout.tv_list_item, null);
			}
			TextView tvName = (TextView) convertView
				.findViewById(R.id.ListItemTitle);
			TextView tvTime = (TextView) convertView
				.findViewById(R.id.ListItemTime);
			TextView tvDesc = (TextView) convertView
				.findViewById(R.id.ListItemDescription);

			tvName.setText(item.getName());

			tvDesc.setText("");
			tvTime.setText("");

			String title = item.getEpgProgName();
			if (title != null && !title.isEmpty()) {
				tvDesc.setText(title);
			}

			// The server sends seconds; an epg_start of "3600" becomes 3600000 ms and is formatted
			// as HH:mm in the device time zone.
			Long epg_start = Long.valueOf(item.getEpgProgStart()) * 1000;
			Long epg_end = Long.valueOf(item.getEpgProgEnd()) * 1000;

			SimpleDateFormat format = new SimpleDateFormat("HH:mm");

			ArrayList<String> time_arr = new ArrayList<String>();

			// A zero time is left out; two times show as "start - end", one time shows alone.
			if (epg_start > 0) {
				time_arr.add(format.format(new Date(epg_start)));
			}

			if (epg_end > 0) {
				time_arr.add(format.format(new Date(epg_end)));
			}

			if (time_arr.size() > 0) {
				String time = TextUtils.join(" - ", time_arr);
				tvTime.setText(time);
			}

			// Icons are paths joined to SERVER_URL; an empty icon clears the image so a recycled
			// row does not keep the previous logo.
			if (!item.getIcon().isEmpty()) {
				AQuery aq_item = new AQuery(convertView);
				aq_item.id(R.id.tv_item_logo_img).image(AppParams.SERVER_URL + item.getIcon());
			} else {
				new AQuery(convertView).id(R.id.tv_item_logo_img).clear();
			}

			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return this._listDataChild.get(this._listDataHeader.get(groupPosition))
				.size();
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
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
								 ViewGroup parent) {
			String headerTitle = (String) getGroup(groupPosition);
			if (convertView == null) {
				LayoutInflater infalInflater = (LayoutInflater) this._context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = infalInflater.inflate(R.layout.tv_list_group, null);
			}

			TextView lblListHeader = (TextView) convertView
				.findViewById(R.id.ListHeader);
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
			return true;
		}

		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {

		}
	}

	public interface OnTvChannelsFragmentListener {
		/**
		 * Receives the group headers with their row indexes once channels are loaded.
		 */
		void onDataLoaded(ArrayList<HeaderWithIndex> listDataHeader);

		void onSelect(ChannelItem channelItem);

		void onPlay(ChannelItem channelItem);

		void onKeyDown();
	}
}
