/*
 * Keeps favourite ids as a JSON string list in the private "favourites" preferences. Each call
 * reads and parses the whole stored list again; add and remove change the parsed copy and write it
 * back as JSON, so the stored string is the only shared state.
 */
package tv.quavonia.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import tv.quavonia.app.AppMain;

public class FavouriteManger {
    private final SharedPreferences prefs;

    /**
     * Built when the class initialises, and the constructor reads AppMain.context, so that context
     * must be set before getInstance is first called.
     */
    private static final FavouriteManger ourInstance = new FavouriteManger();

    public static FavouriteManger getInstance() {
        return ourInstance;
    }

    private FavouriteManger() {
        prefs = AppMain.context.getSharedPreferences("favourites", Context.MODE_PRIVATE);
    }

    public boolean isInFavourites(String id) {
        List<String> favourites = getFavouritesList();
        return favourites.contains(id);
    }

    public void addToFavourite(String id) {
        List<String> favourites = getFavouritesList();
        // Duplicates are skipped, and the list is rewritten only when it actually changes.
        if (!favourites.contains(id)) {
            favourites.add(id);
            putList(favourites);
        }
    }

    public void removeFromFavourite(String id) {
        List<String> favourites = getFavouritesList();
        if (favourites.contains(id)) {
            favourites.remove(id);
            putList(favourites);
        }
    }

    /**
     * Returns a new list parsed from storage, or an empty list when nothing is stored; editing it
     * does not change storage.
     */
    public List<String> getFavouritesList() {
        String jsonFavourite = prefs.getString("json_list", null);
        Gson gson = new Gson();
        return jsonFavourite != null ? gson.fromJson(jsonFavourite,
                new TypeToken<List<String>>() {
                }.getType()) : new ArrayList<>();
    }

    private void putList(List<String> favoriteList) {
        Gson gson = new Gson();
        String jsonFavouriteList = gson.toJson(favoriteList);

        // apply writes to disk in the background, but the in-memory preferences update at once, so
        // the next read sees the change.
        prefs.edit().putString("json_list", jsonFavouriteList).apply();
    }
}
