/*
 * Lets overlay screens ask the host to play a channel, or a list of EPG items between two dates.
 */
package tv.quavonia.app.overlay;

import java.util.List;

import tv.quavonia.app.content.EpgItem;

public interface OnPlayListener {
    void onPlayChannel(String channelId, String startDate, boolean isFav);

    void onPlayEpg(String channelId, String startDate, String endDate, List<EpgItem> epgItems);
}
