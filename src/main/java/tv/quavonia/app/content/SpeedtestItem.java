/*
 * One speed-test row: the server tested, the measured speed in bits, the progress, the test time
 * and a Status. It starts at zero speed, time and progress with status STOPPED. getSpeedInMBits
 * converts bits to megabits rounded up to two decimals for display.
 */
package tv.quavonia.app.content;

import java.math.BigDecimal;
import java.math.RoundingMode;

import tv.quavonia.app.utils.SpeedtestHelper;

public class SpeedtestItem {
    public enum Status {
        STOPPED,
        STARTED,
        ERROR,
        TIMEOUT
    }

    private SpeedtestHelper.ServerData mServerData;
    private BigDecimal speedInBits;
    private float progress;
    private long testTime;
    /**
     * STOPPED at construction; set from outside as the test runs.
     */
    private Status status;

    public SpeedtestItem() {
        speedInBits = BigDecimal.ZERO;
        testTime = 0L;
        progress = 0f;
        status = Status.STOPPED;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public SpeedtestHelper.ServerData getServerData() {
        return mServerData;
    }

    public void setServerData(SpeedtestHelper.ServerData serverData) {
        mServerData = serverData;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public BigDecimal getSpeedInBits() {
        return speedInBits;
    }

    public void setSpeedInBits(BigDecimal speed) {
        this.speedInBits = speed;
    }

    /**
     * Get speed in megabits per second (mbps)
     *
     * @return speed rounded up to two decimal places
     */
    public BigDecimal getSpeedInMBits() {
        // The quotient keeps the scale of speedInBits before setScale, so 12345678 at scale 0
        // rounds up to 13 and becomes 13.00, while 12345678.00 gives 12.35; zero gives 0.00.
        return speedInBits.divide(BigDecimal.valueOf(1000000L), RoundingMode.CEILING)
                .setScale(2, RoundingMode.CEILING);
    }

    public long getTestTime() {
        return testTime;
    }

    public void setTestTime(long time) {
        this.testTime = time;
    }
}
