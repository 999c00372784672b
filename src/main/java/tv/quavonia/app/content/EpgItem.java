package tv.quavonia.app.content;

/**
 * One EPG programme. Times are Unix seconds held as strings; finish stays "0" until the next
 * programme's start is known.
 */
public class EpgItem {

    private String start;
    private String finish;
    private String name;
    private String description;

    public EpgItem() {
        this.start = "0";
        this.finish = "0";
        this.name = "";
        this.description = "";
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getFinish() {
        return finish;
    }

    public void setFinish(String finish) {
        this.finish = finish;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * True once the programme has started: only then can it be played from the archive at its
     * start time. Programmes still to come are not available.
     */
    public boolean isAviable() {
        return Long.valueOf(start) <= System.currentTimeMillis() / 1000L;
    }
}
