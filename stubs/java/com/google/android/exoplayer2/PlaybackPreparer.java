// Stand-in for the player library (com.google.android.exoplayer2), which no registry serves. It
// plays nothing.
package com.google.android.exoplayer2;

public interface PlaybackPreparer {

    void preparePlayback();
}
