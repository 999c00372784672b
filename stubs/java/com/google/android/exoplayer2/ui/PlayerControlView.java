// Stand-in for the player library (com.google.android.exoplayer2), which no registry serves. It
// plays nothing and draws no controls; it only holds the listener types PlayerView takes.
package com.google.android.exoplayer2.ui;

public final class PlayerControlView {

    public interface VisibilityListener {

        void onVisibilityChange(int visibility);
    }

    public interface OnSeekListener {

        /** ms is the new position, in ms from the start of the current archive stream. */
        void seek(long ms);
    }

    private PlayerControlView() {
    }
}
