/*
 * Drives SoundboardService through its action intents and checks three things: the player's state
 * through ShadowMediaPlayer, the foreground and paused notifications, and audio focus through
 * ShadowAudioManager. setUp registers media info for both test URLs and gets the service through
 * the LocalBinder that onBind returns. Most tests start with playHorn, which plays a URL and
 * advances the looper clock. start then sends one action and idles the looper so that the posted
 * work runs before anything is asserted.
 */
package com.prinemex.lumba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    private static final String ACTION = "com.prinemex.lumba.soundboard.action.";
    /**
     * These URLs are only keys for the media info registered in setUp; ShadowMediaPlayer plays
     * from that info.
     */
    private static final String HORN = "http://127.0.0.1/horn.mp3";
    private static final String BELL = "http://127.0.0.1/bell.mp3";

    private Application app;
    private SoundboardService service;
    private ShadowAudioManager audio;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        for (String url : new String[] {HORN, BELL}) {
            // Each source lasts 60000 ms and prepares with no delay, so tests can advance the
            // clock by several seconds without reaching the end of a track.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        // onBind returns a LocalBinder; the cast is unchecked, and the tests then act on whatever
        // getService returns.
        @SuppressWarnings("unchecked")
        LocalBinder<SoundboardService> binder = (LocalBinder<SoundboardService>)
                Robolectric.buildService(SoundboardService.class).create().get().onBind(null);
        service = binder.getService();
    }

    /**
     * Sends ACTION + action with at most one extra, either a String or an Integer; a null value
     * adds no extra.
     */
    private void start(String action, String extra, Object value) {
        Intent intent = new Intent(ACTION + action);
        if (value instanceof String) {
            intent.putExtra(extra, (String) value);
        } else if (value != null) {
            intent.putExtra(extra, (Integer) value);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MediaPlayer playHorn() {
        // The URL action plays a URL directly; the title given here is what the notifications
        // show.
        Intent intent = new Intent(ACTION + "URL").putExtra(AudioService.EXTRA_URL, HORN).putExtra(AudioService.EXTRA_TITLE, "Horn");
        service.onStartCommand(intent, 0, 1);
        // Advancing one second of looper clock lets the prepare finish and playback start before
        // the player is returned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return service.playerController.mediaPlayer;
    }

    @Test
    public void urlPreparesPlaysAndShowsPlayingNotification() {
        MediaPlayer player = playHorn();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals(DataSource.toDataSource(HORN), shadowOf(player).getDataSource());
        assertEquals(AudioService.State.Playing, service.state);
        Notification shown = shadowOf(service).getLastForegroundNotification();
        // While playing, the foreground notification uses id 1 and its title gets the " (playing)"
        // suffix; the paused notification in the next test uses id 2.
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Horn (playing)", shown.extras.getString(Notification.EXTRA_TITLE));
        // assertSame proves the request passed to AudioManager is the same object the service
        // exposes, the same object the stop test expects to be abandoned.
        assertSame(service.getAudioFocusRequest(), audio.getLastAudioFocusRequest().audioFocusRequest);
        assertEquals(AudioService.AudioFocusState.Focused, service.audioFocusState);
    }

    @Test
    public void pauseKeepsPausedNotificationAndPlayResumes() {
        MediaPlayer player = playHorn();
        start("PAUSE", null, null);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
        // Pausing leaves the foreground state and posts an ordinary notification with id 2, whose
        // title has no suffix.
        assertTrue(shadowOf(service).isForegroundStopped());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Horn", shadowOf(manager).getNotification(2).extras.getString(Notification.EXTRA_TITLE));

        start("PLAY", null, null);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals(AudioService.State.Playing, service.state);
        // Resuming cancels notification 2 and returns the service to the foreground.
        assertNull(shadowOf(manager).getNotification(2));
        assertFalse(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void playAgainWhilePlayingRestartsFromZero() {
        MediaPlayer player = playHorn();
        // Three more seconds put the position at 3000 ms or later, so the jump back to 0 after
        // PLAY can be seen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue(player.getCurrentPosition() >= 3000);
        start("PLAY", null, null);
        assertEquals(0, player.getCurrentPosition());
        // PLAY while already playing seeks the existing player to 0 instead of creating a new one.
        assertSame(player, service.playerController.mediaPlayer);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
    }

    @Test
    public void skipPlaysNextTrackOfLoadedPlaylist() throws Exception {
        Playlist playlist = new Playlist();
        playlist.id = "board";
        playlist.tracks.add(new AudioItem(HORN, "Horn"));
        playlist.tracks.add(new AudioItem(BELL, "Bell"));
        String path = new File(app.getFilesDir(), "board.json").getAbsolutePath();
        // The playlist is written with PlaylistLoader and then loaded by a PlaylistManager; track
        // 0 only resolves to Horn once that load has run.
        new Playlist.PlaylistLoader(playlist).write(app, path);
        PlaylistManager manager = Robolectric.buildIntentService(PlaylistManager.class).create().get();
        manager.onHandleIntent(PlaylistManager.newLoadIntent(app, path));

        start("PLAY", AudioService.EXTRA_TRACK, 0);
        assertEquals("Horn", service.getTrackTitle());
        // SKIP moves from track 0 to track 1, so the current player is now set to BELL and the
        // notification title follows it.
        start("SKIP", null, null);
        MediaPlayer player = service.playerController.mediaPlayer;
        assertEquals(DataSource.toDataSource(BELL), shadowOf(player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals("Bell (playing)", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void rewindSeeksToZero() {
        MediaPlayer player = playHorn();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        start("REWIND", null, null);
        // REWIND seeks to 0 and keeps playing, unlike STOP.
        assertEquals(0, player.getCurrentPosition());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
    }

    @Test
    public void stopReleasesLeavesForegroundAndAbandonsFocus() {
        MediaPlayer player = playHorn();
        start("STOP", null, null);
        // END is the shadow's state after release(); the controller is also dropped.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertNull(service.playerController);
        assertEquals(AudioService.State.Stopped, service.state);
        assertTrue(shadowOf(service).isForegroundStopped());
        // The abandoned request is the same object that was requested, and the focus state goes
        // back to NoFocus.
        assertSame(service.getAudioFocusRequest(), audio.getLastAbandonedAudioFocusRequest());
        assertEquals(AudioService.AudioFocusState.NoFocus, service.audioFocusState);
    }

    @Test
    public void conditionalActionsIgnoreTheOtherState() {
        // From Stopped, PAUSE_IF_PLAYING does nothing, and no foreground notification appears.
        start("PAUSE_IF_PLAYING", null, null);
        assertEquals(AudioService.State.Stopped, service.state);
        assertNull(shadowOf(service).getLastForegroundNotification());

        MediaPlayer player = playHorn();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // While playing, PLAY_IF_PAUSED does not restart the track; the position stays at 2000 ms
        // or later, whereas a plain PLAY seeks to 0.
        start("PLAY_IF_PAUSED", null, null);
        assertTrue(player.getCurrentPosition() >= 2000);
        assertEquals(AudioService.State.Playing, service.state);
    }

    @Test
    public void noisyBroadcastPauses() {
        MediaPlayer player = playHorn();
        // Sent to the whole application, so the broadcast reaches a receiver registered at run
        // time for ACTION_AUDIO_BECOMING_NOISY.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioService.State.Paused, service.state);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
    }

    @Test
    public void focusLossPausesAndOnlyLastingLossGivesFocusUp() {
        MediaPlayer player = playHorn();
        // The listener is taken from the last focus request, so focus changes can be delivered by
        // hand.
        AudioManager.OnAudioFocusChangeListener listener = audio.getLastAudioFocusRequest().listener;
        assertNotNull(listener);
        // A transient loss pauses playback but keeps the focus state at Focused.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(AudioService.State.Paused, service.state);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
        assertEquals(AudioService.AudioFocusState.Focused, service.audioFocusState);

        start("PLAY", null, null);
        // After PLAY resumes, a lasting loss pauses again and gives focus up, leaving NoFocus.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
        assertEquals(AudioService.AudioFocusState.NoFocus, service.audioFocusState);
    }

    @Test
    public void lastingFocusLossWhilePausedGivesFocusUpSoPlayAsksAgain() {
        playHorn();
        AudioManager.OnAudioFocusChangeListener listener = audio.getLastAudioFocusRequest().listener;
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // A lasting loss while already paused still gives focus up, so the PLAY that follows has
        // to request focus again, which brings the state back to Focused.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(AudioService.AudioFocusState.NoFocus, service.audioFocusState);

        start("PLAY", null, null);
        assertEquals(AudioService.State.Playing, service.state);
        assertEquals(AudioService.AudioFocusState.Focused, service.audioFocusState);
    }
}
