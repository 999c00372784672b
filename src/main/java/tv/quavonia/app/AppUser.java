package tv.quavonia.app;

import org.json.JSONObject;

/**
 * Services and settings are stored by reference, so later changes by the caller show through.
 */
public class AppUser {
    private JSONObject services;
    private JSONObject settings;

    public AppUser(JSONObject user_sub, JSONObject user_settings) {
        this.services = user_sub;
        this.settings = user_settings;
    }

    public JSONObject getServices() {
        return services;
    }

    public void setServices(JSONObject user_sub) {
        this.services = user_sub;
    }

    public JSONObject getSettings() {
        return settings;
    }

    public void setSettings(JSONObject user_settings) {
        this.settings = user_settings;
    }
}
