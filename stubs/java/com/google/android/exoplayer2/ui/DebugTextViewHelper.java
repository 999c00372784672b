// Stand-in for the player library (com.google.android.exoplayer2), which no registry serves. It
// plays nothing, so there is nothing to show: the TextView is left as it is.
package com.google.android.exoplayer2.ui;

import android.widget.TextView;

import com.google.android.exoplayer2.SimpleExoPlayer;

public class DebugTextViewHelper {

    public DebugTextViewHelper(SimpleExoPlayer player, TextView textView) {
    }

    public void start() {
    }

    public void stop() {
    }
}
