package tv.quavonia.app.overlay.data;

import java.util.List;

/**
 * A vod_list or vod_favlist answer; getRows returns null when the answer has no "rows".
 */
public class ResponseVod {
    private List<VodItem> rows;

    public List<VodItem> getRows() {
        return rows;
    }
}
