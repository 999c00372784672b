/*
 * Runs a speed test against each server listed by SpeedtestHelper, one after another, shows each
 * server's progress in a three-column grid, and reports the fastest one. Start rebuilds the row
 * list and launches a SpeedTestTask for index 0. Each finish or error callback is brought onto the
 * UI thread, updates that row, and starts the next index until the last one ends the run. The
 * activity acts as the task's listener, and mItems is the shared state that every callback indexes
 * by task number. When the AUTHORIZED extra is set, the user may send the fastest server's IP to
 * the settings endpoint, and an expired-session reply opens ReloginActivity.
 */
package tv.quavonia.app.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import iptv.quavonia.tv.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tv.quavonia.app.AppParams;
import tv.quavonia.app.ReloginActivity;
import tv.quavonia.app.adapters.SpeedtestAdapter;
import tv.quavonia.app.content.SpeedtestItem;
import tv.quavonia.app.utils.SpeedTestTask;
import tv.quavonia.app.utils.SpeedtestHelper;

public class SpeedtestActivity extends AppCompatActivity implements SpeedTestTask.SpeedTaskListener {

    /**
     * Intent extra key; when true, the Set-server button can appear after a run.
     */
    public static final String AUTHORIZED = "extra_auth";

    @BindView(R.id.rvServers)
    RecyclerView mRvServers;

    @BindView(R.id.btnStart)
    Button mBtnStart;

    @BindView(R.id.btnClose)
    Button mBtnClose;

    @BindView(R.id.btnSetServer)
    Button mBtnServer;

    @BindView(R.id.tvResult)
    TextView mTvResult;


    SpeedtestAdapter mSpeedtestAdapter;

