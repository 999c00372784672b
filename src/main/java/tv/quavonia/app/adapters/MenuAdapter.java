/*
 * Shows HeaderWithIndex entries in the menu_item layout, writing only each entry's name, and
 * builds on the same inflate-and-bind base as the category list.
 */
package tv.quavonia.app.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import iptv.quavonia.tv.R;

import java.util.ArrayList;

import tv.quavonia.app.content.HeaderWithIndex;

public class MenuAdapter extends OptimizedArrayListAdapter<HeaderWithIndex>{

    public MenuAdapter(Context context, ArrayList<HeaderWithIndex> data){
        // Only the layout differs from the category list; both read the tvHeaderName view.
        super(context, R.layout.menu_item, data);
    }

    @Override
    public void setDataToView(View view, HeaderWithIndex item, final int position) {
        TextView txName = (TextView) view.findViewById(R.id.tvHeaderName);
        txName.setText(item.name);
    }
}
