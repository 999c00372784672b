/*
 * Stores and resolves the user's remote key remapping. A single instance, built on the application
 * context, keeps two tables keyed by the same codes: display names, and the base codes each action
 * stands for. getConfig reads a versioned JSON list from the "keys" preferences or falls back to
 * the defaults, adding missing default entries when the stored version differs. getKey uses that
 * list to translate a pressed code into a base code, saveConfig writes the list back, and isSetted
 * reports whether anything has been saved.
 */
package tv.quavonia.app.keymapper;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.google.gson.Gson;

import iptv.quavonia.tv.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class KeyManager {

    private Context mContext;
    /**
     * Created lazily by getInstance and then kept in this static field.
     */
    private static KeyManager ourInstance;

    private TreeMap<Integer, String> names;
    private TreeMap<Integer, Integer> defaultKeys;
    /**
     * Saved with the items; a stored config with a different version is topped up by
     * updateNewKeys.
     */
    private final int VERSION = 2;

    private KeyManager(Context context) {
        this.mContext = context;
        names = createNames();
        defaultKeys = createDefault();
    }

    /**
     * Each default maps a code to itself, so before any remapping every key resolves to its own
     * action. Its keys must match createNames, because getDefaultConfigList looks up base codes by
     * the name table's keys.
     */
    private static TreeMap<Integer, Integer> createDefault() {
        TreeMap<Integer, Integer> keys = new TreeMap<>();
        keys.put(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        keys.put(KeyEvent.KEYCODE_MEDIA_REWIND, KeyEvent.KEYCODE_MEDIA_REWIND);
        keys.put(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        keys.put(KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PLAY);
        keys.put(KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_PAUSE);
        keys.put(KeyEvent.KEYCODE_PAGE_DOWN, KeyEvent.KEYCODE_PAGE_DOWN);
        keys.put(KeyEvent.KEYCODE_PAGE_UP, KeyEvent.KEYCODE_PAGE_UP);
        keys.put(KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        keys.put(KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_MENU);
        keys.put(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_NEXT);
        keys.put(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_CENTER);
        keys.put(QuavoniaKeyEvent.KEYCODE_FAVOURITE, QuavoniaKeyEvent.KEYCODE_FAVOURITE);
        return keys;
    }

    public static KeyManager getInstance(Context context) {

        if ( ourInstance == null ) {
            // Uses the application context rather than an activity; only the first caller's
            // context is ever kept.
            ourInstance = new KeyManager(context.getApplicationContext());
        }

        return ourInstance;
    }

    /**
     * Runs from the constructor after mContext is set, since the names are read from string
     * resources.
     */
    private TreeMap<Integer, String> createNames(){
        TreeMap<Integer, String> keys = new TreeMap<>();
        keys.put(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, mContext.getString(R.string.key_plus_1m));
        keys.put(KeyEvent.KEYCODE_MEDIA_REWIND, mContext.getString(R.string.key_minus_1m));
        keys.put(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, mContext.getString(R.string.key_play_pause));
        keys.put(KeyEvent.KEYCODE_MEDIA_PLAY, mContext.getString(R.string.key_play));
        keys.put(KeyEvent.KEYCODE_MEDIA_PAUSE, mContext.getString(R.string.key_pause));
        keys.put(KeyEvent.KEYCODE_PAGE_DOWN, mContext.getString(R.string.key_minus_10m));
        keys.put(KeyEvent.KEYCODE_PAGE_UP, mContext.getString(R.string.key_plus_10m));
        keys.put(KeyEvent.KEYCODE_MEDIA_PREVIOUS, mContext.getString(R.string.key_plus_10m_2));
        keys.put(KeyEvent.KEYCODE_MENU, mContext.getString(R.string.key_play_pause_2));
        keys.put(KeyEvent.KEYCODE_MEDIA_NEXT, mContext.getString(R.string.key_minus_10m_2));
        keys.put(KeyEvent.KEYCODE_DPAD_CENTER, mContext.getString(R.string.key_ok));
        keys.put(QuavoniaKeyEvent.KEYCODE_FAVOURITE, mContext.getString(R.string.key_favourite));
        return keys;
    }

    /**
     * Parses the preferences again on every call and returns the base code of the first item whose
     * code matches. For example, if the play/pause item now has code 66, getKey(66) returns
     * KEYCODE_MEDIA_PLAY_PAUSE; an unmapped code comes back unchanged.
     */
    public Integer getKey(Integer keyCode){
        for (KeyItem keyItem : getConfig()) {
            if ( keyItem.getCode().equals(keyCode) ) {
                return keyItem.getBaseCode();
            }
        }
        return keyCode;
    }

    public List<KeyItem> getDefaultConfigList() {
        List<KeyItem> items = new ArrayList<>();
        // TreeMap iterates in ascending key-code order, which sets the order of the rows the user
        // sees.
        for (Map.Entry<Integer, String> entry : names.entrySet()) {
            KeyItem keyItem = new KeyItem();
            keyItem.setName(entry.getValue());
            keyItem.setCode(entry.getKey());
            keyItem.setBaseCode(defaultKeys.get(entry.getKey()));
            items.add(keyItem);
        }
        return items;
    }

    public void saveConfig(List<KeyItem> items){
        KeyItemSettings settings = new KeyItemSettings();
        settings.setVersion(VERSION);
        settings.setItems(items);
        Gson gson = new Gson();
        String jsonText = gson.toJson(settings);

        SharedPreferences prefs = mContext.getSharedPreferences("keys", Context.MODE_PRIVATE);
        prefs.edit().putString("config", jsonText).apply();

    }

    public List<KeyItem> getConfig() {
        SharedPreferences prefs = mContext.getSharedPreferences("keys", Context.MODE_PRIVATE);
        String jsonStr = prefs.getString("config", "");
        // When nothing has been saved, the defaults are returned but not written.
        if ( TextUtils.isEmpty(jsonStr) ) {
            return getDefaultConfigList();
        } else {
            Gson gson = new Gson();
            KeyItemSettings settings = gson.fromJson(jsonStr, KeyItemSettings.class);
            // A mismatch rewrites the stored JSON with VERSION, so the upgrade happens only once.
            if ( settings.getVersion() != VERSION) {
                updateNewKeys(settings);
            }
            return settings.getItems();
        }
    }

    private void updateNewKeys(KeyItemSettings settings) {

        List<KeyItem> items = settings.getItems();
        settings.setVersion(VERSION);
        boolean isFound;
        for (Map.Entry<Integer, String> entry : names.entrySet()) {
            isFound = false;
            for (int i = 0; i < items.size(); i++) {
                // Matching is by base code, so an action the user moved to another key still
                // counts as present; only base codes missing from the list are appended, with
                // their default code and name.
                if (items.get(i).getBaseCode().equals(defaultKeys.get(entry.getKey()))){
                    isFound = true;
                    break;
                }
            }
            if (!isFound){
                KeyItem keyItem = new KeyItem();
                keyItem.setName(entry.getValue());
                keyItem.setCode(entry.getKey());
                keyItem.setBaseCode(defaultKeys.get(entry.getKey()));

                items.add(keyItem);
            }
        }

        // This is the same list, now extended, and it is saved with the VERSION set above.
        saveConfig(settings.getItems());
    }

    /**
     * True once any config has been written, including by a version upgrade inside getConfig.
     */
    public boolean isSetted() {
        SharedPreferences prefs = mContext.getSharedPreferences("keys", Context.MODE_PRIVATE);
        String jsonStr = prefs.getString("config", "");

        return !TextUtils.isEmpty(jsonStr);
    }

}
