/*
 * Supplies a per-install device id stored in the private "device_info" preferences. The first
 * getDeviceId call that finds no stored value makes a random UUID string and saves it; later
 * calls, including after restarts, read the saved value back.
 */
package tv.quavonia.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class DeviceIdItility {

    private SharedPreferences mPreferences;
    private static final String PREF_KEY_DEVICE_ID = "device_id";
    private static DeviceIdItility sDeviceIdItility = null;

    public DeviceIdItility(Context context) {
        mPreferences = context.getSharedPreferences("device_info", Context.MODE_PRIVATE);
    }

    /**
     * device id
     * @return
     */
    public String getDeviceId() {
        String deviceId = mPreferences.getString(PREF_KEY_DEVICE_ID, null);
        if (deviceId == null) {
            return generateAndSaveNewDeviceId();
        }
        return deviceId;
    }

    private String generateAndSaveNewDeviceId() {
        String deviceId = UUID.randomUUID().toString();
        // commit writes synchronously, so the id is stored before it is returned.
        mPreferences.edit().putString(PREF_KEY_DEVICE_ID, deviceId).commit();
        return deviceId;
    }

    /**
     * Lazily creates one shared instance from the first context passed; later contexts are
     * ignored. The constructor is public as well, but every instance reads the same preferences
     * file.
     */
    public static DeviceIdItility getInstance(Context context) {
        if (sDeviceIdItility == null) {
            sDeviceIdItility = new DeviceIdItility(context);
        }
        return sDeviceIdItility;
    }
}
