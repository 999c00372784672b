/*
 * RecyclerView adapter for speed-test results, one row per SpeedtestItem. Each row shows the
 * server name, the speed in megabits, a progress bar and a time or status text. Holder loads its
 * format and message strings once when the row is created, and bind rewrites every view each time
 * so recycled rows show nothing stale.
 */
package tv.quavonia.app.adapters;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import iptv.quavonia.tv.R;

import java.math.BigDecimal;
import java.util.List;

import tv.quavonia.app.content.SpeedtestItem;

public class SpeedtestAdapter extends RecyclerView.Adapter<SpeedtestAdapter.Holder> {

    /**
     * The list is held by reference, so changes made to it outside show up after the adapter is
     * notified.
     */
    private List<SpeedtestItem> mSpeedItems;

    public SpeedtestAdapter(List<SpeedtestItem> items) {
        mSpeedItems = items;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_speedtest, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        // The holder's adapter position is read rather than the passed one; both the item lookup
        // and the index passed to bind use it.
        holder.bind(mSpeedItems.get(holder.getAdapterPosition()), holder.getAdapterPosition());
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty instead of failing.
        return (mSpeedItems == null) ? 0 : mSpeedItems.size();
    }

    class Holder extends RecyclerView.ViewHolder {
        @BindView(R.id.tvName)
        TextView tvName;
        @BindView(R.id.tvSpeed)
        TextView tvSpeed;
        @BindView(R.id.tvTime)
        TextView tvTime;
        @BindView(R.id.pbProgress)
        ProgressBar mBar;
        /**
         * Format strings and messages are read from resources once per holder, not on each bind.
         */
        String speedFormat;
        String timeFormat;
        String error;
        String slow;

        Holder(@NonNull View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            speedFormat = itemView.getContext().getString(R.string.format_speed_mbit);
            timeFormat = itemView.getContext().getString(R.string.format_speed_time);
            error = itemView.getContext().getString(R.string.text_speedtest_error);
            slow = itemView.getContext().getString(R.string.text_speedtest_slow);
        }

        void bind(SpeedtestItem item, int pos) {
            tvName.setText(item.getServerData().getName());
            // Only a speed above zero is printed; zero leaves the text blank, so a row that has
            // not measured anything shows no speed.
            if (item.getSpeedInMBits().compareTo(BigDecimal.ZERO) > 0) {
                tvSpeed.setText(String.format(speedFormat, item.getSpeedInMBits()));
            } else {
                tvSpeed.setText(null);
            }
            // The float progress is cut to an int, so 99.9 shows as 99.
            mBar.setProgress((int) item.getProgress());
            // Time appears only when progress is exactly 100 after truncation; test time divided
            // by 1000 uses integer division, so 3500 gives 3.
            if ((int) item.getProgress() == 100) {
                tvTime.setText(String.format(timeFormat, item.getTestTime() / 1000L));
            } else {
                tvTime.setText(null);
            }
            // ERROR and TIMEOUT replace the time text with their message; STOPPED and STARTED keep
            // whatever the lines above set.
            switch (item.getStatus()) {
                case ERROR:
                    tvTime.setText(error);
                    break;
                case TIMEOUT:
                    tvTime.setText(slow);
                    break;
            }
        }
    }
}
