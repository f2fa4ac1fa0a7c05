package com.prinemex.lumba;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;

import java.io.IOException;

/**
 * Wraps one MediaPlayer and keeps track of its state, so a caller can ask which actions the player
 * allows before calling them. MediaPlayer throws or reports an error when a call comes in the wrong
 * state, so each call here is made only in the states where MediaPlayer accepts it.
 */
public class PlayerController implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum Action {
        START, PAUSE, STOP, SEEK_TO
    }

    // The states of MediaPlayer's own state diagram.
    enum PlayerState {
        Idle, Initialized, Preparing, Prepared, Started, Paused, Stopped, PlaybackCompleted, Error, End
    }

    final MediaPlayer mediaPlayer;
    private volatile PlayerState playerState = PlayerState.Idle;
    private final MediaPlayer.OnPreparedListener preparedListener;
    private final MediaPlayer.OnCompletionListener completionListener;

    PlayerController(AudioAttributes audioAttributes, MediaPlayer.OnPreparedListener preparedListener, MediaPlayer.OnCompletionListener completionListener) {
        this.preparedListener = preparedListener;
        this.completionListener = completionListener;
        this.mediaPlayer = new MediaPlayer();
        // AudioAttributes exist from API 21; older devices play on STREAM_MUSIC.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && audioAttributes != null) {
            this.mediaPlayer.setAudioAttributes(audioAttributes);
        } else {
            this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        this.mediaPlayer.setOnPreparedListener(this);
        this.mediaPlayer.setOnCompletionListener(this);
        this.mediaPlayer.setOnErrorListener(this);
    }

    /**
     * Sets a file path or URL as the source. MediaPlayer accepts this only while idle.
     */
    void setDataSource(String source) throws IOException {
        if (playerState != PlayerState.Idle) {
            throw new IllegalStateException("data source already set");
        }
        mediaPlayer.setDataSource(source);
        playerState = PlayerState.Initialized;
    }

    void prepareAsync() {
        if (playerState == PlayerState.Initialized || playerState == PlayerState.Stopped) {
            playerState = PlayerState.Preparing;
            mediaPlayer.prepareAsync();
        }
    }

    boolean supportsAction(Action action) {
        final PlayerState now = playerState;
        switch (action) {
            case START:
                return now == PlayerState.Prepared || now == PlayerState.Started || now == PlayerState.Paused || now == PlayerState.PlaybackCompleted;
            case PAUSE:
                return now == PlayerState.Started || now == PlayerState.Paused;
            case STOP:
                return now == PlayerState.Prepared || now == PlayerState.Started || now == PlayerState.Paused || now == PlayerState.PlaybackCompleted || now == PlayerState.Stopped;
            case SEEK_TO:
                return now == PlayerState.Prepared || now == PlayerState.Started || now == PlayerState.Paused || now == PlayerState.PlaybackCompleted;
            default:
                return false;
        }
    }

    void start() {
        if (supportsAction(Action.START)) {
            mediaPlayer.start();
            playerState = PlayerState.Started;
        }
    }

    void pause() {
        if (supportsAction(Action.PAUSE)) {
            mediaPlayer.pause();
            playerState = PlayerState.Paused;
        }
    }

    void stop() {
        if (supportsAction(Action.STOP)) {
            mediaPlayer.stop();
            playerState = PlayerState.Stopped;
        }
    }

    void seekTo(int positionMs) {
        if (supportsAction(Action.SEEK_TO)) {
            mediaPlayer.seekTo(positionMs);
        }
    }

    /**
     * Returns the position in milliseconds, or 0 where MediaPlayer has none.
     */
    int getCurrentPosition() {
        return supportsAction(Action.SEEK_TO) ? mediaPlayer.getCurrentPosition() : 0;
    }

    void release() {
        if (playerState != PlayerState.End) {
            playerState = PlayerState.End;
            mediaPlayer.release();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        playerState = PlayerState.Prepared;
        if (preparedListener != null) {
            preparedListener.onPrepared(mp);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // MediaPlayer also calls this after an error that onError did not handle; the state stays Error then.
        if (playerState != PlayerState.Error) {
            playerState = PlayerState.PlaybackCompleted;
        }
        if (completionListener != null) {
            completionListener.onCompletion(mp);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        playerState = PlayerState.Error;
        // Not handled here, so MediaPlayer goes on to call onCompletion.
        return false;
    }
}
