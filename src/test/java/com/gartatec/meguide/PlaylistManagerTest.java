/*
 * Tests the playlist manager by calling onHandleIntent directly and checking the one local
 * broadcast each intent yields, by its action and EXTRA_STATUS, along with the playlist the
 * manager holds and hands to the audio service. setUp records the five manager broadcasts, creates
 * the service, clears any playlist kept from an earlier test and saves a two-track playlist as
 * walk.playlist. Expansion takes its track data from Android's own string arrays, so the expected
 * tracks are read from the same arrays. A subclass sends a CANCEL midway through an expand to
 * check that the cancel is seen before tracks are set.
 */
package com.gartatec.meguide;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions are PREFIX + "action." + name and broadcasts PREFIX + "broadcast." + name.
     */
    static final String PREFIX = PlaylistManager.getPrefix();
    static final String EXTRA = "com.gartatec.meguide.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private PlaylistManager manager;

    @Before
    public void setUp() throws Exception {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        LocalBroadcastManager.getInstance(this.app).registerReceiver(this.receiver, filter);
        this.manager = Robolectric.buildService(PlaylistManager.class).create().get();
        // The loaded playlist is static and outlives a test, so each test starts with none.
        PlaylistManager.setLoadedPlaylist(null);
        // A saved playlist of two tracks.
        Playlist walk = new Playlist.Expander("walk-1", "Walk")
                .setTracks(new String[] {"a.mp3", "b.mp3"}, new String[] {"A", "B"}, new String[] {"", ""}, new String[] {"audio", "audio"})
                .build();
        // Saved to the app's files directory, where the load intent reads it by name.
        new Playlist.Loader(walk).save(this.app, "walk.playlist");
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(this.app).unregisterReceiver(this.receiver);
    }

    /** Plays the worker thread's part: handles the intent as onStartCommand queues it. */
    private Intent handle(Intent intent) {
        this.broadcasts.clear();
        // Called on the test thread instead of the worker thread; idling then delivers the local
        // broadcast.
        this.manager.onHandleIntent(intent);
        shadowOf(getMainLooper()).idle();
        // Each intent handled here must send exactly one broadcast.
        assertEquals(1, this.broadcasts.size());
        return this.broadcasts.get(0);
    }

    private Intent action(String action) {
        return new Intent(PREFIX + "action." + action);
    }

    private static String name(Intent broadcast) {
        // Last action segment plus status, e.g. "PLAYLIST_NOT_LOADED NOT_FOUND"; the status reads
        // "null" when the extra is absent.
        return broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1)
                + " " + broadcast.getStringExtra(PlaylistManager.EXTRA_STATUS);
    }

    private Intent load(String file) {
        return handle(PlaylistManager.buildLoadIntent(this.app, file));
    }

    @Test
    public void loadReadsThePlaylistAndHandsItToTheAudioService() {
        Intent loaded = load("walk.playlist");
        assertEquals("PLAYLIST_LOADED null", name(loaded));
        assertEquals("walk-1", loaded.getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist playlist = PlaylistManager.getLoadedPlaylist();
        assertEquals("B", playlist.tracks.get(1).title);
        assertSame(playlist, AudioService.playlist);
    }

    @Test
    public void loadFailuresAreReported() throws Exception {
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", name(load("absent.playlist")));
        // An empty file name is an error rather than a missing file.
        assertEquals("ERROR ERROR_LOADING", name(load("")));
        // The 20 ms sleep makes the saved file older than the 5 ms MAX_AGE below, so the load
        // reports STALE and leaves no playlist loaded.
        Thread.sleep(20);
        Intent stale = PlaylistManager.buildLoadIntent(this.app, "walk.playlist")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L);
        assertEquals("PLAYLIST_NOT_LOADED STALE", name(handle(stale)));
        assertNull(PlaylistManager.getLoadedPlaylist());
    }

    private Intent expand() {
        // The four framework arrays give files, titles, descriptions and track types; the expand
        // builds one track per file entry, as checked against the files array's length.
        return action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.phoneTypes)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.imProtocols);
    }

    @Test
    public void expandBuildsTracksFromArraysAndSaves() throws Exception {
        load("walk.playlist");
        String[] files = this.app.getResources().getStringArray(android.R.array.emailAddressTypes);
        String[] titles = this.app.getResources().getStringArray(android.R.array.phoneTypes);
        Intent expand = expand()
                .putExtra(EXTRA + "FILENAME", "expanded.playlist")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        this.broadcasts.clear();
        // Called directly rather than through handle, since this intent sends two broadcasts:
        // EXPANDED, then SAVED.
        this.manager.onHandleIntent(expand);
        shadowOf(getMainLooper()).idle();
        assertEquals("PLAYLIST_EXPANDED null", name(this.broadcasts.get(0)));
        assertEquals("PLAYLIST_SAVED null", name(this.broadcasts.get(1)));

        Playlist expanded = PlaylistManager.getLoadedPlaylist();
        assertEquals("walk-1", expanded.id);
        assertEquals(files.length, expanded.tracks.size());
        assertEquals(titles[0], expanded.tracks.get(0).title);
        assertSame(expanded, AudioService.playlist);
        // Reloads the saved file to check that the expanded tracks, not the original two, were
        // written.
        assertEquals(files[1], new Playlist(loaderOf("expanded.playlist"), this.app).tracks.get(1).file);
    }

    private Playlist.Loader loaderOf(String file) throws Exception {
        Playlist.Loader loader = new Playlist.Loader();
        loader.load(this.app, file);
        return loader;
    }

    @Test
    public void saveWritesTheLoadedPlaylistOrFails() throws Exception {
        // SAVE with nothing loaded fails, and after a load SAVE without a FILENAME also fails.
        assertEquals("ERROR ERROR_SAVING", name(handle(action("SAVE").putExtra(EXTRA + "FILENAME", "copy.playlist"))));
        load("walk.playlist");
        assertEquals("PLAYLIST_SAVED null", name(handle(action("SAVE").putExtra(EXTRA + "FILENAME", "copy.playlist"))));
        assertEquals("walk-1", new Playlist(loaderOf("copy.playlist"), this.app).id);
        assertEquals("ERROR ERROR_SAVING", name(handle(action("SAVE"))));
    }

    @Test
    public void cancelledServiceReportsLoadAsCancelled() {
        // The CANCEL goes through onStartCommand, as from the main thread; the next load is then
        // reported as cancelled.
        this.manager.onStartCommand(action("CANCEL"), 0, 1);
        assertEquals("ERROR CANCELLED_LOADING", name(load("walk.playlist")));
    }

    /** A manager that gets a CANCEL, as from the main thread, while an expand reads its arrays. */
    public static class CancelledWhileReading extends PlaylistManager {
        /**
         * One-shot: set only after the load, so that the cancel fires during the expand and not
         * before it.
         */
        boolean armed;

        @Override
        public Resources getResources() {
            Resources r = super.getResources();
            // A Resources with the same assets, metrics and configuration, overriding only
            // getStringArray.
            return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    if (CancelledWhileReading.this.armed) {
                        // Cleared before sending the cancel, so it fires once, on the first array
                        // read.
                        CancelledWhileReading.this.armed = false;
                        CancelledWhileReading.this.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
                    }
                    return super.getStringArray(id);
                }
            };
        }
    }

    @Test
    public void cancelBeforeTheTracksAreSetCancelsTheExpand() {
        CancelledWhileReading cancelling = Robolectric.buildService(CancelledWhileReading.class).create().get();
        this.manager = cancelling;
        load("walk.playlist");
        cancelling.armed = true;
        assertEquals("ERROR CANCELLED_EXPANDING", name(handle(expand())));
    }

    @Test
    public void statusChecksAnswerFromAnyContext() throws Exception {
        try (OutputStream out = this.app.openFileOutput("junk.playlist", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes());
        }
        // A file that is not a playlist fails the loader, and the status is left as LOADING.
        assertEquals("PLAYLIST_NOT_LOADED LOADING", name(load("junk.playlist")));
        // Status is kept in shared preferences, so a different Context reads the same status.
        ContextWrapper other = new ContextWrapper(this.app);
        assertTrue(PlaylistManager.isLoading(other));
        assertFalse(PlaylistManager.isSaving(other));
        assertFalse(PlaylistManager.isExpanding(other));
    }
}
