/*
 * Plain holder of one video file: its id, format, name and viewed flag, each with a getter and a
 * setter. The strings start empty and viewed starts false, so a fresh object reads as an unwatched
 * file with no format until its setters run.
 */
package tv.quavonia.app.content;

/**
 * One video file of a film. format may list several formats joined by ", ".
 */
public class VODItemVideo {

    private String id;
    private String format;
    private String name;
    private boolean viewed;

    public VODItemVideo() {
        this.id = "";
        this.format = "";
        this.name = "";
        this.viewed = false;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getViewed() {
        return viewed;
    }

    public void setViewed(boolean viewed) {
        this.viewed = viewed;
    }
}
