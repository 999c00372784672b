/*
 * Shows a list of HeaderWithIndex entries, one row per entry, with only the entry's name written
 * into the tv_header_item layout.
 */
package tv.quavonia.app.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import iptv.quavonia.tv.R;

import java.util.ArrayList;

import tv.quavonia.app.content.HeaderWithIndex;

public class CategoriesAdapter extends OptimizedArrayListAdapter<HeaderWithIndex>{

    public CategoriesAdapter(Context context, ArrayList<HeaderWithIndex> data){
        super(context, R.layout.tv_header_item, data);
    }

    @Override
    public void setDataToView(View view, HeaderWithIndex item, final int position) {
        // The row view may be recycled, so the name is set again on every call.
        TextView txName = (TextView) view.findViewById(R.id.tvHeaderName);
        txName.setText(item.name);
    }
}
