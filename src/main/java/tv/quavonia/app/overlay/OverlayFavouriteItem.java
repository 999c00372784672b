/*
 * Copies every data field and the listener from an existing channel item to make a separate
 * favourite row. The play icon stays unset until getView binds it.
 */
package tv.quavonia.app.overlay;

public class OverlayFavouriteItem extends OverlayChannelItem {

    public OverlayFavouriteItem(OverlayChannelItem base){
        id = base.id;
        name = base.name;
        icon = base.icon;
        epgProgName = base.epgProgName;
        epgProgStart = base.epgProgStart;
        epgProgEnd = base.epgProgEnd;

        isVideo = base.isVideo;
        isProtected = base.isProtected;
        haveArchive = base.haveArchive;
        mListener = base.mListener;
        index = base.index;

    }

}
