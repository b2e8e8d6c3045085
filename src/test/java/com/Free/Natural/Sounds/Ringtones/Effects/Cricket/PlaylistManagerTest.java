/*
 * Drives the playlist manager through intents: expanding the current playlist from resource
 * arrays, saving and loading it, cancelling, and the refusals and errors for stale, missing,
 * unreadable or absent input. Each test starts with a fresh host listening for the manager's
 * broadcasts. It also sets a current playlist with only the id "crickets" and the name "Crickets",
 * through the static setCurrentPlaylist that the manager reads and replaces. Results are checked
 * from the STATUS and other extras of broadcasts, from getStatus and the busy flags, and from
 * getCurrentPlaylist.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cricket;

import static com.Free.Natural.Sounds.Ringtones.Effects.Cricket.Audioplayer_1600811635_ffcfd7f508_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.OutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private AndroidHost host;

    @Before
    public void setUp() {
        host = new AndroidHost(PLAYLIST_LOADED_EXPANDED_OR_SAVED, PLAYLIST_NOT_LOADED_OR_EXPANDED, PLAYLIST_EXPANDED, PLAYLIST_SAVED, ERROR);
        // Set before every test, since the current playlist is static and expand works on it.
        setCurrentPlaylist(new Playlist.Builder("crickets", "Crickets").build());
    }

    private Intent intent(String action) {
        return new Intent(action, null, host.app, Audioplayer_1600811635_ffcfd7f508_PlaylistManager.class);
    }

    /**
     * The four arrays describe the tracks' files, titles, descriptions and types; with the app's
     * resources the expanded playlist has three tracks.
     */
    private Intent expand() {
        return intent(EXPAND)
                .putExtra(FILES_RES_ID, R.array.playlist_files)
                .putExtra(TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(TRACK_TYPES_RES_ID, R.array.playlist_track_types);
    }

    private String awaitStatus(String action) {
        return host.awaitBroadcast(action).getStringExtra(STATUS);
    }

    @Test
    public void expandAddsTheTracksAndSavesThem() {
        // With SAVE_AFTER_EXPANDING, one request gives both PLAYLIST_EXPANDED and PLAYLIST_SAVED
        // and leaves the status SAVED.
        host.start(expand().putExtra(SAVE_AFTER_EXPANDING, true).putExtra(FILENAME, "expanded.json"));
        assertEquals("crickets", host.awaitBroadcast(PLAYLIST_EXPANDED).getStringExtra(PLAYLIST_ID));
        assertEquals("expanded.json", host.awaitBroadcast(PLAYLIST_SAVED).getStringExtra(FILENAME));
        Playlist expanded = getCurrentPlaylist();
        assertEquals(3, expanded.tracks.size());
        assertEquals("Crickets at Night", expanded.tracks.get(1).title);
        assertEquals("sound", expanded.tracks.get(1).type);
        assertEquals(PlaylistStatus.SAVED, getStatus(host.app));
        // The expanded playlist is also the one held in AudioService's static playlist.
        assertEquals(expanded, AudioService.playlist);
    }

    @Test
    public void saveThenLoadGivesThePlaylistBack() {
        host.start(expand());
        host.awaitBroadcast(PLAYLIST_EXPANDED);
        host.start(intent(SAVE).putExtra(FILENAME, "saved.json"));
        host.awaitBroadcast(PLAYLIST_SAVED);

        // Cleared so the checks below show the playlist came back from the file.
        setCurrentPlaylist(null);
        host.start(createLoadIntent(host.app, "saved.json"));
        assertEquals("crickets", host.awaitBroadcast(PLAYLIST_LOADED_EXPANDED_OR_SAVED).getStringExtra(PLAYLIST_ID));
        assertEquals(PlaylistStatus.FRESH, getStatus(host.app));
        // After a finished load, none of the busy flags is still set.
        assertFalse(isLoading(host.app) || isSaving(host.app) || isExpanding(host.app));
        Playlist loaded = getCurrentPlaylist();
        assertEquals("Crickets", loaded.name);
        assertEquals("cricket_rain.mp3", loaded.tracks.get(2).file);
        assertEquals("Crickets under a light rain", loaded.tracks.get(2).description);
    }

    @Test
    public void cancelStopsTheRequestsThatFollow() {
        // The cancel arrives before any work exists, and each of the two requests after it ends
        // with its cancelled status and one broadcast.
        host.start(intent(CANCEL_LOADING_OR_EXPANDING));
        host.start(expand());
        assertEquals("CANCELLED_EXPANDING", awaitStatus(ERROR));
        host.start(createLoadIntent(host.app, "any.json"));
        // Two in all: the expand's ERROR first, then the load's answer.
        host.await("the load", () -> host.received.size() == 2);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, getStatus(host.app));
        assertEquals("CANCELLED_LOADING", host.received.get(1).getStringExtra(STATUS));
    }

    @Test
    public void loadOfAPlaylistThatIsTooOldOrMissingIsRefused() throws Exception {
        host.start(intent(SAVE).putExtra(FILENAME, "old.json"));
        host.awaitBroadcast(PLAYLIST_SAVED);
        // Sleeping 20 ms makes the saved playlist older than the 10 ms MAX_AGE_MILLISECS given to
        // the load, so it is refused as STALE.
        Thread.sleep(20);
        host.start(intent(LOAD).putExtra(FILENAME, "old.json").putExtra(MAX_AGE_MILLISECS, 10L));
        assertEquals("STALE", awaitStatus(PLAYLIST_NOT_LOADED_OR_EXPANDED));

        host.received.clear();
        // A file that was never written gives NOT_FOUND and no loaded broadcast.
        host.start(createLoadIntent(host.app, "missing.json"));
        assertEquals("NOT_FOUND", awaitStatus(PLAYLIST_NOT_LOADED_OR_EXPANDED));
        assertNull(host.last(PLAYLIST_LOADED_EXPANDED_OR_SAVED));
    }

    @Test
    public void unreadablePlaylistIsAnErrorLoading() throws Exception {
        try (OutputStream out = host.app.openFileOutput("broken.json", 0)) {
            // A cut-off JSON object, so the file exists but cannot be parsed, giving ERROR_LOADING
            // rather than NOT_FOUND.
            out.write("{\"id\":".getBytes());
        }
        host.start(createLoadIntent(host.app, "broken.json"));
        assertEquals("ERROR_LOADING", awaitStatus(PLAYLIST_NOT_LOADED_OR_EXPANDED));
    }

    @Test
    public void saveWithoutAFileNameIsAnError() {
        // SAVE with no FILENAME extra; exactly one broadcast, an ERROR with ERROR_SAVING, is
        // expected.
        host.start(intent(SAVE));
        assertEquals("ERROR_SAVING", awaitStatus(ERROR));
        assertTrue(host.received.size() == 1);
    }

    @Test
    public void expandWithoutACurrentPlaylistIsAnError() {
        // With no current playlist, expand has nothing to add tracks to.
        setCurrentPlaylist(null);
        host.start(expand());
        assertEquals("ERROR_EXPANDING", awaitStatus(ERROR));
        assertNull(host.last(PLAYLIST_EXPANDED));
    }
}
