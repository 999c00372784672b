/*
 * Shows the list of movie genres for one movie type, with that type picked from a row of radio
 * buttons that is built from a server response. The chosen type id is kept in the "types_prefs"
 * SharedPreferences under "type" and is read again each time genres are requested. onResume first
 * requests the types and then the genres. Both AQuery callbacks send a JSON error whose code is
 * the string "12" to ReloginActivity, and otherwise pass the response to their parse method. The
 * genre parser refills the list that the adapter shares, and tapping a row opens VODGenreFragment
 * for that genre.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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

import tv.quavonia.app.content.VODGenre;
import tv.quavonia.app.content.VODType;

/**
 * Фрагмент со списком рубрик фильма
 * 
 */
public class VODGenresFragment extends Fragment implements AdapterView.OnItemClickListener{
	/**
	 * Bundle key under which newInstance stores the string that onCreate copies into mInitial.
	 */
	private static final String ARG_VODINITIAL = "initial";
	/**
	 * Same list object the adapter is built on, so clearing and refilling it here and then calling
	 * notifyDataSetChanged updates the rows.
	 */
	private ArrayList<VODGenre> mListItems;
	private VODGenresArrayAdapter mListAdapter;
	private String mError = "";
	private ProgressBar mProgressBar;
	/**
	 * When this is "yes", a genre load that is not a reset runs without a progress dialog.
	 */
	private String mInitial = "";
	private RadioGroup mRbGroup;
    private RadioGroup.OnCheckedChangeListener  mListener;
    /**
     * Set by loadData and read when loadVODGenresData decides whether to show the dialog; both
     * parse callbacks set it back to false.
     */
    private boolean mReset;
    private ListView listView;
    private boolean mOtherFragment = false;
   
    /**
     * Stores the initial flag in the arguments rather than a field, so onCreate reads it back the
     * same way whichever path created the fragment.
     */
    public static VODGenresFragment newInstance(String initial) 
    {
    	
    	VODGenresFragment fragment = new VODGenresFragment();
        Bundle args = new Bundle();
        args.putString(ARG_VODINITIAL, initial);
        fragment.setArguments(args);
        return fragment;
    }

