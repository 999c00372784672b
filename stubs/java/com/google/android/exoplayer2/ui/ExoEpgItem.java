// Stand-in for the player library (com.google.android.exoplayer2), which no registry serves. It
// plays nothing. One programme of the EPG strip given to PlayerView.
package com.google.android.exoplayer2.ui;

public class ExoEpgItem {

    private long start;
    private long finish;
    private String name;

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getFinish() {
        return finish;
    }

    public void setFinish(long finish) {
        this.finish = finish;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
