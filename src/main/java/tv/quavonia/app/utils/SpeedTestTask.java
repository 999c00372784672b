/*
 * Runs one download speed test from an AsyncTask and reports progress, result, error or timeout to
 * a listener, tagged with the integer passed to execute. doInBackground registers callbacks on a
 * fresh SpeedTestSocket, stamps the start time and starts the download from the given URL. The
 * callbacks measure elapsed time from that stamp, and a progress callback past fifteen seconds
 * stops the socket, cancels the task and reports a timeout instead of an update.
 */
package tv.quavonia.app.utils;

import android.os.AsyncTask;

import fr.bmartel.speedtest.SpeedTestReport;
import fr.bmartel.speedtest.SpeedTestSocket;
import fr.bmartel.speedtest.inter.ISpeedTestListener;
import fr.bmartel.speedtest.model.SpeedTestError;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

public class SpeedTestTask extends AsyncTask<Integer, Void, String> {
    /**
     * Fifteen seconds in milliseconds, 15000, compared against elapsed time on each progress
     * callback.
     */
    private static final long MAX_TEST_TIME = TimeUnit.SECONDS.toMillis(15);

    private SpeedTaskListener mSpeedTaskListener;
    private String mUrl;
    /**
     * Set just before the download starts; the timeout check and the finish duration both subtract
     * it from the current time.
     */
    private long startTime = 0;

    public SpeedTestTask(SpeedTaskListener speedTaskListener, String url) {
        mSpeedTaskListener = speedTaskListener;
        mUrl = url;
    }

    @Override
    protected String doInBackground(Integer... params) {
        // execute must receive at least one argument; the first is the index echoed back in every
        // listener call.
        final int taskIndex = params[0];
        final SpeedTestSocket speedTestSocket = new SpeedTestSocket();

        speedTestSocket.addSpeedTestListener(new ISpeedTestListener() {
            @Override
            public void onCompletion(final SpeedTestReport report) {
                android.util.Log.v("speedtest", "[COMPLETED] task= " + taskIndex);
                android.util.Log.v("speedtest", "[COMPLETED] rate in octet/s : " + report.getTransferRateOctet());
                android.util.Log.v("speedtest", "[COMPLETED] rate in bit/s   : " + report.getTransferRateBit());

                // Listener calls come straight from the socket callbacks rather than through
                // onPostExecute, so they run on whichever thread delivers those callbacks.
                mSpeedTaskListener.onFinishStatus(taskIndex, report.getTransferRateBit(), System.currentTimeMillis() - startTime);

            }

            @Override
            public void onProgress(float percent, final SpeedTestReport report) {
                android.util.Log.v("speedtest", "[PROGRESS] progress : " + percent + "% task= " + taskIndex);
                android.util.Log.v("speedtest", "[PROGRESS] rate in octet/s : " + report.getTransferRateOctet());
                android.util.Log.v("speedtest", "[PROGRESS] rate in bit/s   : " + report.getTransferRateBit());

                // The limit is checked only when progress arrives, so a download that reports no
                // progress never times out here. Example: a report at 16000 ms elapsed exceeds
                // 15000, so the listener gets onTimeout and no update for that report.
                if (System.currentTimeMillis() - startTime > MAX_TEST_TIME) {
                    speedTestSocket.forceStopTask();
                    cancel(true);
                    mSpeedTaskListener.onTimeout(taskIndex);
                } else mSpeedTaskListener.onUpdateStatus(taskIndex, percent, report.getTransferRateBit());
            }

            @Override
            public void onError(SpeedTestError speedTestError, String errorMessage) {
                android.util.Log.v("speedtest", "[ERROR] task= " + taskIndex);
                mSpeedTaskListener.onError(taskIndex);
            }
        });

        startTime = System.currentTimeMillis();
        speedTestSocket.startDownload(mUrl);
        // The returned value is always null; outcomes reach the caller only through the listener.
        return null;
    }

    public interface SpeedTaskListener {
        void onUpdateStatus(int taskIndex, float percent, BigDecimal speed);

        void onFinishStatus(int taskIndex, BigDecimal speed, long timeMillis);

        void onError(int taskIndex);

        void onTimeout(int taskIndex);
    }
}
