// Stand-in for the player library (com.google.android.exoplayer2), which no registry serves. It
// plays nothing, so it never raises this itself.
package com.google.android.exoplayer2;

import java.io.IOException;

public final class ExoPlaybackException extends Exception {

    public static final int TYPE_SOURCE = 0;
    public static final int TYPE_RENDERER = 1;

    public final int type;

    /** cause is an IOException for TYPE_SOURCE. */
    public ExoPlaybackException(int type, Exception cause) {
        super(cause);
        this.type = type;
    }

    public IOException getSourceException() {
        return (IOException) getCause();
    }

    public Exception getRendererException() {
        return (Exception) getCause();
    }
}
