/*
 * Holds one genre's id and name for the film screens; both start as empty strings, so a genre read
 * before its setters run gives "" rather than null.
 */
package tv.quavonia.app.content;

/**
 * One film genre of the vod_genres list.
 */
public class VODGenre {

    private String id;
    private String name;

    public VODGenre() {
        this.id = "";
        this.name = "";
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
}
