/*
 * Adapter for a mixed list of channel rows and headers. Each item inflates its own layout and
 * fills it through TvChanelListItemInterface, so the adapter decides only whether a recycled view
 * can be reused. ChannelItem rows also receive the play listener that their play icon calls.
 */
package tv.quavonia.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import tv.quavonia.app.content.ChannelItem;
import tv.quavonia.app.content.TvChanelListItemInterface;

public class TvChanelAdapter extends ArrayListAdapter<TvChanelListItemInterface>{

    private Context context;
    private LayoutInflater inflater;
    /**
     * Handed to each ChannelItem on every getView so a play tap can reach the owner of the
     * adapter.
     */
    private TvChanelAdapterListener mListener;

    public TvChanelAdapter(Context context,
                           ArrayList<TvChanelListItemInterface> data,
                           TvChanelAdapterListener listener) {
        super(data);

        mListener = listener;
        this.context = context;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        TvChanelListItemInterface valueObject = getItem(position);
        View view = convertView;
        // The tag holds the item's class name, so a recycled header view is not reused for a
        // channel row or the other way round; a mismatch forces a fresh inflate.
        if (view == null || !valueObject.getClass().toString().equals(view.getTag())) {

            if (inflater == null) {
                inflater = LayoutInflater.from(context);
            }
            view = valueObject.inflate(inflater, parent);
            view.setTag(valueObject.getClass().toString());
        }

        // The inflater is passed on, but it is still null if every row so far came from a recycled
        // view.
        valueObject.getView(inflater, view);

        // The listener is set after getView has wired the click handler, which reads it only when
        // the icon is tapped.
        if (valueObject instanceof ChannelItem) {
            ((ChannelItem) valueObject).setListener(mListener);
        }
        return view;
    }

    public interface TvChanelAdapterListener {
        void onPlay(ChannelItem item);
    }
}
