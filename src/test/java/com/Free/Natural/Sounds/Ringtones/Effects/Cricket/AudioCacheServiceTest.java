/*
 * Checks AudioCacheService against an HTTP server on the loopback address: downloads, refused
 * downloads, deletes, saving and loading the cache file, switching cache files, and the
 * AudioCacheMap capacity limit. Each test gets its own server on a free port and its own
 * AndroidHost listening for the cache broadcasts. Services are reached either by explicit intents
 * built from the action prefix, or by bind, which calls onBind directly and uses the binder's
 * service. Most tests wait for a broadcast, then check its extras, the item's state in the service
 * and the files on disk.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cricket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.";
    private static final String DOWNLOADING = P + "AudioCache.broadcast.DOWNLOADING";
    private static final String DOWNLOADED = P + "AudioCache.broadcast.DOWNLOADED";
    private static final String ALREADY_IN_CACHE = P + "AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String DELETED = P + "AudioCache.broadcast.DELETED";
    private static final String STATUS_CHANGE = P + "AudioCache.broadcast.STATUS_CHANGE";
    private static final String ERROR = P + "AudioCache.broadcast.ERROR";
    private static final String LOADED = P + "AudioCache.broadcast.LOADED";
    private static final String SAVED = P + "AudioCache.broadcast.SAVED";
    /**
     * Every response carries this body, whatever the path or status, so a downloaded file can be
     * compared byte for byte.
     */
    private static final byte[] SOUND = "chirp chirp chirp".getBytes();

    private HttpServer server;
    private AndroidHost host;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url reads back; backlog 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths ending in .html are served as HTML and everything else as audio/mpeg; the HTML
            // case is the download that gets refused.
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Any path containing "missing" gets 404, yet the body is still sent with its declared
            // length.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, SOUND.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SOUND);
            }
        });
        server.start();
        host = new AndroidHost(DOWNLOADING, DOWNLOADED, ALREADY_IN_CACHE, DELETED, STATUS_CHANGE, ERROR, LOADED, SAVED);
    }

    @After
    public void tearDown() {
        // Stopped with no delay, so the port is freed before the next test.
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private Intent action(String action, String extra, String value) {
        // For example, action("DELETE", "FROM_URI", u) gives the action P +
        // "AudioCache.action.DELETE" with extra P + "extra.FROM_URI" set to u; the explicit
        // component lets host.start find the class.
        return new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class).putExtra(P + "extra." + extra, value);
    }

    private AudioCacheService bind() {
        // onBind is called on the host's single instance without onStartCommand; the cast expects
        // the service to return a LocalBinder.
        @SuppressWarnings("unchecked")
        LocalBinder<AudioCacheService> binder = (LocalBinder<AudioCacheService>) host.service(AudioCacheService.class)
                .onBind(new Intent(host.app, AudioCacheService.class));
        return binder.getService();
    }

    @Test
    public void downloadFetchesIntoTheCacheAndSendsAutoplay() throws Exception {
        String uri = url("cricket.mp3");
        // The autoplay intent is a broadcast PendingIntent, so its sending shows up among the
        // application's broadcast intents.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        AudioCacheService service = host.start(action("DOWNLOAD", "FROM_URI", uri)
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));

        Intent downloaded = host.awaitBroadcast(DOWNLOADED);
        assertNotNull(host.last(DOWNLOADING));
        String path = downloaded.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // The reported path is the same one getItemPath gives for the URI, and the file there
        // holds the served bytes.
        assertEquals(service.getItemPath(uri), path);
        assertArrayEquals(SOUND, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isItemCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
        // get(0) expects the autoplay broadcast to be the first context broadcast in this test;
        // local broadcasts go through LocalBroadcastManager and do not appear in this list.
        assertEquals("test.AUTOPLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());

        // A second request finds the file in the cache
        assertTrue(service.downloadItem(uri));
        assertEquals(path, host.awaitBroadcast(ALREADY_IN_CACHE).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // No download runs, so the notification goes
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedOrFailedDownloadsEndInError() {
        AudioCacheService service = bind();
        // One name is refused for its content type, the other for its HTTP status; the message
        // must mention text/html or 404 in turn.
        for (String name : new String[] {"page.html", "missing.mp3"}) {
            // Cleared so that awaitBroadcast waits for this round's ERROR and not the previous
            // one.
            host.received.clear();
            assertTrue(service.downloadItem(url(name)));
            String message = host.awaitBroadcast(ERROR).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
            assertTrue(message, message.contains(name.endsWith(".html") ? "text/html" : "404"));
            assertEquals(CacheItem.Status.ERROR, service.getItem(url(name)).status);
            assertFalse(service.isItemCached(url(name)));
            // A failed download leaves no file at the item's path.
            assertFalse(new File(service.getItemPath(url(name))).exists());
        }
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String uri = url("cricket.mp3");
        AudioCacheService service = bind();
        service.downloadItem(uri);
        String path = host.awaitBroadcast(DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_TO_PATH);

        // The delete goes in as an intent, while the download was a bound call; both reach the
        // same instance.
        host.start(action("DELETE", "FROM_URI", uri));
        assertEquals(path, host.awaitBroadcast(DELETED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(service.isItemCached(uri));
        // After deletion the item is still known to the service but back to READY.
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
    }

    @Test
    public void deleteThatFailsReportsTheFile() {
        String uri = url("folder");
        AudioCacheService service = bind();
        // Mapping the URI to a fixed file name and pinning it makes the item count as cached, with
        // a known path to fill.
        service.cacheMap.setFilename(uri, "folder");
        service.setItemPinned(uri, true);
        File folder = new File(service.getItemPath(uri));
        // File.delete fails on a non-empty directory, so a directory with a child at the item path
        // forces the delete to fail.
        assertTrue(new File(folder, "inside").mkdirs());

        // The request is accepted even though it later fails; the failure comes as an ERROR naming
        // the path, and the item stays cached.
        assertTrue(service.deleteItem(uri));
        Intent error = host.awaitBroadcast(ERROR);
        assertEquals(host.app.getString(R.string.unable_to_delete_file, folder.getPath()), error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
        assertTrue(service.isItemCached(uri));
    }

    @Test
    public void saveWritesTheCacheThatLoadReadsBack() throws Exception {
        AudioCacheService service = bind();
        service.setItemPinned("pinned", true);
        service.setItemStatus("pinned", CacheItem.Status.DOWNLOADED);
        host.start(action("SAVE_CACHE", "FILENAME", "saved.json"));
        assertEquals("saved.json", host.awaitBroadcast(SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));

        // Once saved, a save only if changed does nothing
        host.received.clear();
        // With EXTRA_ONLY_IF_CHANGED and nothing changed since the last save, the service queues
        // no further start.
        host.start(action("SAVE_CACHE", "FILENAME", "unchanged.json").putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true));
        assertNull(shadowOf(host.app).peekNextStartedService());

        // The file is read back through AudioCacheLoader directly, apart from the service.
        AudioCacheMap loaded = AudioCacheLoader.read(host.app, "saved.json");
        assertTrue(loaded.isCached("pinned"));
        assertEquals(CacheItem.Status.DOWNLOADED, loaded.getItem("pinned").status);
    }

    @Test
    public void switchingToASavedCacheLoadsItWithWhatWasGatheredMeanwhile() throws Exception {
        // Capacity 10 with no deletion callback; the capacity test shows the second argument is
        // that callback.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.setCached("old", true);
        AudioCacheSaver.write(host.app, "switch.json", saved);

        AudioCacheService service = bind();
        service.switchCache("switch.json", false);
        // Pinned after the switch is asked for but before LOADED arrives, so the loaded map must
        // keep this entry as well as the file's.
        service.setItemPinned("meanwhile", true);
        assertEquals("switch.json", host.awaitBroadcast(LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(service.isItemCached("old"));
        assertTrue(service.isItemCached("meanwhile"));
        // After the load, the static lookup by file name returns the service's own map.
        assertEquals(service.cacheMap, AudioCacheService.getCache("switch.json"));

        // The last download's end saves the current cache by itself
        host.received.clear();
        // No save is asked for here; a SAVED for switch.json must follow the end of the download
        // by itself.
        service.downloadItem(url("cricket.mp3"));
        assertEquals("switch.json", host.awaitBroadcast(SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(AudioCacheLoader.read(host.app, "switch.json").isCached(url("cricket.mp3")));

        // And so does the service's end
        service.setItemPinned("last", true);
        service.setItemStatus("last", CacheItem.Status.DOWNLOADED);
        // destroy runs onDestroy; the file is then polled, and any read failure counts as not yet
        // saved until the deadline.
        host.destroy(AudioCacheService.class);
        host.await("the cache to be saved", () -> {
            try {
                return AudioCacheLoader.read(host.app, "switch.json").isCached("last");
            } catch (Exception ex) {
                return false;
            }
        });
    }

    @Test
    public void loadingAMissingCacheGivesError() {
        bind();
        // A missing cache file gives ERROR and never LOADED.
        host.start(action("LOAD_CACHE", "FILENAME", "absent.json"));
        host.awaitBroadcast(ERROR);
        assertNull(host.last(LOADED));
    }

    @Test
    public void mergeAndDeleteTakesACacheIntoTheCurrentOne() throws Exception {
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setCached("merged", true);
        AudioCacheSaver.write(host.app, "other.json", other);
        AudioCacheService service = bind();
        service.setItemPinned("current", true);

        // AudioCacheLoader is started by class name through host.start, like the services, with
        // the file to merge and MERGE_AND_DELETE.
        host.start(new Intent(host.app, AudioCacheLoader.class).putExtra(AudioCacheService.EXTRA_FILENAME, "other.json")
                .putExtra(P + "extra.MERGE_AND_DELETE", true));
        assertEquals("other.json", host.awaitBroadcast(LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(service.isItemCached("merged"));
        assertTrue(service.isItemCached("current"));
        // After the merge the file is removed, a notfound_ flag for it is written to the
        // AudioCacheService preferences, and no cache stays registered under its name.
        host.await("the merged file to go", () -> !host.app.getFileStreamPath("other.json").exists());
        assertTrue(host.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_other.json", false));
        assertNull(AudioCacheService.getCache("other.json"));
    }

    @Test
    public void downloadForACacheNoLongerCurrentIsWrittenIntoThatCache() throws Exception {
        String uri = url("cricket.mp3");
        AudioCacheService service = bind();
        // The download starts under first.json and the cache switches before it ends; its result
        // must go into first.json and not into second.json, which is now current.
        service.switchCache("first.json", false);
        service.downloadItem(uri);
        service.switchCache("second.json", false);

        assertEquals(uri, host.awaitBroadcast(DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertFalse(service.containsItem(uri));
        AudioCacheMap first = AudioCacheLoader.read(host.app, "first.json");
        assertTrue(first.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getItem(uri).status);

        // One that fails after the switch ends too, and can be asked for again
        String missing = url("missing.mp3");
        // A download failing after a switch must still stop the foreground and leave the item no
        // longer pending.
        service.downloadItem(missing);
        service.switchCache("third.json", false);
        host.await("the failed download to end", () -> shadowOf(service).isForegroundStopped());
        assertFalse(service.isPending(missing));
    }

    @Test
    public void boundCallersReadAndSetItems() {
        AudioCacheService service = bind();
        // Setting progress together with a status broadcasts STATUS_CHANGE, with the key as
        // EXTRA_FILE and the status name as text.
        service.setItemProgressState("rain", 40, CacheItem.Status.DOWNLOADING);
        Intent change = host.awaitBroadcast(STATUS_CHANGE);
        assertEquals("rain", change.getStringExtra(AudioCacheService.EXTRA_FILE));
        assertEquals("DOWNLOADING", change.getStringExtra(AudioCacheService.EXTRA_STATUS));
        // Progress alone can be set without a status; the test reads it back directly.
        service.setItemProgress("rain", 60);
        assertEquals(60, service.getItem("rain").progress);
        assertTrue(service.containsItem("rain"));
        assertFalse(service.containsItem("wind"));
        // A key that containsItem does not know still gives an item from getItem, with status
        // READY.
        assertEquals(CacheItem.Status.READY, service.getItem("wind").status);

        service.cacheMap.setFilename("rain", "rain.mp3");
        assertEquals("rain.mp3", service.getItemName("rain"));
        // An item's path is its file name inside the cache directory.
        assertEquals(new File(service.getCacheDirectory(), "rain.mp3").getPath(), service.getItemPath("rain"));
    }

    @Test
    public void pastItsCapacityTheCacheDropsTheOldestEntryAndItsFile() throws Exception {
        List<String> deleted = new ArrayList<String>();
        // Capacity 2, with a callback that records each deletion as the URI followed by the done
        // flag.
        AudioCacheMap map = new AudioCacheMap(2, (fromUri, toPath, done) -> deleted.add(fromUri + " " + done));
        // The directory must exist before the files are created in it.
        new File(map.getDirectory()).mkdirs();
        // Four keys into a map of two: adding c drops a, which was cached, so a's file goes and
        // the deletion is reported as "a true"; adding d drops b, never marked cached, so b's file
        // stays.
        for (String key : new String[] {"a", "b", "c", "d"}) {
            map.setFilename(key, key + ".mp3");
            map.setCached(key, !key.equals("b"));
            assertTrue(new File(map.getPath(key)).createNewFile());
        }
        // Waited for, as the deletion may be posted rather than done inside setCached.
        host.await("the oldest file to go", () -> deleted.size() == 1);
        assertEquals("[a true]", deleted.toString());
        assertFalse(new File(map.getDirectory(), "a.mp3").exists());
        // An entry that was not cached keeps its file
        assertTrue(new File(map.getDirectory(), "b.mp3").exists());
        assertFalse(map.contains("a") || map.contains("b"));
        assertTrue(map.contains("c") && map.contains("d"));
    }
}
