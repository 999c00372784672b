package tv.quavonia.app.overlay.data;

import java.io.Serializable;

/**
 * One {"id","name"} entry of a filter list. Serializable because selections travel in Bundles and
 * Intents; selected is the dialog's check state and is false for an entry fresh from the server.
 */
public class IdNameItem implements Serializable {
    private String id;
    private String name;
    private boolean selected;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * The name, so a list of items joins into readable text.
     */
    @Override
    public String toString() {
        return name;
    }
}
