// Stand-in for the player library (com.google.android.exoplayer2), which no registry serves. It
// plays nothing and shows no video. It keeps what it is given (the player, the listeners,
// the EPG data) and tells the controller visibility listener when showController/hideController
// change the (invisible) controller's state: VISIBLE, or GONE when hidden; it starts hidden.
//
// Seek keys: dispatchMediaKeyEvent takes KEYCODE_MEDIA_FAST_FORWARD and KEYCODE_MEDIA_REWIND (the
// keys KeyManager labels "+1 min" and "-1 min"). On ACTION_DOWN it calls the OnSeekListener with
// the player's current position plus or minus 60000 ms; the result is not clamped at 0, so a
// rewind at the start of an archive stream asks for a minute before it. The player itself is not
// moved: the listener decides what the seek means. Both ACTION_DOWN and ACTION_UP of these keys
// are consumed (true) while a player is set; other keys, or no player, give false.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.util.ErrorMessageProvider;

import java.util.List;

public class PlayerView extends FrameLayout {

    private static final long SEEK_STEP_MS = 60000;

    private final FrameLayout overlayFrameLayout;
    private Player player;
    private PlayerControlView.VisibilityListener controllerVisibilityListener;
    private ErrorMessageProvider<? super ExoPlaybackException> errorMessageProvider;
    private PlaybackPreparer playbackPreparer;
    private PlayerControlView.OnSeekListener seekListener;
    private List<ExoEpgItem> epgChannelData;
    private long epgStartSeconds;
    private boolean controllerVisible;

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        overlayFrameLayout = new FrameLayout(context);
        addView(overlayFrameLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    /** The player last given to setPlayer, or null. */
    public Player getPlayer() {
        return player;
    }

    public void setControllerVisibilityListener(PlayerControlView.VisibilityListener listener) {
        controllerVisibilityListener = listener;
    }

    public void setErrorMessageProvider(ErrorMessageProvider<? super ExoPlaybackException> errorMessageProvider) {
        this.errorMessageProvider = errorMessageProvider;
    }

    public void setPlaybackPreparer(PlaybackPreparer playbackPreparer) {
        this.playbackPreparer = playbackPreparer;
    }

    /** startSeconds anchors the strip at an archive time in seconds; 0 for live. */
    public void setEpgChannelData(List<ExoEpgItem> epgChannelData, long startSeconds) {
        this.epgChannelData = epgChannelData;
        epgStartSeconds = startSeconds;
    }

    /** The list last given to setEpgChannelData, or null. */
    public List<ExoEpgItem> getEpgChannelData() {
        return epgChannelData;
    }

    /** The startSeconds last given to setEpgChannelData. */
    public long getEpgStartSeconds() {
        return epgStartSeconds;
    }

    public void setSeekListener(PlayerControlView.OnSeekListener seekListener) {
        this.seekListener = seekListener;
    }

    public void showController() {
        if (!controllerVisible) {
            controllerVisible = true;
            notifyControllerVisibility(View.VISIBLE);
        }
    }

    public void hideController() {
        if (controllerVisible) {
            controllerVisible = false;
            notifyControllerVisibility(View.GONE);
        }
    }

    private void notifyControllerVisibility(int visibility) {
        if (controllerVisibilityListener != null) {
            controllerVisibilityListener.onVisibilityChange(visibility);
        }
    }

    public boolean dispatchMediaKeyEvent(KeyEvent event) {
        long step;
        if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
            step = SEEK_STEP_MS;
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_REWIND) {
            step = -SEEK_STEP_MS;
        } else {
            return false;
        }
        if (player == null) {
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN && seekListener != null) {
            seekListener.seek(player.getContentPosition() + step);
        }
        return true;
    }

    public FrameLayout getOverlayFrameLayout() {
        return overlayFrameLayout;
    }

    public void onResume() {
    }

    public void onPause() {
    }
}
