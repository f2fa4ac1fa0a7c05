/*
 * A soundboard subclass of AudioService that turns intent actions into playback calls and supplies
 * its own action strings, notification ids and audio-focus handling. onStartCommand is the single
 * dispatch point, and the noisy-output receiver sends it a pause intent instead of calling pause
 * directly. audioFocusState changes only when audioFocusHelper reports success. On API 26 and
 * later, one cached AudioFocusRequest is used both to request and to abandon focus. The playback
 * callback overrides have empty bodies.
 */
package com.prinemex.lumba;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    /**
     * Cached by getAudioFocusRequest and null until it is first asked for.
     */
    protected AudioFocusRequest audioFocusRequest = null;
    // Pauses playback when the audio output is about to become noisy (e.g. headphones unplugged).
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // The receiver is registered only for this action in onCreate, and the action is still
            // checked here.
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // The intent names AudioService.class, but it is passed straight to this
                // instance's onStartCommand, so it is dispatched here as a pause.
                Intent pauseIntent = new Intent(getPauseAction(), null, context, AudioService.class);
                // The pause branch of onStartCommand calls pause(true) and does not read this
                // extra itself.
                pauseIntent.putExtra("com.prinemex.lumba.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(pauseIntent, 0, 0);
            }
        }
    };

    @Override
    protected final void onPlaybackStarted() {
    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    protected final void onPlaybackCompleted() {
    }

    @Override
    protected final void onPlaybackUpdate(String source, long positionMs) {
    }

    @Override
    protected final void onSourceChanged(String source) {
    }

    @Override
    final void play(Intent intent) {
        // Restart from the beginning when already playing.
        if (this.state == AudioService.State.Playing && this.playerController != null && this.playerController.supportsAction(PlayerController.Action.SEEK_TO)) {
            this.playerController.seekTo(0);
        }
        super.play(intent);
    }

    @Override
    final int getPlayingNotificationId() {
        // The playing and paused notifications use different ids, 1 and 2.
        return 1;
    }

    @Override
    final int getPausedNotificationId() {
        return 2;
    }

    @Override
    final void requestAudioFocus() {
        // AudioFocusRequest exists from API 26. Older devices request focus for STREAM_MUSIC. The
        // state becomes Focused only when the helper reports success, and no request is made when
        // focus is already held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!(this.audioFocusState == AudioService.AudioFocusState.Focused || this.audioFocusHelper == null || !this.audioFocusHelper.requestFocus(getAudioFocusRequest()))) {
                this.audioFocusState = AudioService.AudioFocusState.Focused;
            }
        } else if (!(this.audioFocusState == AudioService.AudioFocusState.Focused || this.audioFocusHelper == null || !this.audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC))) {
            this.audioFocusState = AudioService.AudioFocusState.Focused;
        }
    }

    @Override
    final void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Mirrors requestAudioFocus: the state moves to NoFocus only when focus was held, a
            // helper exists and abandoning succeeded; otherwise it is left unchanged.
            if (this.audioFocusState == AudioService.AudioFocusState.Focused && this.audioFocusHelper != null && this.audioFocusHelper.abandonFocus(getAudioFocusRequest())) {
                this.audioFocusState = AudioService.AudioFocusState.NoFocus;
            }
        } else if (this.audioFocusState == AudioService.AudioFocusState.Focused && this.audioFocusHelper != null && this.audioFocusHelper.abandonFocus()) {
            this.audioFocusState = AudioService.AudioFocusState.NoFocus;
        }
    }

    @Override
    public final String getPlayAction() {
        return "com.prinemex.lumba.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.prinemex.lumba.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.prinemex.lumba.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.prinemex.lumba.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.prinemex.lumba.soundboard.action.REWIND";
    }

    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        // The request is built once and reused.
        // audioFocusHelper is captured as the listener at first build, so later changes to that
        // field do not reach the request.
        if (this.audioFocusRequest == null) {
            // Transient gain that allows ducking, with delayed gain accepted;
            // setWillPauseWhenDucked(true) tells the system the app pauses instead of being ducked
            // automatically.
            this.audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK).setAudioAttributes(getAudioAttributes()).setAcceptsDelayedFocusGain(true).setWillPauseWhenDucked(true).setOnAudioFocusChangeListener(this.audioFocusHelper).build();
        }
        return this.audioFocusRequest;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind call gets a new binder that wraps this service.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Registered on the application context, so onDestroy unregisters on that same
            // context; any exception is swallowed and the service still starts.
            getApplicationContext().registerReceiver(this.noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception unused) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Any exception on unregistering is swallowed, so teardown carries on after
            // super.onDestroy.
            getApplicationContext().unregisterReceiver(this.noisyReceiver);
        } catch (Exception unused) {
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Runs once the MediaPlayer has prepared the source: the state becomes Playing before the
        // notification text is built and playback starts.
        setState(AudioService.State.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, and an action that matches no branch has no effect.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if ("com.prinemex.lumba.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.prinemex.lumba.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.prinemex.lumba.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // unless there are pending intents to deliver.
        return START_NOT_STICKY;
    }
}
