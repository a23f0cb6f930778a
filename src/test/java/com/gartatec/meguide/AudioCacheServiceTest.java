/*
 * Tests the audio cache service under Robolectric against a local HTTP server, driving it through
 * onStartCommand and its bound methods and checking the downloads, cache files and local
 * broadcasts that result. setUp starts a server on a free loopback port that answers each path
 * with the text "audio of" plus the path, with a 404 for paths starting with /missing and an HTML
 * content type for paths ending in .html. It also records each cache broadcast in order and gets
 * the service through its binder. AsyncTasks run inline, and runStartedServices drains the queued
 * service intents, so a test can start work and then assert on its finished result.
 */
package com.gartatec.meguide;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.gartatec.meguide.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes that the tests join with a name, e.g. ACTION + "DOWNLOAD" or EXTRA + "FROM_URI";
     * the tests only pass while these match the strings the service builds its intents and extras
     * from.
     */
    static final String ACTION = "com.gartatec.meguide.AudioCache.action.";
    static final String BROADCAST = "com.gartatec.meguide.AudioCache.broadcast.";
    static final String EXTRA = "com.gartatec.meguide.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper in the order broadcasts arrive; tests clear it before a step so
     * that sent() and last() see only that step's broadcasts.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private String base;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // AsyncTask work runs on the calling thread, so it has finished by the time the looper is
        // idled or the next started service is read.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port, read back below to build the base URL.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("audio of " + path).getBytes();
            // The content type depends only on the suffix; the failure test expects a .html
            // download to fail with "text/html" in its error.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A /missing path still gets a body of the stated length, so the failure is decided by
            // the status code alone.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        this.server.start();
        this.base = "http://127.0.0.1:" + this.server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        // With the default category in the filter, broadcasts that carry that category still
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only these eight actions are recorded; any other broadcast never reaches the list.
        for (String action : new String[] {"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED",
                "STATUS_CHANGE", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        LocalBroadcastManager.getInstance(this.app).registerReceiver(this.receiver, filter);
        // create() runs onCreate only; the service is then driven by direct calls rather than by a
        // bound connection.
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        // As the app gets it: through the binder that onBind returns.
        this.cache = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
    }

    @After
    public void tearDown() {
        // The server stops first, so a download still running in a later step cannot reach it.
        this.server.stop(0);
        this.cache.onDestroy();
        LocalBroadcastManager.getInstance(this.app).unregisterReceiver(this.receiver);
    }

    /** Plays Android's part: runs each service intent that the code started, in order. */
    static void runStartedServices(Application app) throws Exception {
        // Idling first lets posted work that starts services run before the queue is read.
        shadowOf(getMainLooper()).idle();
        Intent intent;
        // getNextStartedService removes the intent it returns, and handling an intent may start
        // more, so the loop runs until the queue is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The service class is taken from the intent's component, so each intent read here
            // must be explicit.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
            // getDeclaredMethod only looks in the class itself, so each started service class must
            // declare onHandleIntent; calling it here runs the work on the test thread.
            Method handler = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handler.setAccessible(true);
            handler.invoke(controller.get(), intent);
            // Destroying each instance runs its onDestroy, and the idle after it delivers
            // broadcasts the handler posted.
            controller.destroy();
            shadowOf(getMainLooper()).idle();
        }
    }

    private void start(Intent intent) throws Exception {
        // Flags 0 and start id 1; the started services are drained straight after, so the test
        // sees the finished result.
        this.cache.onStartCommand(intent, 0, 1);
        runStartedServices(this.app);
    }

    private Intent intent(String action, String uri) {
        return new Intent(ACTION + action).putExtra(EXTRA + "FROM_URI", uri);
    }

    private List<String> sent() {
        List<String> actions = new ArrayList<>();
        // Strips the shared prefix, e.g. BROADCAST + "SAVED" becomes "SAVED".
        for (Intent intent : this.broadcasts) actions.add(intent.getAction().substring(BROADCAST.length()));
        return actions;
    }

    private Intent last(String action) {
        Intent found = null;
        // The loop keeps overwriting, so the latest matching broadcast wins; with none it returns
        // null.
        for (Intent intent : this.broadcasts) if (intent.getAction().equals(BROADCAST + action)) found = intent;
        return found;
    }

    private JSONObject savedKeys(String filename) throws Exception {
        // Reads a cache file from the app's files directory as one JSON object, whose keys the
        // tests check for item URIs.
        return new JSONObject(new String(Files.readAllBytes(this.app.getFileStreamPath(filename).toPath())));
    }

    private String download(String name) throws Exception {
        String key = this.base + name;
        // The request must be accepted before its started services are run.
        assertTrue(this.cache.requestDownload(key));
        runStartedServices(this.app);
        return key;
    }

    @Test
    public void downloadFetchesFileIntoCacheAndSavesCurrentCache() throws Exception {
        this.cache.switchCache("current.cache", false);
        runStartedServices(this.app);
        // The autoplay PendingIntent is expected to be sent when the download ends.
        PendingIntent autoplay = PendingIntent.getBroadcast(this.app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        String key = this.base + "one.mp3";
        this.cache.onStartCommand(intent("DOWNLOAD", key).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 1);
        // Checked before the download runs: the DOWNLOAD command alone puts the service in the
        // foreground.
        assertNotNull(shadowOf(this.cache).getLastForegroundNotification());
        runStartedServices(this.app);

        CacheItem item = this.cache.getItem(key);
        assertEquals(CacheStatus.DOWNLOADED, item.status);
        assertTrue(item.available);
        assertEquals("audio of /one.mp3", new String(Files.readAllBytes(new File(item.path).toPath())));
        assertTrue(sent().containsAll(List.of("DOWNLOADING", "STATUS_CHANGE", "DOWNLOADED", "SAVED")));
        // The autoplay intent is expected to be the first broadcast sent through the app.
        assertEquals("test.AUTOPLAY", shadowOf(this.app).getBroadcastIntents().get(0).getAction());
        // Once the download has finished the service is expected to leave the foreground.
        assertTrue(shadowOf(this.cache).isForegroundStopped());
        assertTrue(this.app.getFileStreamPath("current.cache").exists());
    }

    @Test
    public void downloadOfItemOnDiskIsAlreadyInCache() throws Exception {
        this.cache.switchCache("two.cache", false);
        String key = download("two.mp3");
        this.broadcasts.clear();
        // Only the looper is idled here; the item is already on disk, so the request must start no
        // service, as the check below confirms.
        this.cache.onStartCommand(intent("DOWNLOAD", key), 0, 1);
        shadowOf(getMainLooper()).idle();
        assertEquals(key, last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(CacheStatus.READY, this.cache.getItem(key).status);
        assertNull(shadowOf(this.app).getNextStartedService());
        // The request started no download, so the next download's end still saves and stops.
        String next = download("two-b.mp3");
        assertTrue(savedKeys("two.cache").has(next));
        assertTrue(shadowOf(this.cache).isForegroundStopped());
    }

    @Test
    public void failedDownloadsAreErrors() throws Exception {
        String closed;
        // The socket takes a free port and is closed at the end of the block, so a request to it
        // fails to connect; its expected text "" matches any message.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closed = "http://127.0.0.1:" + socket.getLocalPort() + "/three.mp3";
        }
        // Pairs of a URI and text that the ERROR broadcast's FILE extra must contain.
        String[][] cases = {{this.base + "missing.mp3", "HTTP 404"}, {this.base + "page.html", "text/html"}, {closed, ""}, {"file:///two.mp3", "Not an HTTP URL"}};
        for (String[] failure : cases) {
            this.broadcasts.clear();
            start(intent("DOWNLOAD", failure[0]));
            assertEquals(CacheStatus.ERROR, this.cache.getItem(failure[0]).status);
            assertTrue(last("ERROR").getStringExtra(EXTRA + "FILE").contains(failure[1]));
            // A failed download must leave no file at the item's path.
            assertFalse(new File(this.cache.getItemPath(failure[0])).exists());
        }
    }

    @Test
    public void saveCacheWritesTheMapOnlyIfChangedWhenAsked() throws Exception {
        String key = download("four.mp3");
        // Writes the current cache's map to the named file and reports it in a SAVED broadcast.
        start(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "four.cache"));
        assertEquals("four.cache", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(savedKeys("four.cache").has(key));

        this.cache.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "four.cache")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
        // Nothing has changed since the save above, so ONLY_IF_CHANGED starts no saver.
        assertNull(shadowOf(this.app).getNextStartedService());
    }

    /** Saves the current cache to the file, then forgets its map, as a new process would. */
    private void saveAndForget(String filename) throws Exception {
        start(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", filename));
        // Registering null under the name drops the map held for it, so a later switch or load
        // must read the file.
        AudioCacheService.registerCache(filename, null);
    }

    @Test
    public void switchCacheLoadsTheFileAndMakesItCurrent() throws Exception {
        String key = download("five.mp3");
        saveAndForget("five.cache");
        // Switching away shows the item belongs to five.cache only, not to a fresh cache.
        this.cache.switchCache("other.cache", false);
        runStartedServices(this.app);
        assertFalse(this.cache.hasItem(key));

        this.cache.switchCache("five.cache", false);
        runStartedServices(this.app);
        assertTrue(this.cache.isItemCached(key));
        assertEquals("five.cache", last("LOADED").getStringExtra(EXTRA + "FILENAME"));

        // A file that isn't current loads for a later switch, and can be loaded again.
        saveAndForget("copy.cache");
        // Loading the same non-current file twice sends just LOADED each time.
        for (int load = 0; load < 2; load++) {
            this.broadcasts.clear();
            start(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "copy.cache"));
            assertEquals(List.of("LOADED"), sent());
        }
        assertTrue(AudioCacheService.getCache("copy.cache").isItemCached(key));

        this.broadcasts.clear();
        // A missing file sends ERROR and nothing else.
        start(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "absent.cache"));
        assertEquals(List.of("ERROR"), sent());
    }

    @Test
    public void mergeAndDeleteJoinsOldFileIntoCurrent() throws Exception {
        String oldKey = download("six-old.mp3");
        saveAndForget("old.cache");
        this.cache.switchCache("six.cache", false);
        String newKey = download("six-new.mp3");

        // Starts the loader directly; with MERGE_AND_DELETE its items join the current cache and
        // the file is removed.
        this.app.startService(new Intent(this.app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "old.cache").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        runStartedServices(this.app);
        assertTrue(this.cache.isItemCached(oldKey));
        assertTrue(this.cache.isItemCached(newKey));
        assertFalse(this.app.getFileStreamPath("old.cache").exists());
        assertEquals("old.cache", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void deleteRemovesFileAndKeepsItemUnavailable() throws Exception {
        String key = download("seven.mp3");
        String path = this.cache.getItemPath(key);
        start(intent("DELETE", key));
        assertFalse(new File(path).exists());
        assertTrue(this.cache.hasItem(key));
        assertFalse(this.cache.isItemCached(key));
        assertEquals(path, last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void downloadForFormerCacheIsRecordedInItsFile() throws Exception {
        this.cache.switchCache("eight-a.cache", false);
        String key = this.base + "eight.mp3";
        // The download is requested while eight-a.cache is current, then the cache switches before
        // the download runs.
        this.cache.requestDownload(key);
        this.cache.switchCache("eight-b.cache", false);
        runStartedServices(this.app);

        // The finished download is recorded in the cache that was current when it was requested,
        // in memory and in its file, not in eight-b.cache.
        assertEquals(key, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(this.cache.hasItem(key));
        assertTrue(AudioCacheService.getCache("eight-a.cache").isItemCached(key));
        assertTrue(savedKeys("eight-a.cache").has(key));
    }

    @Test
    public void pastSizeLimitOldestItemIsDeleted() throws Exception {
        String key = download("nine.mp3");
        String path = this.cache.getItemPath(key);
        // One downloaded item plus getDefaultCacheSize new entries puts the map one past the
        // limit, so its oldest item, the download, is evicted.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            this.cache.setItemStatus("item" + i, CacheStatus.READY);
        }
        // Idling delivers the DELETED broadcast that the eviction posted.
        shadowOf(getMainLooper()).idle();
        assertFalse(this.cache.hasItem(key));
        assertFalse(new File(path).exists());
        assertEquals(key, last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void boundServiceAnswersFromCurrentCache() throws Exception {
        String key = download("ten.mp3");
        String path = this.cache.getItemPath(key);
        assertTrue(this.cache.hasItem(key));
        assertTrue(this.cache.isItemCached(key));
        assertEquals(this.cache.getCacheDirectory(), new File(path).getParent());
        assertTrue(this.cache.getItemFileName(key).endsWith("ten.mp3"));
        // Sets progress 50 and status QUEUED, which sends STATUS_CHANGE with STATUS "QUEUED".
        this.cache.setItemProgressStatus(key, 50, CacheStatus.QUEUED);
        shadowOf(getMainLooper()).idle();
        assertEquals(50, this.cache.getItem(key).progress);
        assertEquals("QUEUED", last("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        // An accepted queueDownload starts the file downloader service.
        assertTrue(this.cache.queueDownload(key, true, false, null));
        assertEquals(FileDownloader.class.getName(), shadowOf(this.app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void loadAskedForDuringSaveWaitsForIt() throws Exception {
        this.cache.switchCache("eleven.cache", false);
        String key = download("eleven.mp3");
        // SAVE is followed by LOAD before either runs; only the saver is started, and the load
        // waits for it.
        this.cache.onStartCommand(new Intent(ACTION + "SAVE_CACHE"), 0, 1);
        this.cache.onStartCommand(new Intent(ACTION + "LOAD_CACHE"), 0, 1);
        Intent saver = shadowOf(this.app).peekNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        // Takes the saver off the queue, and the null check shows the load started nothing yet.
        shadowOf(this.app).getNextStartedService();
        assertNull(shadowOf(this.app).getNextStartedService());
        // Starting the saver again lets the drain run the save and then the load that waited,
        // giving SAVED and then LOADED for the same file.
        this.app.startService(saver);
        runStartedServices(this.app);
        assertEquals("eleven.cache", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals("eleven.cache", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(this.cache.isItemCached(key));
    }
}
