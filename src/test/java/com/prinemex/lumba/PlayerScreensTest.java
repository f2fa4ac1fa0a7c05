/*
 * Runs the same tests against each player screen class. Each test opens a file, then waits on
 * MediaLoader.worker before idling the main looper, because loading runs on that worker and its
 * results are posted back to the main thread. Each screen keeps the status of a failed load in a
 * field whose name differs between classes. The test reads that field by reflection under the name
 * given with the screen.
 */
package com.prinemex.lumba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * The five player screens, each opened with ACTION_VIEW on a local file as a user opens it.
 * One screen on a file of your own (prints the screen's and dialog 2's text):
 * mvn -q test -Dtest='PlayerScreensTest#trackInfo*' -Dlumba.screen=AudioplayerActivity -Dlumba.file=x.mp3
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreensTest {
    /**
     * "{0}" names each run after the screen's simple name. Without the lumba.screen property,
     * getProperty returns the name itself, so every screen is chosen. With it, only the screen of
     * that simple name runs.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        Object[][] all = {
                {AudioPlayerActivity.class, "errorMessage"},
                {AudioplayerActivity.class, "errorMessage"},
                {Audioplayer_1589781575_51d5d623e6.class, "mediaInfoError"},
                {Audioplayer_1589781575_93a107828e.class, "errorMessage"},
                {Audioplayer_1589781575_e3b9971371.class, "errorMessage"}};
        List<Object[]> chosen = new ArrayList<>();
        for (Object[] screen : all) {
            String name = ((Class<?>) screen[0]).getSimpleName();
            if (name.equals(System.getProperty("lumba.screen", name))) {
                chosen.add(new Object[] {name, screen[0], screen[1]});
            }
        }
        return chosen;
    }

    @Rule public TemporaryFolder dir = new TemporaryFolder();
    private final Class<? extends Activity> screen;
    /**
     * Name of the field in which the screen records why a file did not load. One screen uses
     * "mediaInfoError"; the others use "errorMessage".
     */
    private final String statusField;

    public PlayerScreensTest(String name, Class<? extends Activity> screen, String statusField) {
        this.screen = screen;
        this.statusField = statusField;
    }

    private Activity open(File file) throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        // setup() takes the activity through create, start and resume. drain then lets the media
        // load finish.
        Activity activity = Robolectric.buildActivity(screen, view).setup().get();
        drain();
        return activity;
    }

    /** Waits until the loader's worker has done what was queued, then runs what it posted. */
    private static void drain() throws Exception {
        // The empty task waits behind what was queued ahead of it on the worker, so get waits up
        // to 5 s for that work. Idling then runs what it posted to the main thread.
        MediaLoader.worker.submit(() -> { }).get(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File wav(String name) throws Exception {
        // Writes a standard 44-byte little-endian WAV header with no samples. RIFF size 36 is 44 −
        // 8, and the fmt chunk is 16 bytes: PCM format 1, one channel, 8000 Hz. Byte rate 8000 is
        // 8000 Hz × 1 channel × 1 byte, with block align 1 and 8 bits per sample. The data chunk
        // is 0 bytes.
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(0);
        File file = dir.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header.array());
        }
        return file;
    }

    private static void tapTrackInfo(Activity activity) {
        activity.findViewById(R.id.track_info_button).performClick();
    }

    private static String dialogTwoText() {
        // Reads the message of the most recent AlertDialog, the one the tests call dialog 2, as
        // plain text.
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void openingAudioFileLoadsItAndPlaysItThroughSoundboardService() throws Exception {
        File song = wav("song.wav");
        // Opening the file starts SoundboardService with the URL action, the file's path as URL,
        // and the file name as TITLE.
        Intent started = shadowOf(open(song)).getNextStartedService();
        assertEquals(SoundboardService.class.getName(), started.getComponent().getClassName());
        assertEquals("com.prinemex.lumba.soundboard.action.URL", started.getAction());
        assertEquals(song.getPath(), started.getStringExtra("com.prinemex.lumba.extra.URL"));
        assertEquals("song.wav", started.getStringExtra("com.prinemex.lumba.extra.TITLE"));
    }

    @Test
    public void fileThatDoesNotLoadRecordsItsStatusAndTrackInfoFallsBackToTheTitle()
            throws Exception {
        Activity notAudio = open(dir.newFile("notes.txt"));
        // For a text file, the status field holds the MIME type "text/plain", and no service is
        // started for playing.
        assertEquals("text/plain", screen.getDeclaredField(statusField).get(notAudio));
        assertNull(shadowOf(notAudio).getNextStartedService());
        tapTrackInfo(notAudio);
        // Idling shows the track info result. For a file that gave no tags, the dialog and the
        // screen's text fall back to the file name.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogTwoText(), dialogTwoText().contains("notes.txt"));
        TextView shown = (TextView) notAudio.findViewById(R.id.track_info_text);
        assertTrue(shown.getText().toString().contains("notes.txt"));

        // A file that does not exist leaves a status that names the file.
        Activity missing = open(new File(dir.getRoot(), "gone.wav"));
        String status = (String) screen.getDeclaredField(statusField).get(missing);
        assertTrue(status, status.contains("gone.wav"));
    }

    @Test
    public void trackInfoShowsTheTagsInDialogTwoAndOnTheScreen() throws Exception {
        String given = System.getProperty("lumba.file");
        File song = given != null ? new File(given).getAbsoluteFile() : wav("tagged.wav");
        if (given == null) {
            // Without lumba.file, the generated WAV gets an album tag through
            // ShadowMediaMetadataRetriever, which Robolectric's retriever returns for that path.
            ShadowMediaMetadataRetriever.addMetadata(song.getPath(),
                    MediaMetadataRetriever.METADATA_KEY_ALBUM, "Lumba Live");
        }
        Activity activity = open(song);
        tapTrackInfo(activity);
        // Dialog 3 is a ProgressDialog shown while the lookup waits on the worker. It must be gone
        // once drain has run the lookup's result.
        assertTrue(shadowOf(activity).getDialogById(3) instanceof ProgressDialog);
        drain();
        assertNull(shadowOf(activity).getDialogById(3));
        String shown = ((TextView) activity.findViewById(R.id.track_info_text)).getText()
                .toString();
        if (given != null) {
            System.out.println("screen:\n" + shown + "\ndialog 2:\n" + dialogTwoText());
            return;
        }
        assertTrue(dialogTwoText().contains("Lumba Live") && shown.contains("Lumba Live"));

        // Once the first dialog is dismissed, a second tap must show a track info AlertDialog
        // again.
        ShadowDialog.getLatestDialog().dismiss();
        tapTrackInfo(activity);
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void trackInfoPastTheTimeoutShowsTheToast() throws Exception {
        Activity activity = open(wav("slow.wav"));
        CountDownLatch otherWorkDone = new CountDownLatch(1);
        // The worker is still busy with other media, so the lookup cannot answer in time.
        MediaLoader.worker.submit(() -> otherWorkDone.await(5, TimeUnit.SECONDS));
        try {
            tapTrackInfo(activity);
            // Advances the main looper's clock by one minute, so timed callbacks due within that
            // time run. The test then expects the progress dialog to be closed and the
            // unable_to_get_track_info toast shown.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            assertNull(shadowOf(activity).getDialogById(3));
            assertEquals(activity.getString(R.string.unable_to_get_track_info),
                    ShadowToast.getTextOfLatestToast());
        } finally {
            // Releasing the latch in finally frees the worker even when an assertion fails. The
            // drain after it lets the waiting lookup finish, so it posts nothing into a later
            // test.
            otherWorkDone.countDown();
        }
        drain();
    }
}
