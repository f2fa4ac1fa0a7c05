/*
 * Runs every test once for each manager class listed in managers(), driving the service only
 * through its intents and checking which local broadcasts come back and what readStatus reports
 * afterwards. setUp builds the service, registers one receiver for the five broadcast names under
 * that manager's prefix, and clears the current playlist. handle invokes onHandleIntent directly
 * and then idles the main looper so that queued broadcasts land in received. call reaches the
 * manager's static methods by name, so one test body works against any of the classes as long as
 * they share those method names.
 */
package com.prinemex.lumba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The five playlist managers are copies of one service with their own action prefix, so every
 * test runs once per manager, through the service's own intents, broadcasts and readStatus.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extras use one fixed prefix for every manager, while actions and broadcasts use the
     * per-manager prefix built in the constructor.
     */
    private static final String EXTRA = "com.prinemex.lumba.PlaylistManager.extra.";

    /**
     * Each row holds the class under test and the tag its prefix is built from; name = "{1}"
     * labels each run with that tag.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[][] {
                {PlaylistManager.class, "51d5d623e6"},
                {Audioplayer_1589781575_2e81b67d61_PlaylistManager.class, "2e81b67d61"},
                {Audioplayer_1589781575_859ae28182_PlaylistManager.class, "859ae28182"},
                {Audioplayer_1589781575_93a107828e_PlaylistManager.class, "93a107828e"},
                {Audioplayer_1589781575_e3b9971371_PlaylistManager.class, "e3b9971371"}});
    }

    private final Class<? extends IntentService> type;
    private final String prefix;
    private Application app;
    private ServiceController<? extends IntentService> controller;
    private IntentService service;
    /**
     * Filled by the receiver in arrival order and cleared by handle, so each assertion sees only
     * the broadcasts of the most recent intent.
     */
    private final List<Intent> received = new ArrayList<>();

    public PlaylistManagerTest(Class<? extends IntentService> type, String tag) {
        this.type = type;
        // For example, tag "2e81b67d61" gives
        // "com.prinemex.lumba.Audioplayer_1589781575_2e81b67d61.PlaylistManager.", and then
        // "action.LOAD" or "broadcast.ERROR" is appended to that.
        this.prefix = "com.prinemex.lumba.Audioplayer_1589781575_" + tag + ".PlaylistManager.";
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // create() runs only onCreate and starts nothing; intents reach the service later through
        // handle.
        controller = Robolectric.buildService(type).create();
        service = controller.get();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        // An intent that carries no categories still matches a filter that lists one, so this does
        // not block broadcasts sent without CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers through the main looper, not during sendBroadcast, which
        // is why handle idles the looper before the assertions run.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The current playlist is reached through static methods, so it outlives a single test and
        // must be reset. The cast makes args a one-element array holding null; a bare null would
        // make args itself null and break call.
        call("setCurrentPlaylist", (Playlist) null);
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    @Test
    public void expandAndSaveThenLoadReadsTheSameTracksBackFresh() throws Exception {
        Playlist source = new Playlist();
        source.id = "pl-1";
        source.name = "Source";
        source.author = "An Author";
        call("setCurrentPlaylist", source);
        String file = new File(app.getFilesDir(), "expanded.json").getAbsolutePath();

        // Each of the four framework string arrays supplies one field per track.
        // SAVE_AFTER_EXPANDING makes this single intent also write the file, so two broadcasts are
        // expected, in that order.
        handle(new Intent(prefix + "action.EXPAND", null, app, type)
                .putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.organizationTypes)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.imProtocols)
                .putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertBroadcasts("PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = (Playlist) call("getCurrentPlaylist");
        // The player is handed the expanded playlist, so PLAY reaches its last track.
        int last = expanded.tracks.size() - 1;
        DataSource lastTrack = DataSource.toDataSource(expanded.tracks.get(last).url);
        // ShadowMediaPlayer needs media info registered for a data source before it can be
        // prepared: 60000 ms of duration and 0 ms of preparation delay.
        ShadowMediaPlayer.addMediaInfo(lastTrack, new ShadowMediaPlayer.MediaInfo(60000, 0));
        SoundboardService player = Robolectric.buildService(SoundboardService.class).create().get();
        // Flags 0 and start id 1 are passed straight to onStartCommand, with no real service start
        // involved.
        player.onStartCommand(new Intent("com.prinemex.lumba.soundboard.action.PLAY")
                .putExtra(AudioService.EXTRA_TRACK, last), 0, 1);
        assertNotNull(player.playerController);
        assertEquals(lastTrack, shadowOf(player.playerController.mediaPlayer).getDataSource());

        // Clearing the playlist first means the load has to rebuild it from the file rather than
        // find it already set.
        call("setCurrentPlaylist", (Playlist) null);
        // The PlaylistManager class names its load-intent factory newLoadIntent, while the other
        // managers name it createLoadIntent.
        handle((Intent) call(type == PlaylistManager.class ? "newLoadIntent" : "createLoadIntent", app, file));
        assertBroadcasts("PLAYLIST_LOADED");
        // The id set on the source playlist comes back in the broadcast, which shows it survived
        // the save and the load.
        assertEquals("pl-1", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        // A successful load reports FRESH, not the SAVED status left by the earlier save.
        assertEquals(PlaylistStatus.FRESH, status());

        Playlist loaded = (Playlist) call("getCurrentPlaylist");
        assertEquals("An Author", loaded.author);
        String[] files = app.getResources().getStringArray(android.R.array.emailAddressTypes);
        String[] titles = app.getResources().getStringArray(android.R.array.organizationTypes);
        String[] texts = app.getResources().getStringArray(android.R.array.postalAddressTypes);
        String[] types = app.getResources().getStringArray(android.R.array.imProtocols);
        // The first assertion in the loop checks that expansion paired the arrays index by index;
        // the second checks that every field survived the write and the read.
        assertEquals(files.length, loaded.tracks.size());
        for (int i = 0; i < files.length; i++) {
            // The titles array is one shorter than the files, so the last title is blank.
            assertEquals(files[i] + "|" + (i < titles.length ? titles[i] : "") + "|" + texts[i] + "|" + types[i],
                    fields(expanded.tracks.get(i)));
            assertEquals(fields(expanded.tracks.get(i)), fields(loaded.tracks.get(i)));
        }
    }

    /**
     * Joins the four fields with "|" so that a single assertEquals compares a whole track, as in
     * "url|title|description|type".
     */
    private static String fields(AudioItem track) {
        return track.url + "|" + track.title + "|" + track.description + "|" + track.type;
    }

    @Test
    public void loadReportsStaleNotFoundAndErrors() throws Exception {
        Playlist one = new Playlist();
        one.tracks.add(new AudioItem("http://127.0.0.1/a.mp3", "A"));
        call("setCurrentPlaylist", one);
        File file = new File(app.getFilesDir(), "old.json");
        handle(new Intent(prefix + "action.SAVE", null, app, type)
                .putExtra(EXTRA + "FILENAME", file.getAbsolutePath()));
        assertBroadcasts("PLAYLIST_SAVED");

        // Moves the file's modification time back two days (172800000 ms), which is twice the
        // one-day MAX_AGE_MILLISECS given to the next load, so the load reports STALE.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        // putExtra overwrites the 0 that load() already set for the same key.
        handle(load(file.getAbsolutePath()).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        assertNotLoaded(PlaylistStatus.STALE);

        handle(load(new File(app.getFilesDir(), "missing.json").getAbsolutePath()));
        assertNotLoaded(PlaylistStatus.NOT_FOUND);

        // The file exists but does not parse, so this case ends with PLAYLIST_NOT_LOADED and
        // ERROR_LOADING, not NOT_FOUND.
        File bad = new File(app.getFilesDir(), "bad.json");
        try (FileWriter out = new FileWriter(bad)) {
            out.write("not a playlist");
        }
        handle(load(bad.getAbsolutePath()));
        assertNotLoaded(PlaylistStatus.ERROR_LOADING);

        // An empty file name produces an ERROR broadcast instead of PLAYLIST_NOT_LOADED, although
        // the status is still ERROR_LOADING.
        handle(load(""));
        assertBroadcasts("ERROR");
        assertEquals(PlaylistStatus.ERROR_LOADING.name(), received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void expandOrSaveWithoutPlaylistFails() {
        // setUp left no current playlist, so EXPAND and then SAVE each fail, and each records its
        // own error status.
        handle(new Intent(prefix + "action.EXPAND", null, app, type));
        assertBroadcasts("ERROR");
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());

        handle(new Intent(prefix + "action.SAVE", null, app, type)
                .putExtra(EXTRA + "FILENAME", new File(app.getFilesDir(), "none.json").getAbsolutePath()));
        assertBroadcasts("ERROR");
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    @Test
    public void cancelMakesTheNextLoadAndExpandCancelled() {
        Playlist one = new Playlist();
        one.tracks.add(new AudioItem("http://127.0.0.1/a.mp3", "A"));
        call("setCurrentPlaylist", one);
        String file = new File(app.getFilesDir(), "c.json").getAbsolutePath();
        handle(new Intent(prefix + "action.SAVE", null, app, type).putExtra(EXTRA + "FILENAME", file));
        assertBroadcasts("PLAYLIST_SAVED");

        // CANCEL goes through onStartCommand, where incoming intents arrive, not through handle;
        // the test expects it to affect the LOAD and the EXPAND handled after it.
        service.onStartCommand(new Intent(prefix + "action.CANCEL", null, app, type), 0, 1);
        call("setCurrentPlaylist", (Playlist) null);
        handle(load(file));
        assertBroadcasts("ERROR");
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        // A cancelled load leaves the current playlist unset.
        assertNull(call("getCurrentPlaylist"));

        // The playlist is set again so that EXPAND fails because of the cancel, not because no
        // playlist exists, which would give ERROR_EXPANDING instead.
        call("setCurrentPlaylist", one);
        handle(new Intent(prefix + "action.EXPAND", null, app, type));
        assertBroadcasts("ERROR");
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    /**
     * Builds a LOAD intent with MAX_AGE_MILLISECS set to 0; callers can replace that value by
     * putting the extra again.
     */
    private Intent load(String file) {
        return new Intent(prefix + "action.LOAD", null, app, type).putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
    }

    /** Runs the intent as the service's worker would, then delivers its broadcasts. */
    private void handle(Intent intent) {
        // Clearing first keeps broadcasts left over from the previous intent out of this intent's
        // assertions.
        received.clear();
        try {
            // getDeclaredMethod looks only at the class itself, so every manager class must
            // declare its own onHandleIntent; setAccessible allows calling it even though it is
            // protected.
            Method m = type.getDeclaredMethod("onHandleIntent", Intent.class);
            m.setAccessible(true);
            m.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            // InvocationTargetException is a ReflectiveOperationException too, so an exception
            // thrown inside onHandleIntent also fails the test here.
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertBroadcasts(String... names) {
        List<String> actions = new ArrayList<>();
        for (Intent i : received) {
            // Strips the prefix and "broadcast." from each action, so prefix + "broadcast.ERROR"
            // becomes "ERROR"; comparing the two lists checks both order and count.
            actions.add(i.getAction().substring(prefix.length() + "broadcast.".length()));
        }
        assertEquals(Arrays.asList(names), actions);
    }

    private void assertNotLoaded(PlaylistStatus expected) {
        assertBroadcasts("PLAYLIST_NOT_LOADED");
        // The STATUS extra carries the enum constant's name, not the enum value.
        assertEquals(expected.name(), received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(expected, status());
    }

    private PlaylistStatus status() {
        return (PlaylistStatus) call("readStatus", app);
    }

    /** Calls one of the manager's own static methods by name. */
    private Object call(String name, Object... args) {
        // The first declared method whose name and parameter count match is used. Argument types
        // are not checked here; invoke throws IllegalArgumentException when they do not fit.
        for (Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    // The null receiver means only static methods can be called this way.
                    return m.invoke(null, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no " + name);
    }
}
