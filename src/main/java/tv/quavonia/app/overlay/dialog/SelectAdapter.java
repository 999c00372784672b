/*
 * Binds IdNameItem objects to rows of the list_item_select layout, each shown as a checkbox. On
 * every bind the box text comes from the item's name and its checked state from the item's
 * selected flag, so changing the flag and calling notifyDataSetChanged redraws the row.
 */
package tv.quavonia.app.overlay.dialog;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import butterknife.ButterKnife;

import iptv.quavonia.tv.R;

import java.util.ArrayList;

import tv.quavonia.app.adapters.OptimizedArrayListAdapter;
import tv.quavonia.app.overlay.data.IdNameItem;

public class SelectAdapter extends OptimizedArrayListAdapter<IdNameItem> {
    public SelectAdapter(Context context, ArrayList<IdNameItem> objects) {
        super(context, R.layout.list_item_select, objects);
    }

    @Override
    public void setDataToView(View view, IdNameItem object, int position) {
        CheckBox chbSelect = ButterKnife.findById(view, R.id.chbSelect);
        chbSelect.setText(object.getName());
        chbSelect.setChecked(object.getSelected());
    }
}
