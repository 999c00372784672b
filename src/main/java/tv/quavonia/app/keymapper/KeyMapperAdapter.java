/*
 * Shows each key item's name and current code, painting the code red when another row uses it too.
 * It works on the caller's own list, so edits made by KeyMapperActivity show on the next refresh.
 * hasErrors, checked before saving, applies the same duplicate test across all rows.
 */
package tv.quavonia.app.keymapper;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import iptv.quavonia.tv.R;

import java.util.List;

import tv.quavonia.app.adapters.OptimizedArrayListAdapter;

public class KeyMapperAdapter extends OptimizedArrayListAdapter<KeyItem> {


    /**
     * The same list that is passed to the superclass, kept for the duplicate scans.
     */
    private List<KeyItem> mData;


    public KeyMapperAdapter(Context context, List<KeyItem> items) {
        super(context, R.layout.list_item_key_mapper, items);
        mData = items;
    }

    @Override
    public void setDataToView(View view, final KeyItem item, int position) {
        final TextView tvName = ButterKnife.findById(view, R.id.tvKeyName);
        final TextView tvCode = ButterKnife.findById(view, R.id.tvKeyCode);

        tvName.setText(item.getName());
        tvCode.setText(String.valueOf(item.getCode()));


        // Highlight codes that are assigned more than once
        if (isCodeRepeated(item.getCode())){

            tvCode.setBackgroundColor(Color.RED);
            notifyDataSetChanged();
        } else {
            tvCode.setBackgroundColor(Color.TRANSPARENT);
            notifyDataSetChanged();
        }

    }

    /**
     * Counts every row with this code, including the row being drawn, so a count above one means a
     * duplicate.
     */
    private boolean isCodeRepeated(Integer code) {
        int count = 0;
        for (int i = 0; i < mData.size(); i++) {
            if (mData.get(i).getCode().equals(code)){
                count += 1;
            }
        }
        return count > 1;
    }

    public boolean hasErrors() {
        boolean isConflict = false;

        // Compares each row with every row and stops at the first code that appears more than
        // once.
        for (int x = 0; x < mData.size(); x++) {
            int sameCodeCount = 0;
            for (int y = 0; y < mData.size(); y++) {
                if (mData.get(x).getCode().equals(mData.get(y).getCode())){
                    sameCodeCount += 1;
                }
            }
            if ( sameCodeCount > 1) {
                isConflict = true;
                break;
            }
        }
        return isConflict;
    }



    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }


}
