/*
 * Builds a host listening for every cache broadcast and the playlist manager's three outcome
 * actions. It starts AudioCacheService, asks it to load audio_cache.json, and asks the playlist
 * manager to load playlist.json. Once at least two broadcasts are in, it prints each one's action
 * and extras. Nothing is asserted: the run fails only if a start throws or ten seconds pass with
 * fewer than two broadcasts.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cricket;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command (mvn -B test -Dtest=AppStart): Robolectric stands in for Android.
 * Starts AudioCacheService and the playlist manager by intent, as Android does from the manifest,
 * and prints what they broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Prefix shared by the cache service's names; action. and broadcast. parts are appended to it.
     */
    private static final String CACHE = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.AudioCache.";

    @Test
    public void start() {
        AndroidHost host = new AndroidHost(CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.DELETED",
                CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.DOWNLOADING", CACHE + "broadcast.STATUS_CHANGE",
                CACHE + "broadcast.CANCELLED", CACHE + "broadcast.ERROR", CACHE + "broadcast.LOADED", CACHE + "broadcast.SAVED",
                Audioplayer_1600811635_ffcfd7f508_PlaylistManager.PLAYLIST_LOADED_EXPANDED_OR_SAVED,
                Audioplayer_1600811635_ffcfd7f508_PlaylistManager.PLAYLIST_NOT_LOADED_OR_EXPANDED,
                Audioplayer_1600811635_ffcfd7f508_PlaylistManager.ERROR);
        host.start(new Intent(CACHE + "action.START", null, host.app, AudioCacheService.class));
        System.out.println("AudioCacheService started");
        host.start(new Intent(CACHE + "action.LOAD_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "audio_cache.json"));
        host.start(Audioplayer_1600811635_ffcfd7f508_PlaylistManager.createLoadIntent(host.app, "playlist.json"));
        // The count does not check which service sent what, so two broadcasts from one service
        // also end the wait.
        host.await("both services to answer", () -> host.received.size() >= 2);
        for (Intent intent : host.received) {
            System.out.println(intent.getAction() + " " + intent.getExtras());
        }
    }
}
