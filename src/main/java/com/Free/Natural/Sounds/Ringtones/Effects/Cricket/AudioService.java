package com.Free.Natural.Sounds.Ringtones.Effects.Cricket;

/**
 * Stand-in for the app's audio player, which is not part of this code. It only keeps the playlist
 * that the playlist manager hands it.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
