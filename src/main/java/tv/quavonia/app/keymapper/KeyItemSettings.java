/*
 * Holds the key-mapping list together with a version number; KeyManager converts it to and from
 * JSON with Gson.
 */
package tv.quavonia.app.keymapper;

import java.util.List;

public class KeyItemSettings {

    private List<KeyItem> mItems;
    private int version;

    public List<KeyItem> getItems() {
        return mItems;
    }

    public void setItems(List<KeyItem> items) {
        this.mItems = items;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
