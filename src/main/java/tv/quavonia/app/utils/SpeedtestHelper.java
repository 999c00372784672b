/*
 * Builds a fixed list of six speed-test download targets, each pairing a full file URL with a
 * localized display name and a region label. getList passes each host constant to createItem.
 * createItem looks up the name through the stored Context and has getUrl append the port and image
 * file name. The results are wrapped in ServerData holders.
 */
package tv.quavonia.app.utils;

import android.content.Context;

import iptv.quavonia.tv.R;

import java.util.ArrayList;
import java.util.List;

public class SpeedtestHelper {

    private final String FILE_NAME = "random2000x2000.jpg";

    private final String PORT = "7575";

    private final String SERVER_EU2 = "http://eu2.speedtest.example";
    private final String SERVER_EU3 = "http://eu3.speedtest.example";
    private final String SERVER_USA1 = "http://usa1.speedtest.example";
    private final String SERVER_USA2 = "http://usa2.speedtest.example";
    private final String SERVER_IL = "http://il.speedtest.example";
    private final String SERVER_ASIA = "http://asia.speedtest.example";
    private Context mContext;

    public SpeedtestHelper(Context context) {
        mContext = context;
    }

    /**
     * A new list is built on each call, always in the same order: two Europe hosts, two USA hosts,
     * Israel, then Asia.
     */
    public List<ServerData> getList() {
        List<ServerData> list = new ArrayList<>();
        list.add(createItem(SERVER_EU2, R.string.server_eu2, "Europe Central"));
        list.add(createItem(SERVER_EU3, R.string.server_eu3, "Europe North"));
        list.add(createItem(SERVER_USA1, R.string.server_usa1, "USA North"));
        list.add(createItem(SERVER_USA2, R.string.server_usa2, "USA South"));
        list.add(createItem(SERVER_IL, R.string.server_il, "Israel"));
        list.add(createItem(SERVER_ASIA, R.string.server_asia, "Asia South"));
        return list;
    }


    private ServerData createItem(String url, int nameResId, String ip) {
        // The third ServerData field, named ip, receives the region label here, such as "Europe
        // Central", not an address.
        return new ServerData(getUrl(url), mContext.getString(nameResId), ip);
    }

    private String getUrl(String url) {
        return String.format("%s:%s/%s", url, PORT, FILE_NAME);
    }

    /**
     * Non-static inner class, so instances can only be created through a SpeedtestHelper.
     */
    public class ServerData {
        private String url;
        private String name;
        private String ip;

        ServerData(String url, String name, String ip) {
            this.url = url;
            this.name = name;
            this.ip = ip;
        }

        public String getUrl() {
            return url;
        }

        public String getName() {
            return name;
        }

        public String getIp() {
            return ip;
        }
    }
}
