/*
 * A stand-in for the provider's IPTV server, which cannot be had here. It answers the app's
 * /api/json calls from its data file, server-data.json (read from the class path beside this
 * class), serves a placeholder image for every icon and poster, the update file named in the login
 * answer and, on port 7575, the speed-test file. It binds 127.0.0.1 only. Its state lives in
 * memory: when a login last succeeded (calls other than login need one, within the data file's
 * session lifetime), the last channel asked for, the favourite films, the viewed videos and the
 * settings.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

public class IptvServer {

    private static final int DEFAULT_PORT = 8080;
    private static final int SPEEDTEST_PORT = 7575;
    private static final int SPEEDTEST_SIZE = 2000000;
    private static final int SPEEDTEST_PART = 64 * 1024;
    private static final int UPDATE_SIZE = 64 * 1024;

    private final ServerData data;
    private final HttpServer server;
    /** Shared by the instances in this JVM and kept to its end: another JVM may use it too. */
    private static HttpServer speedtest;
    private final byte[] image;
    private final Set<String> updatePaths = new HashSet<>();
    private final Set<String> favourites = new LinkedHashSet<>();
    private final Set<String> viewed = new HashSet<>();
    /** Milliseconds of the last successful login, 0 before any. */
    private long loginAt;
    private String lastChannel = "0";

    private IptvServer(ServerData data, HttpServer server) throws IOException {
        this.data = data;
        this.server = server;
        this.image = placeholderPng();
        collectUpdatePaths(data.androidVersion);
        for (ServerData.Account account : data.accounts) {
            collectUpdatePaths(account.androidVersion);
        }
    }

    /** Starts on 127.0.0.1:port (0 = a free port), and the speed-test file on 7575 if this JVM lacks it and the port is free. */
    public static IptvServer start(int port) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(localhost(), port), 0);
            final IptvServer iptv = new IptvServer(load(), server);
            server.createContext("/", iptv::handle);
            server.start();
            startSpeedtest();
            return iptv;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) {
        IptvServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println(server.url());
    }

    private static InetAddress localhost() throws IOException {
        return InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
    }

    private static ServerData load() throws IOException {
        InputStream in = IptvServer.class.getResourceAsStream("server-data.json");
        if (in == null) {
            throw new FileNotFoundException("standin/server-data.json is not on the class path");
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, ServerData.class);
        }
    }

    private void collectUpdatePaths(Map<String, String> version) {
        if (version != null) {
            for (String value : version.values()) {
                if (value.startsWith("/")) {
                    updatePaths.add(value);
                }
            }
        }
    }

    /** Another program may hold the port; then it answers there, and a later start tries again. */
    private static synchronized void startSpeedtest() throws IOException {
        if (speedtest != null) {
            return;
        }
        try {
            speedtest = HttpServer.create(new InetSocketAddress(localhost(), SPEEDTEST_PORT), 0);
        } catch (BindException e) {
            return;
        }
        final byte[] file = generated(SPEEDTEST_SIZE, SPEEDTEST_PORT);
        speedtest.createContext("/random2000x2000.jpg", exchange -> {
            // Sent in parts with a pause between them, as over a network. Sent at once over
            // loopback, the client may read it all and close before it has flushed its request,
            // and then it reports an error after the result.
            exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
            exchange.sendResponseHeaders(200, file.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int at = 0; at < file.length; at += SPEEDTEST_PART) {
                    out.write(file, at, Math.min(SPEEDTEST_PART, file.length - at));
                    out.flush();
                    Thread.sleep(5);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        speedtest.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/api/json/")) {
            JsonObject answer = api(path.substring("/api/json/".length()), query(exchange.getRequestURI().getRawQuery()));
            send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/img/")) {
            send(exchange, 200, "image/png", image);
        } else if (updatePaths.contains(path)) {
            send(exchange, 200, "application/vnd.android.package-archive", generated(UPDATE_SIZE, path.hashCode()));
        } else {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private JsonObject api(String method, Map<String, List<String>> q) {
        if (method.equals("login")) {
            return login(param(q, "login"), param(q, "pass"));
        }
        if (loginAt == 0 || System.currentTimeMillis() - loginAt > data.sessionLifetime * 1000L) {
            return error("12", "Session expired, please sign in again");
        }
        switch (method) {
            case "channel_list":
                return channelList(param(q, "show"), param(q, "protect_code"));
            case "channel_last":
                JsonObject channel = new JsonObject();
                channel.addProperty("id", lastChannel);
                JsonObject answer = new JsonObject();
                answer.add("channel", channel);
                return answer;
            case "epg":
                return epg(param(q, "cid"), param(q, "day"));
            case "get_url":
                return getUrl(param(q, "cid"), param(q, "gmt"), param(q, "stream_protocol"), param(q, "protect_code"));
            case "vod_list":
                return vodList(q);
            case "vod_favlist":
                List<ServerData.Film> films = new ArrayList<>();
                for (String id : favourites) {
                    films.add(film(id));
                }
                return rows(films);
            case "vod_favadd":
            case "vod_favsub":
                return changeFavourite(param(q, "id"), method.equals("vod_favadd"));
            case "vod_types":
                return choices("types", data.types);
            case "vod_genres":
                return vodGenres(param(q, "vod_type"));
            case "vod_years":
                return choices("years", data.years);
            case "vod_kinopoisk":
                return choices("kinopoisk", data.kinopoisk);
            case "vod_imdb":
                return choices("imdb", data.imdb);
            case "vod_info":
                return vodInfo(param(q, "id"));
            case "vod_geturl":
                return vodGetUrl(param(q, "fileid"), param(q, "format"));
            case "settings":
                return settings(param(q, "var"));
            case "settings_set":
                return settingsSet(q);
            default:
                return error("2", "Unknown method " + method);
        }
    }

    private JsonObject login(String login, String pass) {
        for (ServerData.Account account : data.accounts) {
            if (account.login.equals(login) && account.pass.equals(pass)) {
                loginAt = System.currentTimeMillis();
                JsonObject answer = new JsonObject();
                answer.addProperty("sid", UUID.randomUUID().toString().replace("-", ""));
                answer.addProperty("sid_name", "sid");
                answer.add("services", account.services);
                JsonObject settings = new JsonObject();
                for (Map.Entry<String, JsonElement> entry : data.settings.entrySet()) {
                    if (!entry.getKey().equals("pcode")) {
                        settings.add(entry.getKey(), entry.getValue().getAsJsonObject().get("value"));
                    }
                }
                answer.add("settings", settings);
                Map<String, String> version = new LinkedHashMap<>(data.androidVersion);
                if (account.androidVersion != null) {
                    version.putAll(account.androidVersion);
                }
                JsonObject androidVersion = new JsonObject();
                for (Map.Entry<String, String> entry : version.entrySet()) {
                    String value = entry.getValue();
                    androidVersion.addProperty(entry.getKey(), value.startsWith("/") ? url() + value : value);
                }
                answer.add("android_version", androidVersion);
                return answer;
            }
        }
        return error("1", "Incorrect login or password");
    }

    private JsonObject channelList(String show, String protectCode) {
        boolean unlocked = "all".equals(show) && pcode().equals(protectCode);
        long now = System.currentTimeMillis() / 1000;
        JsonArray groups = new JsonArray();
        for (ServerData.Group group : data.groups) {
            JsonArray channels = new JsonArray();
            for (ServerData.Channel channel : group.channels) {
                if (channel.isProtected && !unlocked) {
                    continue;
                }
                Slot running = slots(channel, now, now + 1).get(0);
                JsonObject item = new JsonObject();
                item.addProperty("id", channel.id);
                item.addProperty("name", channel.name);
                item.addProperty("icon", "/img/channel/" + channel.id + ".png");
                item.addProperty("epg_progname", running.programme.name);
                item.addProperty("epg_start", String.valueOf(running.start));
                item.addProperty("epg_end", String.valueOf(running.end));
                item.addProperty("have_archive", channel.archive);
                channels.add(item);
            }
            if (channels.size() > 0) {
                JsonObject item = new JsonObject();
                item.addProperty("name", group.name);
                item.add("channels", channels);
                groups.add(item);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("groups", groups);
        return answer;
    }

    /** The programmes that start on the given day (ddMMyy in the JVM's time zone). */
    private JsonObject epg(String cid, String day) {
        ServerData.Channel channel = channel(cid);
        if (channel == null) {
            return error("2", "Unknown channel " + cid);
        }
        SimpleDateFormat format = new SimpleDateFormat("ddMMyy");
        format.setLenient(false);
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(format.parse(day == null ? "" : day));
        } catch (ParseException e) {
            return error("2", "Wrong day " + day);
        }
        long from = calendar.getTimeInMillis() / 1000;
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        long to = calendar.getTimeInMillis() / 1000;
        JsonArray epg = new JsonArray();
        for (Slot slot : slots(channel, from, to)) {
            if (slot.start >= from) {
                JsonObject item = new JsonObject();
                item.addProperty("ut_start", String.valueOf(slot.start));
                item.addProperty("progname", slot.programme.name);
                if (slot.programme.descr != null) {
                    item.addProperty("pdescr", slot.programme.descr);
                }
                epg.add(item);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("epg", epg);
        return answer;
    }

    private JsonObject getUrl(String cid, String gmt, String protocol, String protectCode) {
        ServerData.Channel channel = channel(cid);
        if (channel == null) {
            return error("2", "Unknown channel " + cid);
        }
        if (channel.isProtected && !pcode().equals(protectCode)) {
            return answer("url", "protected");
        }
        if (gmt != null) {
            if (channel.archive != 1) {
                return error("2", "The channel " + cid + " has no archive");
            }
            try {
                Long.parseLong(gmt);
            } catch (NumberFormatException e) {
                return error("2", "Wrong time " + gmt);
            }
        }
        lastChannel = channel.id;
        String url = url() + "/stream/" + channel.id + ("hls".equals(protocol) ? "/index.m3u8" : ".ts");
        return answer("url", gmt == null ? url : url + "?gmt=" + gmt);
    }

    private JsonObject vodList(Map<String, List<String>> q) {
        List<ServerData.Film> films = new ArrayList<>();
        for (ServerData.Film film : data.films) {
            if (matches(film, q)) {
                films.add(film);
            }
        }
        if ("best".equals(param(q, "type"))) {
            films.sort((a, b) -> a.kinopoisk != b.kinopoisk
                    ? Double.compare(b.kinopoisk, a.kinopoisk) : Double.compare(b.imdb, a.imdb));
        } else {
            films.sort((a, b) -> b.added.compareTo(a.added));
        }
        int page = 1;
        try {
            page = Math.max(1, Integer.parseInt(param(q, "page")));
        } catch (NumberFormatException e) {
            // no or a wrong page: the first
        }
        int from = Math.min((page - 1) * data.pageSize, films.size());
        return rows(films.subList(from, Math.min(from + data.pageSize, films.size())));
    }

    /** The overlay's lists (vod_type[], genre[], ...), the older screens' vod_type and genre, and query. */
    private boolean matches(ServerData.Film film, Map<String, List<String>> q) {
        List<String> types = values(q, "vod_type[]");
        if (!types.isEmpty() && !types.contains(film.type)) {
            return false;
        }
        List<String> genres = values(q, "genre[]");
        if (!genres.isEmpty() && Collections.disjoint(genres, film.genres)) {
            return false;
        }
        if (!inRange(values(q, "year[]"), data.years, film.year)
                || !inRange(values(q, "kinopoisk[]"), data.kinopoisk, film.kinopoisk)
                || !inRange(values(q, "imdb[]"), data.imdb, film.imdb)) {
            return false;
        }
        String type = param(q, "vod_type");
        if (type != null && !type.isEmpty() && !type.equals("all") && !type.equals(film.type)) {
            return false;
        }
        String genre = param(q, "genre");
        if (genre != null && !genre.isEmpty() && !genre.equals("all") && !film.genres.contains(genre)) {
            return false;
        }
        String query = param(q, "query");
        if (query != null && !query.isEmpty()) {
            String text = query.toLowerCase(Locale.ROOT);
            return film.name.toLowerCase(Locale.ROOT).contains(text)
                    || film.nameOrig.toLowerCase(Locale.ROOT).contains(text);
        }
        return true;
    }

    private static boolean inRange(List<String> ids, List<ServerData.Choice> choices, double value) {
        if (ids.isEmpty()) {
            return true;
        }
        for (ServerData.Choice choice : choices) {
            if (ids.contains(choice.id) && choice.from <= value && value <= choice.to) {
                return true;
            }
        }
        return false;
    }

    private JsonObject rows(List<ServerData.Film> films) {
        JsonArray rows = new JsonArray();
        for (ServerData.Film film : films) {
            JsonObject row = new JsonObject();
            row.addProperty("id", film.id);
            row.addProperty("name", film.name);
            row.addProperty("name_orig", film.nameOrig);
            row.addProperty("description", film.description);
            row.addProperty("poster", "/" + poster(film));
            row.addProperty("poster_url", url() + "/" + poster(film));
            rows.add(row);
        }
        JsonObject answer = new JsonObject();
        answer.add("rows", rows);
        return answer;
    }

    private static String poster(ServerData.Film film) {
        return "img/poster/" + film.id + ".png";
    }

    private JsonObject changeFavourite(String id, boolean add) {
        if (film(id) == null) {
            return error("2", "Unknown film " + id);
        }
        if (add) {
            favourites.add(id);
            return answer("message", "Added to favourites");
        }
        favourites.remove(id);
        return answer("message", "Removed from favourites");
    }

    private static JsonObject choices(String key, List<ServerData.Choice> choices) {
        JsonArray items = new JsonArray();
        for (ServerData.Choice choice : choices) {
            JsonObject item = new JsonObject();
            item.addProperty("id", choice.id);
            item.addProperty("name", choice.name);
            items.add(item);
        }
        JsonObject answer = new JsonObject();
        answer.add(key, items);
        return answer;
    }

    /** All genres, or for a type ("all" = any) those that films of that type have. */
    private JsonObject vodGenres(String type) {
        if (type == null || type.isEmpty() || type.equals("all")) {
            return choices("genres", data.genres);
        }
        List<ServerData.Choice> genres = new ArrayList<>();
        for (ServerData.Choice genre : data.genres) {
            for (ServerData.Film film : data.films) {
                if (film.type.equals(type) && film.genres.contains(genre.id)) {
                    genres.add(genre);
                    break;
                }
            }
        }
        return choices("genres", genres);
    }

    private JsonObject vodInfo(String id) {
        ServerData.Film film = film(id);
        if (film == null) {
            return error("2", "Unknown film " + id);
        }
        List<String> genreNames = new ArrayList<>();
        for (ServerData.Choice genre : data.genres) {
            if (film.genres.contains(genre.id)) {
                genreNames.add(genre.name);
            }
        }
        JsonObject info = new JsonObject();
        info.addProperty("id", film.id);
        info.addProperty("name", film.name);
        info.addProperty("name_orig", film.nameOrig);
        info.addProperty("description", film.description);
        info.addProperty("poster", poster(film));
        info.addProperty("favorites", favourites.contains(film.id) ? "1" : "0");
        putIfSet(info, "country", film.country);
        info.addProperty("year", String.valueOf(film.year));
        info.addProperty("genre_str", String.join(", ", genreNames));
        putIfSet(info, "director", film.director);
        putIfSet(info, "scenario", film.scenario);
        putIfSet(info, "actors", film.actors);
        info.addProperty("length", String.valueOf(film.length));
        putIfSet(info, "studio", film.studio);
        putIfSet(info, "budget", film.budget);
        info.addProperty("rate_imdb", String.valueOf(film.imdb));
        info.addProperty("rate_kinopoisk", String.valueOf(film.kinopoisk));
        putIfSet(info, "rate_mpaa", film.mpaa);
        JsonArray videos = new JsonArray();
        for (ServerData.Video video : film.videos) {
            JsonObject item = new JsonObject();
            item.addProperty("id", video.id);
            item.addProperty("format", video.format);
            putIfSet(item, "title", video.title);
            item.addProperty("viewed", viewed.contains(video.id) ? "1" : "0");
            videos.add(item);
        }
        info.add("videos", videos);
        JsonObject answer = new JsonObject();
        answer.add("film", info);
        return answer;
    }

    /** format: one of the video's formats; without it, its first. */
    private JsonObject vodGetUrl(String fileId, String format) {
        for (ServerData.Film film : data.films) {
            for (ServerData.Video video : film.videos) {
                if (video.id.equals(fileId)) {
                    List<String> formats = Arrays.asList(video.format.split(", "));
                    String chosen = format == null || format.isEmpty() ? formats.get(0) : format;
                    if (!formats.contains(chosen)) {
                        return error("2", "The file " + fileId + " has no format " + chosen);
                    }
                    viewed.add(video.id);
                    return answer("url", url() + "/vod/" + video.id + "." + chosen);
                }
            }
        }
        return error("2", "Unknown file " + fileId);
    }

    private JsonObject settings(String var) {
        JsonObject setting = var == null ? null : data.settings.getAsJsonObject(var);
        if (setting == null) {
            return error("2", "Unknown setting " + var);
        }
        JsonObject answer = new JsonObject();
        answer.add("settings", setting);
        return answer;
    }

    /** pcode needs the right old_code and new_code equal to confirm_code; others a value from the list. */
    private JsonObject settingsSet(Map<String, List<String>> q) {
        String var = param(q, "var");
        JsonObject setting = var == null ? null : data.settings.getAsJsonObject(var);
        if (setting == null) {
            return error("2", "Unknown setting " + var);
        }
        if (var.equals("pcode")) {
            String newCode = param(q, "new_code");
            if (!pcode().equals(param(q, "old_code"))) {
                return error("3", "Wrong protect code");
            }
            if (newCode == null || newCode.isEmpty() || !newCode.equals(param(q, "confirm_code"))) {
                return error("3", "The new code and its confirmation differ");
            }
            setting.addProperty("value", newCode);
            return answer("message", "Protect code changed");
        }
        String value = param(q, "val");
        if (value == null || !allowed(var, setting, value)) {
            return error("2", "Value " + value + " is not allowed for " + var);
        }
        setting.addProperty("value", value);
        return answer("message", "Settings saved");
    }

    /** The time zone takes -12..+12; the others a plain value or an "ip" from their list. */
    private static boolean allowed(String var, JsonObject setting, String value) {
        if (var.equals("timezone")) {
            return value.matches("0|[+-]([1-9]|1[0-2])");
        }
        for (JsonElement item : setting.getAsJsonArray("list")) {
            String allowed = item.isJsonObject() ? item.getAsJsonObject().get("ip").getAsString() : item.getAsString();
            if (allowed.equals(value)) {
                return true;
            }
        }
        return false;
    }

    private String pcode() {
        return data.settings.getAsJsonObject("pcode").get("value").getAsString();
    }

    private ServerData.Channel channel(String id) {
        for (ServerData.Group group : data.groups) {
            for (ServerData.Channel channel : group.channels) {
                if (channel.id.equals(id)) {
                    return channel;
                }
            }
        }
        return null;
    }

    private ServerData.Film film(String id) {
        for (ServerData.Film film : data.films) {
            if (film.id.equals(id)) {
                return film;
            }
        }
        return null;
    }

    /** A programme of a channel's schedule placed in time (unix seconds). */
    private static class Slot {
        final long start;
        final long end;
        final ServerData.Programme programme;

        Slot(long start, long end, ServerData.Programme programme) {
            this.start = start;
            this.end = end;
            this.programme = programme;
        }
    }

    /** The programmes running at some time in [from, to): the schedule repeats from time 0. */
    private static List<Slot> slots(ServerData.Channel channel, long from, long to) {
        long cycle = 0;
        for (ServerData.Programme programme : channel.schedule) {
            cycle += programme.minutes * 60L;
        }
        List<Slot> slots = new ArrayList<>();
        long start = Math.floorDiv(from, cycle) * cycle;
        while (start < to) {
            for (ServerData.Programme programme : channel.schedule) {
                long end = start + programme.minutes * 60L;
                if (end > from && start < to) {
                    slots.add(new Slot(start, end, programme));
                }
                start = end;
            }
        }
        return slots;
    }

    private static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> query = new HashMap<>();
        if (raw == null) {
            return query;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            List<String> values = query.get(key);
            if (values == null) {
                values = new ArrayList<>();
                query.put(key, values);
            }
            values.add(eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return query;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String param(Map<String, List<String>> q, String name) {
        List<String> values = q.get(name);
        return values == null ? null : values.get(0);
    }

    private static List<String> values(Map<String, List<String>> q, String name) {
        List<String> values = q.get(name);
        return values == null ? Collections.<String>emptyList() : values;
    }

    private static void putIfSet(JsonObject object, String key, String value) {
        if (value != null) {
            object.addProperty(key, value);
        }
    }

    private static JsonObject answer(String key, String value) {
        JsonObject answer = new JsonObject();
        answer.addProperty(key, value);
        return answer;
    }

    private static JsonObject error(String code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject answer = new JsonObject();
        answer.add("error", error);
        return answer;
    }

    private static byte[] generated(int size, long seed) {
        byte[] bytes = new byte[size];
        new Random(seed).nextBytes(bytes);
        return bytes;
    }

    /** A 16 x 16 image of one colour, standing in for every icon and poster. */
    private static byte[] placeholderPng() throws IOException {
        BufferedImage picture = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                picture.setRGB(x, y, 0x3A6EA5);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", out);
        return out.toByteArray();
    }
}
