package tv.quavonia.app.content;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One film type of the vod_types list, or the "all" entry the film screens add themselves.
 */
public class VODType {

    private String id;
    private String name;

    public VODType(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads an {"id","name"} object; either key missing throws.
     */
    public VODType(JSONObject json) throws JSONException {
        this(json.getString("id"), json.getString("name"));
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
