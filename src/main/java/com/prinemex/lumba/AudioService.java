package com.prinemex.lumba;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.util.List;

/**
 * Plays the tracks of the current playlist, or a single URL, through a PlayerController. A
 * subclass names the actions, the notification ids and how audio focus is requested; this class
 * runs the player, the state and the playback notification. All calls are made on the main thread
 * except onPlaylistLoaded and onPlaylistExpanded, which the playlist managers call from their
 * worker threads.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    static final String EXTRA_TRACK = "com.prinemex.lumba.extra.TRACK";
    static final String EXTRA_URL = "com.prinemex.lumba.extra.URL";
    static final String EXTRA_TITLE = "com.prinemex.lumba.extra.TITLE";

    private static final String NOTIFICATION_CHANNEL_ID = "com.prinemex.lumba.playback";

    enum State {
        Stopped, Preparing, Playing, Paused
    }

    enum AudioFocusState {
        NoFocus, Focused
    }

    /**
     * The playlist whose tracks PLAY and SKIP use. It is static because the playlist managers hand
     * it over without an instance, and it stays for the life of the process.
     */
    private static volatile Playlist playlist = null;

    protected volatile State state = State.Stopped;
    protected PlayerController playerController = null;
    protected AudioFocusHelper audioFocusHelper = null;
    protected volatile AudioFocusState audioFocusState = AudioFocusState.NoFocus;

    private NotificationManager notificationManager = null;
    // The source now in the player, its title and its index in the playlist (-1 for a URL).
    private String source = null;
    private String title = null;
    private int trackIndex = -1;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    protected abstract void onPlaybackStarted();

    protected abstract void onPlaybackPaused();

    protected abstract void onPlaybackStopped();

    protected abstract void onPlaybackCompleted();

    protected abstract void onPlaybackUpdate(String source, long positionMs);

    protected abstract void onSourceChanged(String source);

    abstract int getPlayingNotificationId();

    abstract int getPausedNotificationId();

    abstract void requestAudioFocus();

    abstract void abandonAudioFocus();

    abstract AudioFocusRequest getAudioFocusRequest();

    public abstract String getPlayAction();

    public abstract String getPauseAction();

    public abstract String getStopAction();

    public abstract String getSkipAction();

    public abstract String getRewindAction();

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocusHelper = new AudioFocusHelper(this, this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        state = State.Stopped;
        abandonAudioFocus();
        super.onDestroy();
    }

    /**
     * Plays the playlist track whose index is in EXTRA_TRACK. Without that extra a paused track
     * resumes, and a stopped service plays its current track again (the first one when it has
     * none). A track that is already playing or preparing is left as it is.
     */
    void play(Intent intent) {
        final int track = intent != null ? intent.getIntExtra(EXTRA_TRACK, -1) : -1;
        if (track < 0) {
            if (state == State.Paused) {
                requestAudioFocus();
                setState(State.Playing);
                updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
                startPlayback();
            } else if (state == State.Stopped) {
                playTrack(trackIndex < 0 ? 0 : trackIndex);
            }
        } else if (!(track == trackIndex && (state == State.Playing || state == State.Preparing))) {
            playTrack(track);
        }
    }

    void playUrl(Intent intent) {
        final String url = intent.getStringExtra(EXTRA_URL);
        if (url != null && !"".equals(url)) {
            trackIndex = -1;
            playSource(url, intent.getStringExtra(EXTRA_TITLE));
        }
    }

    /**
     * Pauses a playing track and keeps its notification, out of the foreground. When
     * abandonFocus is false audio focus is kept, as after a short loss of focus that is given back.
     */
    void pause(boolean abandonFocus) {
        if (state == State.Playing) {
            if (playerController != null) {
                playerController.pause();
            }
            setState(State.Paused);
            updateNotification(getTrackTitle());
            if (abandonFocus) {
                abandonAudioFocus();
            }
            onPlaybackPaused();
            onPlaybackUpdate(source, playerController != null ? playerController.getCurrentPosition() : 0);
        }
    }

    void skip() {
        playTrack(trackIndex + 1);
    }

    /**
     * Starts the current track again from its beginning.
     */
    void rewind() {
        if (playerController != null && playerController.supportsAction(PlayerController.Action.SEEK_TO)) {
            playerController.seekTo(0);
            onPlaybackUpdate(source, 0);
        }
    }

    void stop() {
        releasePlayer();
        setState(State.Stopped);
        stopForeground(true);
        if (notificationManager != null) {
            notificationManager.cancel(getPausedNotificationId());
        }
        abandonAudioFocus();
        onPlaybackStopped();
        stopSelf();
    }

    void pauseIfPlaying() {
        if (state == State.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (state == State.Paused) {
            play(intent);
        }
    }

    void setState(State newState) {
        state = newState;
    }

    /**
     * Shows the playback notification with the given text: in the foreground under
     * getPlayingNotificationId() while playing, and out of the foreground under
     * getPausedNotificationId() while paused.
     */
    void updateNotification(String text) {
        final Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(state == State.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(text)
                .setOngoing(state != State.Paused)
                .build();
        if (state == State.Paused) {
            stopForeground(true);
            if (notificationManager != null) {
                notificationManager.notify(getPausedNotificationId(), notification);
            }
        } else {
            if (notificationManager != null) {
                notificationManager.cancel(getPausedNotificationId());
            }
            startForeground(getPlayingNotificationId(), notification);
        }
    }

    String getTrackTitle() {
        return title != null ? title : "";
    }

    void startPlayback() {
        if (playerController != null) {
            playerController.start();
            onPlaybackStarted();
        }
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        releasePlayer();
        setState(State.Stopped);
        stopForeground(true);
        abandonAudioFocus();
        onPlaybackCompleted();
    }

    private void playTrack(int index) {
        final Playlist current = playlist;
        final List<AudioItem> tracks = current != null ? current.tracks : null;
        if (tracks != null && index >= 0 && index < tracks.size()) {
            final AudioItem item = tracks.get(index);
            if (item != null) {
                trackIndex = index;
                playSource(item.url, item.title);
            }
        }
    }

    /**
     * Requests focus and prepares a new player for the source; onPrepared starts it. A source the
     * player cannot take stops the service.
     */
    private void playSource(String newSource, String newTitle) {
        requestAudioFocus();
        releasePlayer();
        source = newSource;
        title = newTitle;
        onSourceChanged(newSource);
        playerController = new PlayerController(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? getAudioAttributes() : null, this, this);
        try {
            playerController.setDataSource(newSource);
            setState(State.Preparing);
            playerController.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            stop();
        }
    }

    private void releasePlayer() {
        if (playerController != null) {
            playerController.stop();
            playerController.release();
            playerController = null;
        }
    }
}
