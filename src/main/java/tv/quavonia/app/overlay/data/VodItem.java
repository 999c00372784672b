/*
 * Plain holder for one video item: its id, name, original name, description and two poster
 * strings. Every field has only a getter except poster, whose setter lets callers replace it after
 * the object is filled.
 */
package tv.quavonia.app.overlay.data;

public class VodItem {
    private String id;
    private String name;
    private String name_orig;
    private String description;
    private String poster_url;
    private String poster;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getName_orig() {
        return name_orig;
    }

    public String getDescription() {
        return description;
    }

    public String getPoster_url() {
        return poster_url;
    }

    public String getPoster() {
        return poster;
    }

    public void setPoster(String poster) {
        this.poster = poster;
    }
}
