package com.Free.Natural.Sounds.Ringtones.Effects.Cricket;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path it is executed with off the main thread, then reports on the main
 * thread whether it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleted(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return (paths.length > 0) && (paths[0] != null) && new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) {
            callback.onDeleted(deleted);
        }
    }
}
