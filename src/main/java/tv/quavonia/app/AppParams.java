/*
 * Holds the server endpoints and the install-type keys. Every endpoint URL is a mutable static
 * built from SERVER_URL. The URLs are computed once at class load from MAIN_SERVER and rebuilt
 * together by changeServer, so a URL string copied before a server switch keeps the old host.
 */
package tv.quavonia.app;

public class AppParams {

    /**
     * Each install type carries three string keys for callers; FlavorsParams publishes serverKey
     * as DEVICE.
     */
    public enum InstallType{
        MARKET("androidmarket", "version_androidmarket", "linkmaket"),
        ANDROID_BOX("androidboxinstall", "version_box", "linkbox"),
        QUAVONIA_BOX("quavonia_box", "version_quavonia_box", "link_quavonia_box"),
        QUAVONIA_BOX2("quavonia_box2", "version_quavonia_box2", "link_quavonia_box2"),
        SITE("androidinstall", "version_androidinstall", "linkinstall");

        private final String serverKey;
        private final String versionKey;
        private final String linkKey;

        InstallType(String serverKey, String versionKey, String linkKey) {
            this.serverKey = serverKey;
            this.versionKey = versionKey;
            this.linkKey = linkKey;
        }

        public String getServerKey() {
            return serverKey;
        }

        public String getVersionKey() {
            return versionKey;
        }

        public String getLinkKey() {
            return linkKey;
        }
    }

    public static String ALTERNATIVE_SERVER = "https://iptv-mirror.example";
    public static String MAIN_SERVER = "https://iptv.example";
    public static String SUBSCRIPTION_URL = "http://www.iptv-provider.example/";

    public static String DEVICE_ID = "deviceid";

    /**
     * Static initializers run in declaration order, so SERVER_URL must stay after MAIN_SERVER and
     * before every URL built from it. Because the URLs read it by its qualified name, moving it
     * below them would still compile, but they would start with "null".
     */
    public static String SERVER_URL = AppParams.MAIN_SERVER;

    public static String CHANNEL_LIST_URL = AppParams.SERVER_URL + "/api/json/channel_list";
    public static String LAST_CHANNEL_URL = AppParams.SERVER_URL + "/api/json/channel_last";
    public static String EPG_LIST_URL = AppParams.SERVER_URL + "/api/json/epg";
    public static String CHANNEL_GET_URL = AppParams.SERVER_URL + "/api/json/get_url";

    public static String VOD_LIST_URL = AppParams.SERVER_URL + "/api/json/vod_list";

    /**
     * FILTERS_TYPE and VOD_TYPES resolve to the same path, as do FILTERS_GENRE and
     * VOD_GENRES_LIST_URL.
     */
    public static String FILTERS_TYPE = AppParams.SERVER_URL + "/api/json/vod_types";
    public static String FILTERS_GENRE = AppParams.SERVER_URL + "/api/json/vod_genres";
    public static String FILTERS_YEARS = AppParams.SERVER_URL + "/api/json/vod_years";
    public static String FILTERS_IMBD = AppParams.SERVER_URL + "/api/json/vod_imdb";
    public static String FILTERS_KINOPOISK = AppParams.SERVER_URL + "/api/json/vod_kinopoisk";

    public static String VOD_FAV_ADD = AppParams.SERVER_URL + "/api/json/vod_favadd";
    public static String VOD_FAV_DEL = AppParams.SERVER_URL + "/api/json/vod_favsub";
    public static String VOD_FAV_LIST = AppParams.SERVER_URL + "/api/json/vod_favlist";

    public static String LOGIN_URL = AppParams.SERVER_URL + "/api/json/login";
    public static String LOGOUT_URL = AppParams.SERVER_URL + "/api/json/logout";

    public static String VOD_GENRES_LIST_URL = AppParams.SERVER_URL + "/api/json/vod_genres";
    public static String VOD_INFO_URL = AppParams.SERVER_URL + "/api/json/vod_info";
    public static String VOD_ITEM_URL = AppParams.SERVER_URL + "/api/json/vod_geturl";
    public static String VOD_TYPES = AppParams.SERVER_URL + "/api/json/vod_types";

    public static String SETTINGS_GET_URL = AppParams.SERVER_URL + "/api/json/settings";
    public static String SETTINGS_SET_URL = AppParams.SERVER_URL + "/api/json/settings_set";

    public static void changeServer(String newValue) {
        SERVER_URL = newValue;

        // This list must mirror the field declarations above; an endpoint added there but not here
        // keeps pointing at the old server.
        CHANNEL_LIST_URL = AppParams.SERVER_URL + "/api/json/channel_list";
        LAST_CHANNEL_URL = AppParams.SERVER_URL + "/api/json/channel_last";
        EPG_LIST_URL = AppParams.SERVER_URL + "/api/json/epg";
        CHANNEL_GET_URL = AppParams.SERVER_URL + "/api/json/get_url";

        VOD_LIST_URL = AppParams.SERVER_URL + "/api/json/vod_list";

        FILTERS_TYPE = AppParams.SERVER_URL + "/api/json/vod_types";
        FILTERS_GENRE = AppParams.SERVER_URL + "/api/json/vod_genres";
        FILTERS_YEARS = AppParams.SERVER_URL + "/api/json/vod_years";
        FILTERS_IMBD = AppParams.SERVER_URL + "/api/json/vod_imdb";
        FILTERS_KINOPOISK = AppParams.SERVER_URL + "/api/json/vod_kinopoisk";

        VOD_FAV_ADD = AppParams.SERVER_URL + "/api/json/vod_favadd";
        VOD_FAV_DEL = AppParams.SERVER_URL + "/api/json/vod_favsub";
        VOD_FAV_LIST = AppParams.SERVER_URL + "/api/json/vod_favlist";

        LOGIN_URL = AppParams.SERVER_URL + "/api/json/login";
        LOGOUT_URL = AppParams.SERVER_URL + "/api/json/logout";

        VOD_GENRES_LIST_URL = AppParams.SERVER_URL + "/api/json/vod_genres";
        VOD_INFO_URL = AppParams.SERVER_URL + "/api/json/vod_info";
        VOD_ITEM_URL = AppParams.SERVER_URL + "/api/json/vod_geturl";
        VOD_TYPES = AppParams.SERVER_URL + "/api/json/vod_types";

        SETTINGS_GET_URL = AppParams.SERVER_URL + "/api/json/settings";
        SETTINGS_SET_URL = AppParams.SERVER_URL + "/api/json/settings_set";
    }
}
