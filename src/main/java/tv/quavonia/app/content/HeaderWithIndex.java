/*
 * Serializable list entry pairing a display name with an Integer index, defaulting to an empty
 * name and index 0.
 */
package tv.quavonia.app.content;

import java.io.Serializable;

public class HeaderWithIndex implements Serializable {

    public String name;
    public Integer index;

    public HeaderWithIndex() {

        name = "";
        index = 0;
    }

}
