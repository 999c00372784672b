/*
 * Plain holder of one film entry: its id, name, description and poster, each read and written
 * through its own getter and setter. The constructor sets every field to an empty string, so a
 * getter returns "" rather than null for anything not yet set.
 */
package tv.quavonia.app.content;

/**
 * One film of a genre's vod_list page. An empty poster means no poster is loaded.
 */
public class VODGenreItem {

    private String id;
    private String name;
    private String description;
    private String poster;

    public VODGenreItem() {
        this.id = "";
        this.name = "";
        this.description = "";
        this.poster = "";
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPoster() {
        return poster;
    }

    public void setPoster(String poster) {
        this.poster = poster;
    }
}
