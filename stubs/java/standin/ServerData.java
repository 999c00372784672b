/*
 * Part of the stand-in for the provider's IPTV server (see IptvServer): the shape of its data
 * file, server-data.json, as Gson reads it.
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

class ServerData {
    /** Seconds a successful login keeps the other calls open. */
    long sessionLifetime;
    /** Rows per vod_list page. */
    int pageSize;
    /** The login answer's android_version; a value starting with "/" is a path on this server. */
    Map<String, String> androidVersion;
    List<Account> accounts;
    List<Group> groups;
    List<Choice> types;
    List<Choice> genres;
    List<Choice> years;
    List<Choice> kinopoisk;
    List<Choice> imdb;
    List<Film> films;
    /** var -> {"value": "..", "list": [..]}; changed in memory by settings_set. */
    JsonObject settings;

    static class Account {
        String login;
        String pass;
        JsonObject services;
        /** Keys that replace the global androidVersion for this account. */
        Map<String, String> androidVersion;
    }

    static class Group {
        String name;
        List<Channel> channels;
    }

    static class Channel {
        String id;
        String name;
        int archive;
        /** Listed and played only with the protect code (the pcode setting). */
        @SerializedName("protected")
        boolean isProtected;
        /** Programmes repeated back to back from 00:00 UTC, 1 January 1970. */
        List<Programme> schedule;
    }

    static class Programme {
        String name;
        int minutes;
        String descr;
    }

    /** A filter choice; years, kinopoisk and imdb choices match values from..to inclusive. */
    static class Choice {
        String id;
        String name;
        Double from;
        Double to;
    }

    static class Film {
        String id;
        String name;
        String nameOrig;
        String description;
        String type;
        List<String> genres;
        int year;
        /** yyyy-MM-dd, for sorting by newest. */
        String added;
        double kinopoisk;
        double imdb;
        String mpaa;
        String country;
        String director;
        String scenario;
        String actors;
        String studio;
        String budget;
        int length;
        List<Video> videos;
    }

    static class Video {
        String id;
        /** One format, or several joined by ", ". */
        String format;
        String title;
    }
}
