/*
 * Contract for items in the channel list: inflate creates a row view under a parent, and getView
 * fills an existing view from the item and returns it.
 */
package tv.quavonia.app.content;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public interface TvChanelListItemInterface {

    public View inflate(LayoutInflater inflater, ViewGroup parent);
    public View getView(LayoutInflater inflater, View view);

}
