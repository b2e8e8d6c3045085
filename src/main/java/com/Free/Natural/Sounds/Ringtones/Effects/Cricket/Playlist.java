package com.Free.Natural.Sounds.Ringtones.Effects.Cricket;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its id and name, its settings, options, metadata and extras, and its tracks. It is
 * made by Builder, and written to and read from the app's files by FileTask.
 */
public class Playlist {
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        public Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public final String id;
    public final String name;
    public final JSONObject settings;
    public final JSONObject options;
    public final JSONObject metadata;
    public final JSONObject extras;
    public final List<Track> tracks;

    private Playlist(String id, String name, JSONObject settings, JSONObject options, JSONObject metadata,
                     JSONObject extras, List<Track> tracks) {
        this.id = id;
        this.name = name;
        this.settings = settings;
        this.options = options;
        this.metadata = metadata;
        this.extras = extras;
        this.tracks = Collections.unmodifiableList(new ArrayList<Track>(tracks));
    }

    /**
     * The playlist that the task has loaded.
     */
    Playlist(FileTask task, Context context) {
        this(task.playlist.id, task.playlist.name, task.playlist.settings, task.playlist.options,
                task.playlist.metadata, task.playlist.extras, task.playlist.tracks);
    }

    private JSONObject toJson() throws JSONException {
        JSONArray trackArray = new JSONArray();
        for (Track track : tracks) {
            trackArray.put(new JSONObject()
                    .put("file", track.file)
                    .put("title", track.title)
                    .put("description", track.description)
                    .put("type", track.type));
        }
        return new JSONObject()
                .put("id", id)
                .put("name", name)
                .put("settings", settings)
                .put("options", options)
                .put("metadata", metadata)
                .put("extras", extras)
                .put("tracks", trackArray);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        JSONArray trackArray = json.getJSONArray("tracks");
        List<Track> tracks = new ArrayList<Track>();
        for (int i = 0; i < trackArray.length(); i++) {
            JSONObject track = trackArray.getJSONObject(i);
            tracks.add(new Track(track.getString("file"), track.getString("title"),
                    track.getString("description"), track.getString("type")));
        }
        return new Playlist(json.getString("id"), json.getString("name"), json.optJSONObject("settings"),
                json.optJSONObject("options"), json.optJSONObject("metadata"), json.optJSONObject("extras"), tracks);
    }

    /**
     * The state of a FileTask or a Builder, which the playlist manager reads and sets from another
     * thread.
     */
    abstract static class Task {
        public enum State {
            PENDING,
            RUNNING,
            FINISHED,
            CANCELLED,
            FAILED
        }

        public volatile State state = State.PENDING;

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        void start() {
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
        }
    }

    /**
     * Reads a playlist from, or writes one to, a file in the app's files folder, together with the
     * time it was saved. The playlist manager cancels a task by setting its state from another
     * thread.
     */
    public static class FileTask extends Task {
        public long timestamp;
        private Playlist playlist;

        public FileTask() {
        }

        public FileTask(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file, and IOException when it can't
         * be read as a playlist.
         */
        public void load(Context context, String filename) throws IOException {
            start();
            try {
                File file = context.getFileStreamPath(filename);
                byte[] data = new byte[(int) file.length()];
                DataInputStream in = new DataInputStream(new FileInputStream(file));
                try {
                    in.readFully(data);
                } finally {
                    in.close();
                }
                JSONObject json = new JSONObject(new String(data, "UTF-8"));
                Playlist loaded = fromJson(json);
                if (!isCancelled()) {
                    timestamp = json.getLong("timestamp");
                    playlist = loaded;
                    state = State.FINISHED;
                }
            } catch (JSONException ex) {
                state = State.FAILED;
                throw new IOException(ex);
            } catch (IOException ex) {
                state = State.FAILED;
                throw ex;
            }
        }

        public void save(Context context, String filename) throws IOException {
            start();
            try {
                timestamp = System.currentTimeMillis();
                byte[] data = playlist.toJson().put("timestamp", timestamp).toString().getBytes("UTF-8");
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                state = State.FINISHED;
            } catch (JSONException ex) {
                state = State.FAILED;
                throw new IOException(ex);
            } catch (IOException ex) {
                state = State.FAILED;
                throw ex;
            }
        }
    }

    /**
     * Makes a playlist from an id, a name, its settings, options, metadata and extras, and tracks
     * given as four parallel arrays. The playlist manager cancels it from another thread.
     */
    public static class Builder extends Task {
        public JSONObject settings = new JSONObject();
        public JSONObject options = new JSONObject();
        public JSONObject metadata = new JSONObject();
        public JSONObject extras = new JSONObject();
        private final String id;
        private final String name;
        private final List<Track> tracks = new ArrayList<Track>();

        public Builder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        /**
         * Adds one track for each index of the arrays. Arrays of different lengths fail the
         * builder, and build then gives null.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            start();
            if ((files.length != titles.length) || (files.length != descriptions.length) || (files.length != trackTypes.length)) {
                state = State.FAILED;
                return this;
            }
            for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * The playlist, or null when the builder failed or was cancelled.
         */
        public Playlist build() {
            if ((state == State.FAILED) || isCancelled()) {
                return null;
            }
            state = State.FINISHED;
            return new Playlist(id, name, settings, options, metadata, extras, tracks);
        }
    }
}
