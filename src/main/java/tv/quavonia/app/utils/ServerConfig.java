/*
 * Persists whether the alternative server is in use and which address it has, in the private
 * "server_config" preferences. Each setter saves its value and then pushes the effective server to
 * AppParams.changeServer when it takes effect.
 */
package tv.quavonia.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import tv.quavonia.app.AppParams;

public class ServerConfig {
    private SharedPreferences preferences;
    private Context context;

    public ServerConfig(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("server_config", Context.MODE_PRIVATE);
    }

    public boolean isUseAlternativeServer() {
        return preferences.getBoolean("use_alternative", false);
    }

    /**
     * Saves the flag, then switches AppParams to the stored alternative address or back to
     * MAIN_SERVER; getAlternativeServer sees stored values at once because apply updates the
     * in-memory preferences first.
     */
    public void setUseAlternativeServer(boolean isUseAlternativeServer) {
        preferences.edit().putBoolean("use_alternative", isUseAlternativeServer).apply();
        if (isUseAlternativeServer) {
            AppParams.changeServer(getAlternativeServer());
        } else {
            AppParams.changeServer(AppParams.MAIN_SERVER);
        }
    }

    public String getAlternativeServer() {
        // Falls back to AppParams.ALTERNATIVE_SERVER until an address has been saved.
        return preferences.getString("server", AppParams.ALTERNATIVE_SERVER);
    }

    public void setAlternativeServer(String server) {
        preferences.edit().putString("server", server).apply();
        // A new address takes effect immediately only while the alternative flag is on; otherwise
        // it waits for setUseAlternativeServer(true).
        if (isUseAlternativeServer()) {
            AppParams.changeServer(server);
        }
    }

}
