/*
 * Holds one channel row's data and binds it to a list item layout: its index, name, current
 * programme title, start and end clock times, a logo loaded from the server, a favourite marker
 * and, in two-pane mode, a play icon that reports back through the adapter listener. Plain setters
 * fill the fields first. getView then reads them every time a row is bound, so a reused view is
 * reset rather than left with another channel's text.
 */
package tv.quavonia.app.overlay;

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
import tv.quavonia.app.content.TvChanelListItemInterface;
import tv.quavonia.app.utils.FavouriteManger;

public class OverlayChannelItem implements TvChanelListItemInterface {
    protected String id = "";
    protected String name = "";
    protected String icon = "";
    protected String epgProgName = "";
    /**
     * Start and end are Unix times in seconds, kept as strings. "0" means unknown and shows no
     * time. Both must parse as a long in getView.
     */
    protected String epgProgStart = "0";
    protected String epgProgEnd = "0";
    protected int isVideo = 0;
    protected int isProtected = 0;
    protected int haveArchive = 0;
    protected int index = 0;

    /**
     * Set from the row view each time getView runs in two-pane mode, so it points at the icon of
     * the last view bound.
     */
    protected ImageView mIvPlay;
    /** Listener de eventos del adaptador que gestiona el elemento. */
    protected OverlayTvChanelAdapter.OverlayTvChanelAdapterListener mListener;

    public String getId() {return id;}
    public void setId(String id) {this.id = id;}

    public String getName() {return name;}
    public void setName(String name) {this.name = name;}

    public String getIcon() {return icon;}
    public void setIcon(String icon) {this.icon = icon;}

    public String getEpgProgName() {return epgProgName;}
    public void setEpgProgName(String epgProgName) {this.epgProgName = epgProgName;}

    public String getEpgProgStart() {return epgProgStart;}
    public void setEpgProgStart(String epgProgStart) {this.epgProgStart = epgProgStart;}

    public String getEpgProgEnd() {return epgProgEnd;}
    public void setEpgProgEnd(String epgProgEnd) {this.epgProgEnd = epgProgEnd;}

    public int getIsVideo() {return isVideo;}
    public void setIsVideo(int isVideo) {this.isVideo = isVideo;}

    public int getIsProtected() {return isProtected;}
    public void setIsProtected(int isProtected) {this.isProtected = isProtected;}

    public int getHaveArchive() {return haveArchive;}
    public void setHaveArchive(int haveArchive) {this.haveArchive = haveArchive;}

    public ImageView getIvPlay() {
        return mIvPlay;
    }

    public void setIvPlay(ImageView ivPlay) {
        mIvPlay = ivPlay;
    }

    public OverlayTvChanelAdapter.OverlayTvChanelAdapterListener getListener() {
        return mListener;
    }

    public void setListener(OverlayTvChanelAdapter.OverlayTvChanelAdapterListener mListener) {
        this.mListener = mListener;
    }

    @Override
    public View inflate(LayoutInflater layoutInflater, ViewGroup parent) {
        return layoutInflater.inflate(R.layout.list_item_overlay_channel, parent, false);
    }

    @Override
    public View getView(LayoutInflater layoutInflater, View view) {

        TextView textViewTitleMain = view.findViewById(R.id.ListItemTitle);
        TextView textViewTitleSub = view.findViewById(R.id.ListItemTime);
        TextView textViewText = view.findViewById(R.id.ListItemDescription);
        TextView textViewIndex = view.findViewById(R.id.tvChannelIndex);

        textViewIndex.setText(String.valueOf(getIndex()));
        textViewTitleMain.setText(getName());
        // These are cleared first because the view may be recycled from another channel. They stay
        // empty when no programme or times are known.
        textViewText.setText("");
        textViewTitleSub.setText("");

        String epgProgName = getEpgProgName();
        if (epgProgName != null && !epgProgName.isEmpty()) {
            textViewText.setText(epgProgName);
        }

        // Converts seconds to milliseconds for Date, e.g. "3600" becomes 3600000 ms. A non-numeric
        // string makes Long.valueOf throw NumberFormatException.
        Long dateTimeStart = Long.valueOf(getEpgProgStart()) * 1000;
        Long dateTimeEnd = Long.valueOf(getEpgProgEnd()) * 1000;

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

        ArrayList<String> strDateList = new ArrayList<>();
        // Each bound is shown only when positive, formatted as HH:mm in the device's default time
        // zone. With both set the line reads like "20:00 - 21:30"; with only one set, just that
        // time appears.
        if (dateTimeStart > 0)
            strDateList.add(sdf.format(new Date(dateTimeStart)));
        if (dateTimeEnd > 0)
            strDateList.add(sdf.format(new Date(dateTimeEnd)));
        if (strDateList.size() > 0)
            textViewTitleSub.setText(TextUtils.join(" - ", strDateList));


        // The icon is a path appended to SERVER_URL. When it is empty, the logo a reused view may
        // still show is cleared.
        if (!getIcon().isEmpty()) {
            AQuery aq = new AQuery(view);
            aq.id(R.id.tv_item_logo_img).image(AppParams.SERVER_URL + getIcon());
        } else {
            new AQuery(view).id(R.id.tv_item_logo_img).clear();
        }

        // The listener field is read when the icon is clicked, not when it is bound, so it must be
        // set before the user can tap.
        if (AppMain.twoPane) {
            mIvPlay = view.findViewById(R.id.tv_item_next_icon);
            mIvPlay.setImageResource(R.drawable.abc_ic_go);
            mIvPlay.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mListener.onPlay(OverlayChannelItem.this);
                        }
                    });

        }

        // Show new fav icon
        ImageView ivFav = view.findViewById(R.id.ivFav);
        // Visibility is set on both branches so a recycled view never keeps the favourite mark of
        // a previous channel.
        if (FavouriteManger.getInstance().isInFavourites(getId())){
            ivFav.setVisibility(View.VISIBLE);
        }
        else{
            ivFav.setVisibility(View.GONE);
        }

        return view;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
