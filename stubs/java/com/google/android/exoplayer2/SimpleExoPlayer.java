// Stand-in for the player library (com.google.android.exoplayer2), which no registry serves. It
// plays nothing: it keeps what it is given (the prepared MediaSource, playWhenReady, the window
// and position from seekTo, the listeners) and has no renderers.
//
// Threading: prepare() does not call the listeners itself. It posts one Runnable to the main
// looper's Handler, which tells every EventListener onPlayerStateChanged(playWhenReady,
// STATE_BUFFERING) and then onPlayerStateChanged(playWhenReady, STATE_READY). Under Robolectric
// the events arrive when the main looper is idled. prepare, stop and release drop an undelivered
// post, so a released player reports nothing. The position never advances.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.MediaSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<AnalyticsListener> analyticsListeners = new CopyOnWriteArrayList<>();
    private MediaSource mediaSource;
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    private int windowIndex;
    private long positionMs;

    SimpleExoPlayer() {
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void addAnalyticsListener(AnalyticsListener listener) {
        analyticsListeners.add(listener);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void seekTo(int windowIndex, long positionMs) {
        this.windowIndex = windowIndex;
        this.positionMs = positionMs;
    }

    public void prepare(MediaSource mediaSource) {
        prepare(mediaSource, true, true);
    }

    /** resetPosition moves to window 0 at 0 ms; resetState has nothing to reset here. */
    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        handler.removeCallbacksAndMessages(null);
        this.mediaSource = mediaSource;
        if (resetPosition) {
            windowIndex = 0;
            positionMs = 0;
        }
        playbackState = STATE_BUFFERING;
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyState();
                playbackState = STATE_READY;
                notifyState();
            }
        });
    }

    private void notifyState() {
        for (Player.EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
        playbackState = STATE_IDLE;
    }

    public void release() {
        stop();
    }

    public int getCurrentWindowIndex() {
        return windowIndex;
    }

    @Override
    public long getContentPosition() {
        return positionMs;
    }

    /** There are no renderers, so every index is out of range. */
    public int getRendererType(int index) {
        throw new IndexOutOfBoundsException("no renderer " + index);
    }

    /** Nothing is played, so nothing fails. */
    public ExoPlaybackException getPlaybackError() {
        return null;
    }

    /** The MediaSource given to the last prepare, or null before it. */
    public MediaSource getMediaSource() {
        return mediaSource;
    }

    /** STATE_IDLE, then STATE_BUFFERING from prepare and STATE_READY once that has been told. */
    public int getPlaybackState() {
        return playbackState;
    }

    /** The EventListeners added, in order. */
    public List<Player.EventListener> getListeners() {
        return listeners;
    }
}
