/*
 * Fetches one URL into one file on the service's worker thread. onHandleIntent announces
 * DOWNLOADING and opens an HttpURLConnection, adding the Accept header when one is given. It
 * rejects non-200 replies and listed MIME types. It then copies the body in 16384-byte reads and
 * broadcasts the running and total byte counts after each read. A cancelled or failed download
 * deletes the partial file. Every broadcast passes through broadcast, which copies in all the
 * request's extras.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cricket;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads EXTRA_FROM_URI to EXTRA_TO_PATH, sending EXTRA_ACCEPT_HEADER and refusing a response
 * whose type is in EXTRA_UNACCEPTABLE_MIME_TYPES. It broadcasts DOWNLOADING, PROGRESS, then
 * DOWNLOADED, CANCELLED or ERROR, each with all the extras it was given.
 */
public class FileDownloader extends IntentService {
    private static final String BRDC_DOWNLOADED = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.FileDownloader.broadcast.DOWNLOADED";
    private static final String BRDC_DOWNLOADING = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.FileDownloader.broadcast.DOWNLOADING";
    private static final String BRDC_PROGRESS = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.FileDownloader.broadcast.PROGRESS";
    private static final String BRDC_CANCELLED = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.FileDownloader.broadcast.CANCELLED";
    private static final String BRDC_ERROR = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.FileDownloader.broadcast.ERROR";

    private static final String EXTRA_PROGRESS_BYTES = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.extra.TOTAL_BYTES";
    private static final String EXTRA_ACCEPT_HEADER = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Set by onDestroy and read by the copy loop on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // The target is resolved before any network work, so each failure path below can delete
        // it.
        File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // DOWNLOADING goes out before connecting, so receivers hear it even when the connection
        // then fails.
        broadcast(intent, new Intent(BRDC_DOWNLOADING));
        HttpURLConnection connection = null;
        try {
            // A malformed URL throws MalformedURLException, an IOException, and so ends in the
            // ERROR broadcast.
            connection = (HttpURLConnection) new URL(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status other than 200 fails with its code and message, for example "404 Not
            // Found".
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if ((type != null) && (unacceptable != null)) {
                // Parameters and case are dropped, so "Audio/MPEG; charset=x" becomes
                // "audio/mpeg"; entries in the list must be lower case to match.
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType);
                }
            }

            // getContentLength gives -1 when the length is unknown, so TOTAL_BYTES can be -1.
            long total = connection.getContentLength();
            long progress = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[16384];
                int count;
                // Cancellation is checked before each read, so at most one read finishes after
                // onDestroy.
                while (!cancelled && ((count = in.read(buffer)) != -1)) {
                    out.write(buffer, 0, count);
                    progress += count;
                    // One PROGRESS broadcast goes out per read, and a read may return fewer bytes
                    // than the buffer holds.
                    broadcast(intent, new Intent(BRDC_PROGRESS)
                            .putExtra(EXTRA_PROGRESS_BYTES, progress)
                            .putExtra(EXTRA_TOTAL_BYTES, total));
                }
            } finally {
                // Both streams are closed even when the copy throws.
                out.close();
                in.close();
            }
            if (cancelled) {
                // A cancelled download leaves no partial file behind.
                file.delete();
                broadcast(intent, new Intent(BRDC_CANCELLED));
            } else {
                broadcast(intent, new Intent(BRDC_DOWNLOADED));
            }
        } catch (IOException ex) {
            // Rejected statuses and types land here too; the partial file is removed and the
            // exception message travels in EXTRA_ERROR_MESSAGE.
            file.delete();
            broadcast(intent, new Intent(BRDC_ERROR).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, ex.getMessage()));
        } finally {
            if (connection != null) {
                // The connection is released in finally, whether the download succeeded, failed or
                // was cancelled.
                connection.disconnect();
            }
        }
    }

    private void broadcast(Intent request, Intent broadcast) {
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied after the broadcast's own, so a key present in both
        // takes the request's value.
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // Setting the flag before super.onDestroy stops the copy loop at its next check.
        cancelled = true;
        super.onDestroy();
    }
}