    /**
     * Rows shown by the adapter, one per server, indexed by the taskIndex each callback reports;
     * Start refills this list in place.
     */
    private List<SpeedtestItem> mItems;
    /**
     * The most recently started task, kept so Close can cancel it.
     */
    private SpeedTestTask mSpeedTestTask;
    /**
     * Fastest row of the last completed run; null before any run ends, after Start, or when no row
     * measured above zero.
     */
    private SpeedtestItem mBestResult;
    private boolean authorized;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speedtest);
        ButterKnife.bind(this);

        mItems = getItems();

        mSpeedtestAdapter = new SpeedtestAdapter(mItems);

        // Change animations are turned off because every progress update calls notifyItemChanged,
        // which would otherwise cross-fade the row each time.
        mRvServers.setLayoutManager(new GridLayoutManager(this, 3));
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) mRvServers.getItemAnimator();
        if (itemAnimator != null) {
            itemAnimator.setSupportsChangeAnimations(false);
        }
        mRvServers.setAdapter(mSpeedtestAdapter);

        // A missing extra means not authorized.
        authorized = getIntent().getBooleanExtra(AUTHORIZED, false);
    }

    /**
     * Runs one server's test; the index goes to the task as its parameter and comes back in each
     * callback. An index past the end starts nothing, so with an empty list no callback arrives
     * and the Start button stays disabled.
     */
    private void startTest(int index) {
        if (index >= mItems.size()) {
            return;
        }

        mSpeedTestTask = new SpeedTestTask(this, mItems.get(index).getServerData().getUrl());
        mSpeedTestTask.execute(index);
    }

    /**
     * Builds one fresh row per server in the helper's order, which is also the test order.
     */
    private List<SpeedtestItem> getItems() {
        List<SpeedtestItem> speedtestItems = new ArrayList<>();

        List<SpeedtestHelper.ServerData> serverDataList = new SpeedtestHelper(this).getList();

        for (int i = 0; i < serverDataList.size(); i++) {
            SpeedtestItem speedtestItem = new SpeedtestItem();
            speedtestItem.setServerData(serverDataList.get(i));
            speedtestItems.add(speedtestItem);
        }

        return speedtestItems;
    }


    /**
     * Picks the row with the largest speed. Because the search starts from zero and uses a strict
     * greater-than, rows at zero never win and ties keep the earlier row: speeds 5, 8, 8 pick
     * index 1. If no row is above zero, fastestIndex stays -1, the result text stays empty and the
     * Set-server button stays hidden.
     */
    private void updateAfterFinish() {
        mBtnStart.setEnabled(true);

        BigDecimal fastest = BigDecimal.valueOf(0);
        int fastestIndex = -1;

        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).getSpeedInBits().compareTo(fastest) > 0) {
                fastest = mItems.get(i).getSpeedInBits();
                fastestIndex = i;
            }
        }


        if (fastestIndex >= 0) {
            mBestResult = mItems.get(fastestIndex);
            // Puts the megabit string into the best-result format together with the server name.
            mTvResult.setText(String.format(getString(R.string.format_speed_best),
                    String.format(getString(R.string.format_speed_mbit), mBestResult.getSpeedInMBits()),
                    mBestResult.getServerData().getName()));
        }

        // Offered only to authorized users, and given focus.
        if (authorized && fastestIndex != -1) {
            mBtnServer.setVisibility(View.VISIBLE);
            mBtnServer.requestFocus();
        }
    }



    @OnClick(R.id.btnStart)
    public void onBtnStartClicked() {
        // Rebuilding rows from the helper clears earlier progress, speeds and statuses; the list
        // is changed in place so mItems stays the same object the adapter was built with.
        mBestResult = null;
        mItems.clear();
        mItems.addAll(getItems());
        mSpeedtestAdapter.notifyDataSetChanged();
        mTvResult.setText(null);
        startTest(0);
        // Stays disabled until updateAfterFinish runs at the end of the chain.
        mBtnStart.setEnabled(false);
        mBtnServer.setVisibility(View.GONE);
    }

    @OnClick(R.id.btnClose)
    public void onBtnCloseClicked() {
        // cancel(true) stops a task that has not started yet; once the activity is destroyed,
        // startNextTaskOrFinish starts no next one.
        if (mSpeedTestTask != null) {
            mSpeedTestTask.cancel(true);
        }
        finish();
    }


    @OnClick(R.id.btnSetServer)
    public void onBtnServerClicked() {
        // Null until a run finds a fastest row.
        if (mBestResult != null) {
            saveUserPreferences("stream_server", mBestResult.getServerData().getIp());
        }
    }


    /**
     * Sends one setting as query parameters, for example var=stream_server and val set to the
     * server IP, to the settings URL. AQuery shows the non-cancelable dialog while the request
     * runs, then routes the reply.
     */
    private void saveUserPreferences(String key, String value)
    {
        Uri.Builder builder = Uri.parse(AppParams.SETTINGS_SET_URL).buildUpon();
        builder.appendQueryParameter("var", key);
        builder.appendQueryParameter("val", value);

        String req = builder.build().toString();

        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.progress_settings_save));
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);

        new AQuery(this).progress(progressDialog).ajax(req, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                // error code "12" means the session token has expired
                if (json != null && json.optJSONObject("error") != null && json.optJSONObject("error").optString("code").equals("12")) {
                    updateToken();
                } else {
                    onSaveUserPreferences(url, json, status);
                }
            }
        });
    }

    /**
     * Turns the reply into one toast, where an empty error string means success. A null reply, or
     * one with none of error, message or settings, counts as invalid data. An error object gives
     * its message, and a JSONException, such as an error value that is not an object or lacks
     * message, gives the response-error text.
     */
    public void onSaveUserPreferences (String url, JSONObject json, AjaxStatus status)
    {

        String error = "";
        if (null != json){
            Log.d("MainSettingsSave", json.toString());
            try {
                if (json.has("error")) {
                    error = json.getJSONObject("error").getString("message");
                } else if (json.has("message")) {
                    // TODO some message from server
                } else if (json.has("settings")) {
                    // all Ok
                } else {
                    error = getString(R.string.toast_server_invalid_data);
                }
            } catch (JSONException e) {
                error = getString(R.string.toast_server_response_error);
            }
        } else {
            error = getString(R.string.toast_server_invalid_data);
        }
        if (!error.isEmpty())
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(this, getString(R.string.progress_settings_saved), Toast.LENGTH_SHORT).show();
    }


    /**
     * Opens ReloginActivity; the setting is not resent here.
     */
    protected void updateToken() {
        Intent i = new Intent().setClass(this, ReloginActivity.class);
        startActivity(i);
    }


    @Override
    public void onUpdateStatus(final int taskIndex, final float progress, final BigDecimal speedInBits) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mItems.get(taskIndex).setProgress(progress);
                mItems.get(taskIndex).setSpeedInBits(speedInBits);
                mSpeedtestAdapter.notifyItemChanged(taskIndex);
            }
        });
    }

    @Override
    public void onFinishStatus(final int taskIndex, final BigDecimal speedInBits, final long reportTime) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mItems.get(taskIndex).setProgress(100);
                mItems.get(taskIndex).setSpeedInBits(speedInBits);
                mItems.get(taskIndex).setTestTime(reportTime);
                mSpeedtestAdapter.notifyItemChanged(taskIndex);
                startNextTaskOrFinish(taskIndex);
            }
        });
    }

    @Override
    public void onError(final int taskIndex) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mItems.get(taskIndex).setStatus(SpeedtestItem.Status.ERROR);
                mSpeedtestAdapter.notifyItemChanged(taskIndex);
                startNextTaskOrFinish(taskIndex);
            }
        });
    }

    @Override
    public void onTimeout(final int taskIndex) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mItems.get(taskIndex).setStatus(SpeedtestItem.Status.TIMEOUT);
                mSpeedtestAdapter.notifyItemChanged(taskIndex);
            }
        });
    }


    /**
     * The last server ends the run and picks the best result. A destroyed screen, left by any way,
     * starts no next test.
     */
    private void startNextTaskOrFinish(int taskIndex) {
        if (isDestroyed()) {
            return;
        }
        if (taskIndex + 1 < mItems.size()) {
            startTest(taskIndex + 1);
        } else {
            updateAfterFinish();
        }
    }
}
