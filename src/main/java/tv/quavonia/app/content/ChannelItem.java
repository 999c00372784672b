/*
 * One channel row: its id, name, icon path, current programme name and start and end times, and
 * three int flags. getView fills a recycled or fresh row from these values, reloads or clears the
 * logo, and in two-pane mode sets a play icon whose click calls the listener that TvChanelAdapter
 * set. inflate supplies the row layout.
 */
package tv.quavonia.app.content;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;

import iptv.quavonia.tv.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import tv.quavonia.app.AppMain;
import tv.quavonia.app.AppParams;
import tv.quavonia.app.adapters.TvChanelAdapter;

public class ChannelItem implements TvChanelListItemInterface{

    private String id;
    private String name;
    private String icon;
    private String epgProgName;
    private String epgProgStart;
    private String epgProgEnd;

    // variable int
    private int isVideo;
    private int isProtected;
    private int haveArchive;

    /**
     * Holds the play icon of the last row this item was bound to.
     */
    private ImageView mIvPlay;
    private TvChanelAdapter.TvChanelAdapterListener mListener;

    /**
     * The programme times default to "0" so getView can parse them as numbers and skip printing
     * them.
     */
    public ChannelItem(){
        this.id = "";
        this.name = "";
        this.icon = "";
        this.epgProgName = "";
        this.epgProgStart = "0";
        this.epgProgEnd = "0";
        this.isVideo = 0;
        this.isProtected = 0;
        this.haveArchive = 0;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getEpgProgName() {
        return epgProgName;
    }

    public void setEpgProgName(String epgProgName) {
        this.epgProgName = epgProgName;
    }

    public String getEpgProgStart() {
        return epgProgStart;
    }

    public void setEpgProgStart(String epgProgStart) {
        this.epgProgStart = epgProgStart;
    }

    public String getEpgProgEnd() {
        return epgProgEnd;
    }

    public void setEpgProgEnd(String epgProgEnd) {
        this.epgProgEnd = epgProgEnd;
    }

    public int getIsVideo() {
        return isVideo;
    }

    public void setIsVideo(int isVideo) {
        this.isVideo = isVideo;
    }

    public int getIsProtected() {
        return isProtected;
    }

    public void setIsProtected(int isProtected) {
        this.isProtected = isProtected;
    }

    public int getHaveArchive() {
        return haveArchive;
    }

    public void setHaveArchive(int haveArchive) {
        this.haveArchive = haveArchive;
    }

    @Override
    public View getView(LayoutInflater inflater, View view) {
        TextView tv_name = (TextView) view.findViewById(R.id.ListItemTitle);
        TextView tv_time = (TextView) view.findViewById(R.id.ListItemTime);
        TextView tv_epgName = (TextView) view.findViewById(R.id.ListItemDescription);

        tv_name.setText(getName());
        // The three text views are cleared first because a recycled row may still show another
        // channel's text.
        tv_epgName.setText("");
        tv_time.setText("");

        String epgName = getEpgProgName();

        if(epgName != null && !epgName.isEmpty()) {
            tv_epgName.setText(epgName);
        }

        ArrayList<String> times = new ArrayList<String>();
        // Times are whole seconds stored as strings and are turned into milliseconds; a value that
        // is not a number makes Long.valueOf throw, and "0" yields 0, which is skipped below.
        Long dateStart = Long.valueOf(getEpgProgStart()) * 1000L;
        Long dateEnd = Long.valueOf(getEpgProgEnd()) * 1000L;

        // Formats in the device's default time zone; a new formatter is made on every bind.
        SimpleDateFormat mSdf = new SimpleDateFormat("HH:mm");

        if(dateStart > 0){
            times.add(mSdf.format(new Date(dateStart)));
        }

        if(dateEnd > 0){
            times.add(mSdf.format(new Date(dateEnd)));
        }

        // Both times give a range such as "18:00 - 19:30"; with only one set it is shown alone,
        // and with neither the field stays empty.
        if(times.size() > 0) {
            String time_text = TextUtils.join(" - ", times);
            tv_time.setText(time_text);
        }

        // The icon is a path appended to AppParams.SERVER_URL. An empty icon loads no logo and
        // clears the one a recycled row may still show.
        if(!getIcon().isEmpty()) {
            AQuery aq = new AQuery(view);
            aq.id(R.id.tv_item_logo_img).image(AppParams.SERVER_URL + getIcon());
        } else {
            new AQuery(view).id(R.id.tv_item_logo_img).clear();
        }

        // Only in two-pane mode is the play icon set up; otherwise the row view is left as it came
        // from inflate or recycling.
        if (AppMain.twoPane) {
            mIvPlay = (ImageView)view.findViewById(R.id.tv_item_next_icon);
            mIvPlay.setImageResource(R.drawable.abc_ic_go);

            mIvPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener is read at click time, so it is the one TvChanelAdapter set
                    // last, and a tap before any set finds it null.
                    mListener.onPlay(ChannelItem.this);
                }
            });
        }

        return view;
    }

    @Override
    public View inflate(LayoutInflater inflater, ViewGroup parent) {
        // The layout is inflated under the parent without being attached to it; the adapter
        // attaches it.
        View view = (View) inflater.inflate(R.layout.tv_list_item, parent, false);
        return view;
    }

    public TvChanelAdapter.TvChanelAdapterListener getListener() {
        return mListener;
    }

    public void setListener(TvChanelAdapter.TvChanelAdapterListener listener) {
        mListener = listener;
    }
}
