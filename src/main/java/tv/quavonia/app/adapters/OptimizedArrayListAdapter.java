/*
 * Base adapter that turns list rows into views from one layout id. getView reuses a recycled view
 * when the list offers one, inflates a new one otherwise, then hands view, item and position to
 * the subclass's setDataToView. The inflater is created lazily from the stored context and kept
 * for later rows.
 */
package tv.quavonia.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class OptimizedArrayListAdapter<T> extends ArrayListAdapter<T> {

    /**
     * The context is kept so the inflater can be built on the first getView call and so subclasses
     * can read it through getContext.
     */
    private Context context;
    /**
     * Stays null until the first row must be inflated, then is reused.
     */
    private LayoutInflater inflater;
    private int layoutId;

    public OptimizedArrayListAdapter(Context context, int layoutId,
            ArrayList<T> data) {
        super(data);
        this.context = context;
        this.layoutId = layoutId;
    }

    public OptimizedArrayListAdapter(Context context, int layoutId,
            List<T> data) {
        super(data);
        this.context = context;
        this.layoutId = layoutId;

    }

    public OptimizedArrayListAdapter(Context context, int layoutId, T[] data) {
        super(data);
        this.context = context;
        this.layoutId = layoutId;
    }

    /**
     * Removes by index from the inherited data list and refreshes the list view.
     */
    public void remove(int i) {
        data.remove(i);
        notifyDataSetChanged();
    }

    /**
     * method to implement by adapter layout and data mapping
     * 
     */
    public abstract void setDataToView(View view, T object, int position);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A null convertView means no recycled row exists, so the layout must be inflated under
        // the parent without being attached to it.
        if (view == null) {
            if (inflater == null) {
                inflater = LayoutInflater.from(context);
            }
            view = inflater.inflate(layoutId, parent, false);
        }
        // Recycled views still hold the old row's content, so setDataToView must overwrite every
        // field it uses.
        setDataToView(view, getItem(position), position);
        return view;
    }

    public Context getContext() {
        return context;
    }
}
