/*
 * Drives the overlay screen, which has a left and a right container. The TV, video and settings
 * buttons each swap what fills the left one through the activity's support fragment manager, while
 * picking a channel fills the right one with its programme guide. Arguments choose the start mode
 * in onViewCreated: a film id opens video, and anything else opens the channel list. Play requests
 * go up to the host activity, which onAttach casts to OnPlayListener. Categories open in the left
 * container as a target fragment, and a pick comes back through onActivityResult, which rebuilds
 * the channel list at the chosen row.
 */
package tv.quavonia.app.overlay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import iptv.quavonia.tv.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import tv.quavonia.app.AppMain;
import tv.quavonia.app.LoginActivity;
import tv.quavonia.app.MainSettingsFragment;
import tv.quavonia.app.content.HeaderWithIndex;

public class OverlayFragment extends SuperFragment implements OverlayTVChannelsFragment.OnTvChannelsFragmentListener {

    /**
     * Request code set on the categories fragment and matched in onActivityResult to recognise a
     * category pick.
     */
    public static final int REQUEST_CODE_SELECT_CATEGORY = 101;

    private enum Mode {TV, VIDEO, SETTINGS}

    private ImageButton mIbTv, mIbVideo, mIbSettings, mIbLogout;

    private OverlayTVChannelEPGFragment mFragmentEPG;

    /**
     * Current mode; showCategories acts only while it is TV.
     */
    private Mode mMode;
    private String mChannelId, mFilmId;
    /**
     * Whether the channel came from favourites; passed on to each channel list this fragment
     * creates.
     */
    private boolean fromFav;
    private OnPlayListener mOnPlayListener;
    /**
     * Filled by the channel list's onDataLoaded callback and handed to the categories fragment. It
     * stays null until that callback runs.
     */
    private ArrayList<HeaderWithIndex> mCategories;

    private ViewGroup contentLeft, contentRight;

    public OverlayFragment() {
    }

    /**
     * The channel id goes under "data" and is read back in onCreate. No film id is set, so the
     * overlay opens in TV mode.
     */
    public static OverlayFragment newInstance(String channelId, boolean fromFav) {
        OverlayFragment fragment = new OverlayFragment();
        Bundle bundle = new Bundle();
        bundle.putString("data", channelId);
        bundle.putBoolean("fromFav", fromFav);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Only a film id is stored, so onViewCreated opens video mode and the channel id and favourite
     * flag take their defaults.
     */
    public static OverlayFragment newFilmInstance(String filmId) {
        OverlayFragment fragment = new OverlayFragment();
        Bundle bundle = new Bundle();
        bundle.putString("film", filmId);
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("Qhash", "onCreate: OverlayFragment");
        // Missing keys fall back to null and false, which onViewCreated reads as TV mode.
        if (getArguments() != null) {
            this.mChannelId = getArguments().getString("data", null);
            this.mFilmId = getArguments().getString("film", null);
            this.fromFav = getArguments().getBoolean("fromFav", false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_overlay, container, false);

        mIbTv = v.findViewById(R.id.ibTv);
        mIbVideo = v.findViewById(R.id.ibVideo);
        mIbSettings = v.findViewById(R.id.ibSettings);
        mIbLogout = v.findViewById(R.id.ibLogout);

        contentLeft = v.findViewById(R.id.contentLeft);
        contentRight = v.findViewById(R.id.contentRight);

        mIbTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTvMode();
            }
        });

        mIbVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Video mode opens only when the user's services report "vod" as 1. Null services,
                // another value or a missing key (the swallowed JSONException) leave the current
                // mode unchanged.
                JSONObject services = ((AppMain) getActivity().getApplication()).getAppUser().getServices();
                if (services != null) {
                    try {
                        if (services.getInt("vod") == 1)
                            setVODMode();
                    } catch (JSONException e) {

                    }
                }
            }
        });

        mIbSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSettingsMode();
            }
        });

        mIbLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLogout();
            }
        });
        return v;
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // The mode is chosen here, after the view exists, because every mode changes the
        // visibility of the containers found in onCreateView.
        if (TextUtils.isEmpty(mFilmId))
            setTvMode();
        else
            setVODMode();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnPlayListener; otherwise this cast throws
        // ClassCastException on attach.
        mOnPlayListener = (OnPlayListener) context;
    }


    private void onLogout() {

        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.confirm_exit))
                .setCancelable(false)
                .setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // On confirmation, the current activity is finished and the login screen
                        // is started with FLAG_ACTIVITY_CLEAR_TOP and a userLogout extra set to
                        // true.
                        getActivity().finish();
                        Intent i = new Intent(getActivity(), LoginActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("userLogout", true);
                        startActivity(i);
                    }
                })
                .setNegativeButton(getString(android.R.string.no), null)
                .show();
    }

    private void setTvMode() {
        // Passes -1 as the position, unlike a category pick, which passes the chosen header's row.
        setTvMode(-1);
    }

    private void setTvMode(int position) {
        popIfMoreOne();
        mMode = Mode.TV;
        contentLeft.setVisibility(View.VISIBLE);
        contentRight.setVisibility(View.VISIBLE);
        // Each call builds a new channel list, passing this fragment, the channel id, the position
        // and the favourite flag. The right container is shown again for the programme guide.
        OverlayTVChannelsFragment fragment = OverlayTVChannelsFragment.newInstance(this, mChannelId, position, fromFav);
        if (getActivity() != null && getActivity().getSupportFragmentManager() != null)
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.contentLeft, fragment).commit();
    }

    private void setVODMode() {
        popIfMoreOne();
        mMode = Mode.VIDEO;
        contentLeft.setVisibility(View.VISIBLE);
        // Video and settings hide the right container. In video mode, a guide fragment already
        // there stays attached, only hidden.
        contentRight.setVisibility(View.GONE);
        OverlayVodFragment fragment = OverlayVodFragment.newInstance(mFilmId);
        if (getActivity() != null && getActivity().getSupportFragmentManager() != null)
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.contentLeft, fragment).commit();
    }

    private void setSettingsMode() {
        popIfMoreOne();
        mMode = Mode.SETTINGS;
        contentLeft.setVisibility(View.VISIBLE);
        contentRight.setVisibility(View.GONE);
        MainSettingsFragment fragment = new MainSettingsFragment();
        if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.contentLeft, fragment)
                    .commit();
            // Only settings mode removes the guide fragment from the right container and clears
            // the reference.
            if (mFragmentEPG != null) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(mFragmentEPG).commit();
                mFragmentEPG = null;
            }
        }
    }

    @Override
    public void onDataLoaded(ArrayList<HeaderWithIndex> categories) {
        this.mCategories = categories;
    }

    @Override
    public void onSelect(OverlayChannelItem item, boolean favourite) {
        // A callback arriving after this fragment is detached is ignored.
        if (!isAdded()) return;

        if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            // A new guide fragment replaces whatever is in the right container on each pick. The
            // reference is kept so settings mode can remove it.
            mFragmentEPG = OverlayTVChannelEPGFragment.newInstance(item.getId(), item.getName(), item.getHaveArchive(), item.getIcon(), favourite);
            transaction.replace(R.id.contentRight, mFragmentEPG);
            transaction.commit();
        }
    }

    @Override
    public void onPlay(OverlayChannelItem item, boolean fromFav) {
        // No start date is passed. The favourite flag comes from the channel list's callback, not
        // from this fragment's argument.
        mOnPlayListener.onPlayChannel(item.getId(), null, fromFav);
    }

    @Override
    public void onKeyDown() {

    }

    public void showCategories() {


        if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
            if (mMode == Mode.TV) {
                boolean result = false;

                // Decides whether to open categories. If the left container already shows them,
                // nothing happens. If it holds the channel list, they open only when that list
                // reports focus. An empty container or any other fragment opens them.
                if (getActivity().getSupportFragmentManager().findFragmentById(R.id.contentLeft) == null
                        || !(getActivity().getSupportFragmentManager().findFragmentById(R.id.contentLeft) instanceof OverlayCategoriesFragment)) {
                    result = true;
                    // A channel list that does not have focus keeps the categories hidden
                    if (getActivity().getSupportFragmentManager().findFragmentById(R.id.contentLeft) != null
                            && getActivity().getSupportFragmentManager().findFragmentById(R.id.contentLeft) instanceof OverlayTVChannelsFragment) {
                        result = ((OverlayTVChannelsFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.contentLeft)).isInFocus();
                    }
                }

                if (result) {
                    contentLeft.setVisibility(View.VISIBLE);
                    contentRight.setVisibility(View.VISIBLE);
                    OverlayCategoriesFragment fragment = OverlayCategoriesFragment.newInstance(mCategories);
                    // Targeting this fragment with the request code lets the category pick come
                    // back through onActivityResult.
                    fragment.setTargetFragment(this, REQUEST_CODE_SELECT_CATEGORY);
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.contentLeft, fragment)
                            .commit();
                }
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SELECT_CATEGORY && resultCode == Activity.RESULT_OK) {
            // The "data" extra carries the row position of the picked category's header and
            // defaults to 0 when absent.
            int position = data.getIntExtra("data", 0);
            // Rebuilds the channel list at the picked position, replacing the categories in the
            // left container.
            setTvMode(position);
        }
    }

    private void popIfMoreOne() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Re-applies the fullscreen flags to the activity's window as the overlay goes away.
        hideSystemUI();
    }

    /**
     * setSystemUiVisibility replaces the whole flag set, so any flag not ORed in here is cleared.
     */
    private void hideSystemUI() {
        // Hides the navigation and status bars.
        getActivity().getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

}
