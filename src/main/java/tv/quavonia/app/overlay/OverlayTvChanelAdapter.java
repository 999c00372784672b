/*
 * Binds the fragment's mixed row list to a ListView: each item inflates and fills its own view,
 * and channel rows receive the play listener.
 */
package tv.quavonia.app.overlay;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import tv.quavonia.app.adapters.ArrayListAdapter;
import tv.quavonia.app.content.TvChanelListItemInterface;

public class OverlayTvChanelAdapter extends ArrayListAdapter<TvChanelListItemInterface> {

    private LayoutInflater inflater;
    private Context context;
    private OverlayTvChanelAdapterListener mListener;

    public OverlayTvChanelAdapter(Context context, ArrayList<TvChanelListItemInterface> items, OverlayTvChanelAdapterListener listener) {
        super(items);
        mListener = listener;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        TvChanelListItemInterface item = getItem(position);

        // A recycled view is reused only when its tag names the same item class, since each row
        // kind inflates its own view.
        if (convertView == null || !item.getClass().toString().equals(convertView.getTag())) {
            if (inflater == null) {
                inflater = LayoutInflater.from(context);
            }

            convertView = item.inflate(inflater, parent);
            convertView.setTag(item.getClass().toString());
        }

        item.getView(inflater, convertView);
        // The listener is set again on every bind, so any channel row can report play requests.
        if (item instanceof OverlayChannelItem) {
            ((OverlayChannelItem)item).setListener(mListener);
        }


        return convertView;

    }

    public interface OverlayTvChanelAdapterListener {
        public void onPlay(OverlayChannelItem channel);
    }

}
