/*
 * Shows VodItem entries in a RecyclerView, each as a name and a poster image loaded by Glide. It
 * keeps the list object passed to the constructor without copying it, so the owner changes that
 * list and calls the notify methods itself. Clicks on an item's focusable area go to the single
 * listener set through setOnVodClickListener, with the item and its position.
 */
package tv.quavonia.app.overlay;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.bumptech.glide.Glide;

import iptv.quavonia.tv.R;

import java.util.List;

import tv.quavonia.app.overlay.data.VodItem;

public class VodsAdapter extends RecyclerView.Adapter<VodsAdapter.VodViewHolder> {
    private Context mContext;
    private List<VodItem> mVods;
    private OnVodClickListener mOnVodClickListener;

    public VodsAdapter(Context context, List<VodItem> vods) {
        mContext = context;
        mVods = vods;
    }

    @Override
    public VodViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The item layout is inflated without a parent view.
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.list_item_vod, null);
        return new VodViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(VodViewHolder holder, int position) {
        holder.bind(mVods.get(position), position);
    }

    @Override
    public int getItemCount() {
        return mVods.size();
    }

    public void setOnVodClickListener(OnVodClickListener onVodClickListener) {
        mOnVodClickListener = onVodClickListener;
    }

    public class VodViewHolder extends RecyclerView.ViewHolder {
        private TextView name;
        private ImageView image;
        private LinearLayout clickView;

        public VodViewHolder(View itemView) {
            super(itemView);
            image = ButterKnife.findById(itemView, R.id.imageVod);
            name = ButterKnife.findById(itemView, R.id.name);
            clickView = ButterKnife.findById(itemView, R.id.focusedVod);
        }

        public void bind(final VodItem item, final int position) {
            name.setText(item.getName());
            Glide.with(mContext).load(item.getPoster_url()).into(image);
            clickView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // setOnVodClickListener must be called before any item is clicked; position is
                    // the one the holder had when it was bound.
                    mOnVodClickListener.onVod(position, item);
                }
            });
        }
    }

    public interface OnVodClickListener {
        void onVod(int position, VodItem vod);
    }

}
