/*
 * Mutable holder pairing the user's services and settings JSON objects. The getters return the
 * stored objects themselves, so edits made through them change the user's state.
 */
package tv.quavonia.app;

import org.json.JSONObject;

public class AppUser {
    private JSONObject services;
    private JSONObject settings;

    public AppUser(JSONObject services, JSONObject settings) {
        this.services = services;
        this.settings = settings;
    }

    public JSONObject getServices() {
        return services;
    }

    public void setServices(JSONObject services) {
        this.services = services;
    }

    public JSONObject getSettings() {
        return settings;
    }

    public void setSettings(JSONObject settings) {
        this.settings = settings;
    }
}
