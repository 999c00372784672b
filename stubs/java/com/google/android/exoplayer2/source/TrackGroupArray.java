// Stand-in for the player library (com.google.android.exoplayer2), which no registry serves. It
// plays nothing.
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {

    public final int length;

    /** An empty array: nothing is played, so there are no tracks. */
    public TrackGroupArray() {
        length = 0;
    }
}
