package tv.quavonia.app.utils;

/**
 * intend from main menu of channel/film
 */
public class MainMenuHelper {
    /**
     * Keys carry the class name as prefix to stay apart from other extras; Type tells whether the
     * id is a channel or a film.
     */
    public static final String EXTRA_TYPE = "MainMenuHelper:type";
    public static final String EXTRA_FILM_OR_CHANNEL_ID = "MainMenuHelper:filmChannelId";

    public enum Type {
        CHANNEL, FILM
    }
}
