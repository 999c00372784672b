package tv.quavonia.app.adapters;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * BaseAdapter over the caller's own list: the caller changes that list and then notifies, so the
 * list is kept, never copied. Subclasses only build the rows.
 */
public abstract class ArrayListAdapter<T> extends BaseAdapter {

    protected List<T> data;

    public ArrayListAdapter(List<T> data) {
        this.data = data;
    }

    /**
     * An array has no list of its own, so its items are copied into a new one.
     */
    public ArrayListAdapter(T[] data) {
        this.data = new ArrayList<T>(Arrays.asList(data));
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public T getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
