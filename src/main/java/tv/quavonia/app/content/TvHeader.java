/*
 * Section header in the channel list; it inflates tv_header_item and writes its name into the
 * tvHeaderName view.
 */
package tv.quavonia.app.content;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import iptv.quavonia.tv.R;

public class TvHeader implements TvChanelListItemInterface {

	private String mName;

	public TvHeader(String name) {
		mName = name;
	}

	public String getName () {
		return mName;
	}

	@Override
	public View getView(LayoutInflater inflater, View view) {
		// The name is written on every bind so a recycled header view shows the current one.
		TextView txName = (TextView) view.findViewById(R.id.tvHeaderName);
		txName.setText(mName);

		return view;
	}

	@Override
	public View inflate(LayoutInflater inflater, ViewGroup parent) {
		return (View) inflater.inflate(R.layout.tv_header_item, parent, false);
	}
}