    public VODGenresFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        	mInitial = getArguments().getString(ARG_VODINITIAL);
        }
        // Keeps an existing list if this instance already has one, so the adapter below is bound
        // to that list and not to a new empty one.
        if (mListItems == null)
            mListItems = new ArrayList<VODGenre>();

        mListAdapter = new VODGenresArrayAdapter(getActivity(),
                R.layout.tv_epg_list_item, mListItems);
        
        
    }
    
   
    @Override
    public void onResume()
    {
    	super.onResume();
    	// Types are requested before genres. Both calls use getView(), so they can only run once
    	// onCreateView has returned a view.
    	loadVODTypes();
        loadData(true);
        
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_with_categories,
                container, false);
        
        listView = (ListView) view.findViewById(R.id.listView);
        listView.setAdapter(mListAdapter);
        listView.setOnItemClickListener(this);
        
        mRbGroup = (RadioGroup) view
            .findViewById(R.id.radioGroup);
       
        mProgressBar = (ProgressBar) view.findViewById(R.id.pbLoading);
       
        // Checks the saved type among any buttons already in the group; updateTypes repeats this
        // after it rebuilds the group.
        setRadioButton();
        
        
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    	loadData(false);
    }
    
 
    /**
     * The reset flag is recorded before the request starts because loadVODGenresData reads it to
     * choose whether to attach a progress dialog.
     */
    private void loadData(boolean reset) {

    	mReset = reset;
        loadVODGenresData(getSavedType());
    }

    /**
     * Defaults to "all", which is the id of the first button that onLoadVODTypes always adds, so a
     * fresh install still has a matching button.
     */
    private String getSavedType() {
        SharedPreferences sPref = getActivity().getSharedPreferences("types_prefs",
                Activity.MODE_PRIVATE);
        return sPref.getString("type", "all");
    }
    
    protected void setSavedType(String id) {
        SharedPreferences sPref = getActivity().getSharedPreferences(
                "types_prefs", Activity.MODE_PRIVATE);
        sPref.edit().putString("type", id).apply();
    }
    /**
     * Checks the first child whose tag text equals the saved id and stops there; if no tag
     * matches, the group's checked state is left as it is.
     */
    private void setRadioButton() {
    	String type = getSavedType();
    	RadioButton rb;
    	for (int ind = 0; ind < mRbGroup.getChildCount(); ind++ ) {
    		rb = (RadioButton) mRbGroup.getChildAt(ind);
    		if (rb.getTag().toString().equals(type)) {
    			rb.setChecked(true);
    			return;
    		}
    	}
    }
    
  
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
  
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
      
    }
    
    /**
     * выбранная категория, сохраняется в хранилище настроек(SharedPrefernces).
     * 
     */
    View.OnClickListener listener = new View.OnClickListener() {

        // The clicked button's tag holds its type id, set in updateTypes. The id is saved first so
        // that loadData's getSavedType returns it, and then the genres are reloaded with a
        // progress dialog.
        @Override
        public void onClick(View view) {
            setSavedType((String) view.getTag());
            loadData(true);
            setRadioButton();
        }
    };
    @Override
    public void onItemClick(AdapterView<?> listView, View itemView, int position,
            long id) {
        
        final VODGenre item = mListAdapter.getItem(position);

        if (item != null) {
        	FragmentTransaction ft = getFragmentManager().beginTransaction();
        	ft.replace(R.id.container, VODGenreFragment.newInstance(item.getId()));
        	// Adding to the back stack lets Back return to this genre list instead of leaving the
        	// container.
        	ft.addToBackStack(null);
        	ft.commit();
        }
        
       
    }
    
    /**
     * загрузка доступных для фильмов категорий
     * 
     */
    private void loadVODTypes() {

        // The progress bar is hidden again in the callback, whatever the response.
        mProgressBar.setVisibility(View.VISIBLE);
        mError = "";
        Uri.Builder builder = Uri.parse(AppParams.VOD_TYPES).buildUpon();
        String url = builder.build().toString();

        Log.d(getClass().getSimpleName(), "load: " + url);
        AQuery aq = new AQuery(getView().getContext());
            aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject json, AjaxStatus status) {
                	mProgressBar.setVisibility(View.GONE);
                	// An error object with code "12" opens the relogin screen and skips parsing,
                	// so neither the type buttons nor the toast are updated for that response.
                	if ((json != null)&&(json.optJSONObject("error") != null)&&(json.optJSONObject("error").optString("code").equals("12"))){
                		updateToken();
                	} else	{                     	
                		onLoadVODTypes(url, json, status);
                    
                	}
                }
            });
        
    }

    /**
     * Builds the genre URL from the given type id as the vod_type parameter. For example, an id of
     * "all" appends vod_type=all.
     */
    public void loadVODGenresData(String vod_type_id) {

        mError = "";
        Uri.Builder builder = Uri.parse(AppParams.VOD_GENRES_LIST_URL).buildUpon();
        builder.appendQueryParameter("vod_type", vod_type_id);
        String url = builder.build().toString();

        Log.d(getClass().getSimpleName(), "load: " + url);
        AQuery aq = new AQuery(getView().getContext());
        // With newInstance("yes") the first load from onActivityCreated, where reset is false,
        // shows no dialog, while a load from onResume or a button click, where reset is true,
        // does. The dialog cannot be cancelled, and AQuery dismisses it when the request ends.
        if (!mInitial.equals("yes") || mReset) {
	        ProgressDialog pd = new ProgressDialog(getView().getContext());
	        pd.setMessage(getString(R.string.progress_vod_genres));
	        pd.setCancelable(false);
	        pd.setIndeterminate(true);
	        aq.progress(pd);
        }
        aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
        
            	if ((json != null)&&(json.optJSONObject("error") != null)&&(json.optJSONObject("error").optString("code").equals("12"))){
            		updateToken();
            	} else {                     	
            		onLoadVODGenresData(url, json, status);
            	}
            }
        });
        
       

    }
    
    /**
     * Opens ReloginActivity on top of the current activity; this fragment does not repeat the
     * failed request.
     */
    protected void updateToken() {
    	Intent intent = new Intent(getActivity(), ReloginActivity.class);
    	startActivity(intent);
	}

	/**
	 * Parses the genre response into mListItems. An "error" key takes priority over "genres", and
	 * any of the three error cases leaves mError non-empty for the toast below.
	 */
	public void onLoadVODGenresData(String url, JSONObject json, AjaxStatus status) {

        String id;
        String name;
        mError = "";
        mReset = false;
        if (json != null) {
            Log.d("VOD Genres JSON", json.toString());
            try {
            	
                if (json.has("error")) {
                    mError = json.getJSONObject("error").getString("message");
                } else if (json.has("genres")) {
                    // The list is cleared only once a "genres" array is present, so an error reply
                    // keeps the genres from the previous load on screen.
                    mListItems.clear();
                    JSONArray genres = json.getJSONArray("genres");

                    for (int ind = 0; ind < genres.length(); ind++) {
                        JSONObject genre = genres.getJSONObject(ind);

                        // getString throws JSONException when "id" or "name" is missing, which
                        // sends control to the catch block below.
                        id = genre.getString("id");
                        name = genre.getString("name");
                        VODGenre item = new VODGenre();
                        item.setId(id);
                        item.setName(name);
                        mListItems.add(item);
                    }
                } else
                    mError = getString(R.string.toast_no_genres);

            } catch (JSONException e) {
                // A parse error partway through leaves the items added so far in the list.
                mError = getString(R.string.toast_server_response_error);
                mListAdapter.notifyDataSetChanged();
                Log.d("VOD Genres: ", e.getMessage());
            }

        } else {
            mError = getString(R.string.toast_server_invalid_data);
        }

        // The adapter is notified on success; on error the toast appears.
        if (!mError.isEmpty())
            Toast.makeText(getActivity(), mError, Toast.LENGTH_SHORT).show();
        else
            mListAdapter.notifyDataSetChanged();

    }

    /**
     * Collects the types into a new list and hands it to updateTypes even when mError is set, so
     * the radio group is always rebuilt with at least the "all" entry.
     */
    public void onLoadVODTypes(String url, JSONObject json, AjaxStatus status) {

        ArrayList<VODType> types = new ArrayList<VODType>();
        // This entry has id "all", the default in getSavedType, and it is always first.
        types.add(new VODType("all", "Все"));
        mReset = false;
        mError = "";
        if (json != null) {
            Log.d("VOD types JSON", json.toString());
            try {
                if (json.has("error")) {
                    mError = json.getJSONObject("error").getString("message");
                } else if (json.has("types")) {
                    JSONArray jsonTypes = json.getJSONArray("types");

                    for (int ind = 0; ind < jsonTypes.length(); ind++) {
                        JSONObject jsonType = jsonTypes.getJSONObject(ind);
                        
                        // Each array element is turned into a VODType through its JSONObject
                        // constructor.
                        types.add(new VODType(jsonType));
                    }
                } else
                    mError = getString(R.string.toast_no_types);

            } catch (JSONException e) {
                mError = getString(R.string.toast_server_response_error);
                Log.d("VOD types: ", e.getMessage());
            }

        } else {
            mError = getString(R.string.toast_server_invalid_data);
        }

        if (!mError.isEmpty())
            Toast.makeText(getActivity(), mError, Toast.LENGTH_SHORT).show();
        
        updateTypes(types);

    }

    private void  updateTypes(ArrayList<VODType> types) {

    	// Removes the old buttons so that repeated resumes do not stack duplicate groups.
    	mRbGroup.removeAllViews();
        for (int ind = 0; ind < types.size(); ind++) {
        	VODType type = types.get(ind);
        	RadioButton rbBtn = new RadioButton(getActivity());
        	// Button ids are the list positions, so the "all" button always gets id 0, which is
        	// the id that setNextFocusUpId uses below to move focus up from the list.
        	rbBtn.setId(ind);
        	rbBtn.setFocusable(true);
        	rbBtn.setText(type.getName());
        	rbBtn.setTag(type.getId());
        	rbBtn.setOnClickListener(listener);
        	mRbGroup.addView(rbBtn);
        }
        if (types.size() != 0)
        	listView.setNextFocusUpId(0);
        setRadioButton();
    }
   
    /*
     * Класс для мапинга объектов VODGenre на ArrayList<>
     */
    public class VODGenresArrayAdapter extends ArrayAdapter<VODGenre> {

        Context context;

        public VODGenresArrayAdapter(Context context, int resourceId,
                ArrayList<VODGenre> items) {
            super(context, resourceId, items);
            this.context = context;

        }

        /**
         * Обслуживание View для Item.
         */
        private class ViewHolder {
            TextView txtName;
        }

        /**
         * Reuses a recycled row and its ViewHolder when one is given, and only inflates a new row
         * and looks up textGenre when convertView is null.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;
            VODGenre rowItem = getItem(position);

            LayoutInflater mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (convertView == null) {
                // Rows are inflated from vod_genres_list_item here, not from the layout id passed
                // to the constructor.
                convertView = mInflater
                        .inflate(R.layout.vod_genres_list_item, null);
                holder = new ViewHolder();
                holder.txtName = (TextView) convertView
                        .findViewById(R.id.textGenre);

                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            holder.txtName.setText(rowItem.getName());
            
            
            return convertView;
        }

    }

}
