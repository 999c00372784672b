/*
 * Holds a list of IdNameItem entries, read through getTypes.
 */
package tv.quavonia.app.overlay.data;

import java.util.List;

public class Types {
    private List<IdNameItem> types;

    public List<IdNameItem> getTypes() {
        return types;
    }
}
