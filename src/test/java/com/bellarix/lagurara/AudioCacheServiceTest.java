/*
 * Runs AudioCacheService against a local HTTP server that serves a redirect, an HTML page, a
 * 40000-byte audio reply, a reply that pauses halfway, and 404 for any other path. Tests start
 * commands through intents or direct calls, then drive the Services helper with runUntil until a
 * broadcast suffix appears in heard or an item reaches a status. The service's map registry is
 * static and shared, so setUp and the restore test clear the "audio_cache.dat" entry to act like a
 * fresh process. Latches let a test cancel a download only after its first half has arrived.
 */
package com.bellarix.lagurara;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.bellarix.lagurara.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Prefix shared by the service's actions, extras and broadcasts.
     */
    private static final String P = "com.example.lagurara.";
    /**
     * Each half of a reply; filled with (byte) i, so the values repeat every 256 bytes, and index
     * 300 holds 44.
     */
    private static final byte[] AUDIO = new byte[20000];

    /**
     * Counted down once /slow has flushed its first half, so a cancel is known to land
     * mid-transfer.
     */
    private final CountDownLatch slowSent = new CountDownLatch(1);
    /**
     * Lets the /slow handler send its second half; tearDown releases it so the handler never waits
     * out its timeout.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<String> heard = new ArrayList<>();
    private final BroadcastReceiver listener = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Keeps only the part after the broadcast prefix, so
            // "…AudioCache.broadcast.DOWNLOADED" is stored as "DOWNLOADED".
            heard.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
        }
    };
    private HttpServer server;
    private Application app;
    private AudioCacheService cache;
    private Services services;

    @Before
    public void setUp() throws Exception
    {
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool, so a /slow handler blocked on its latch does not hold up replies to other
        // requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/moved")) {
                // A 302 with no body (-1) pointing at /song.mp3, so a download of /moved only
                // succeeds if the redirect is followed.
                exchange.getResponseHeaders().add("Location", "/song.mp3");
                exchange.sendResponseHeaders(302, -1);
            }
            else if (path.equals("/page")) {
                // The body is audio bytes but the type says HTML; the test expects this reply to
                // be refused, so the refusal follows the header.
                exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, AUDIO.length);
                exchange.getResponseBody().write(AUDIO);
            }
            else if (path.equals("/song.mp3") || path.equals("/slow")) {
                exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
                // The declared length is 40000 bytes, sent as two 20000-byte halves, so a stored
                // file must equal AUDIO followed by AUDIO.
                exchange.sendResponseHeaders(200, AUDIO.length * 2);
                exchange.getResponseBody().write(AUDIO);
                exchange.getResponseBody().flush();
                if (path.equals("/slow")) {
                    slowSent.countDown();
                    try {
                        // Waits at most 20 seconds; an interrupt just lets the handler go on and
                        // send the rest.
                        release.await(20, TimeUnit.SECONDS);
                    }
                    catch (InterruptedException e) { }
                }
                exchange.getResponseBody().write(AUDIO);
            }
            else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();

        app = RuntimeEnvironment.getApplication();
        AudioCacheService.putCacheMap("audio_cache.dat", null);   // a fresh process has no maps
        services = new Services();
        LocalBroadcastManager.getInstance(app).registerReceiver(listener,
            filter("ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "SAVED", "LOADED"));
        // Every test starts with a running cache service taken from the helper.
        cache = startCache();
    }

    @After
    public void tearDown()
    {
        // Released before the server stops, so a /slow handler still blocked can finish.
        release.countDown();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(listener);
        services.destroy();
        server.stop(0);
    }

    @Test
    public void downloadStoresTheFileAndMarksItCached() throws Exception
    {
        String key = url("/moved");
        download(key);
        // The key stays the /moved URL; the content comes from /song.mp3 after the redirect.
        services.runUntil(() -> heard.contains("DOWNLOADED"));

        assertArrayEquals(concat(AUDIO, AUDIO), Files.readAllBytes(new File(cache.getCachePath(key)).toPath()));
        // Files are kept in the audio_cache folder of the app's external files directory.
        assertTrue(cache.getCachePath(key).startsWith(app.getExternalFilesDir(null) + "/audio_cache/"));
        assertTrue(cache.isCached(key));
        assertEquals(CacheStatus.DOWNLOADED, cache.getCacheItem(key).status);

        // A second request for a cached key is answered with ALREADY_IN_CACHE instead of a new
        // transfer.
        download(key);
        services.runUntil(() -> heard.contains("ALREADY_IN_CACHE"));
        assertTrue(shadowOf(cache).isForegroundStopped());   // a refused download holds no count
    }

    @Test
    public void refusedRepliesAndCancelledDownloadsLeaveNoFile() throws Exception
    {
        String html = url("/page");
        String missing = url("/missing");
        String slow = url("/slow");
        download(html);
        download(missing);
        download(slow);
        // The HTML reply and the 404 must both end as ERROR, while /slow is still being received.
        services.runUntil(() -> cache.getCacheItem(html).status == CacheStatus.ERROR
            && cache.getCacheItem(missing).status == CacheStatus.ERROR);
        assertTrue(slowSent.await(10, TimeUnit.SECONDS));

        // Cancelled after the first half has arrived, so a partial file existed when the cancel
        // came.
        cache.cancelDownload(slow);
        services.runUntil(() -> cache.getCacheItem(slow).status == CacheStatus.CANCELLED);
        assertFalse(cache.isCached(html) || cache.isCached(missing) || cache.isCached(slow));
        // No file is left for the refused, missing or cancelled downloads.
        assertEquals(0, new File(app.getExternalFilesDir(null), "audio_cache").list().length);
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception
    {
        String key = url("/song.mp3");
        download(key);
        services.runUntil(() -> heard.contains("DOWNLOADED"));
        File file = new File(cache.getCachePath(key));

        // Deletion goes through the service's DELETE action with the same URI extra a download
        // uses.
        app.startService(new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class)
            .putExtra(P + "extra.FROM_URI", key));
        services.runUntil(() -> heard.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(key));
    }

    @Test
    public void savedCacheIsRestoredByANewService() throws Exception
    {
        String key = url("/song.mp3");
        cache.openCache("audio_cache.dat");
        download(key);
        // With a cache file opened, finishing the last download also saves, so both broadcasts are
        // awaited.
        services.runUntil(() -> heard.contains("DOWNLOADED") && heard.contains("SAVED"));   // the last download saves
        String path = cache.getCachePath(key);
        // Changed after that save, so only the explicit SAVE_CACHE below writes progress 1234 to
        // the file.
        cache.setItemProgress(key, 1234);
        heard.clear();
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
            .putExtra(P + "extra.FILENAME", "audio_cache.dat"));
        services.runUntil(() -> heard.contains("SAVED"));

        // A new process: no maps registered, a new service opens the same file.
        services.destroy();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        services = new Services();
        AudioCacheService restored = startCache();
        // Opening the same file in the fresh service loads it back, announced by LOADED.
        restored.openCache("audio_cache.dat");
        services.runUntil(() -> heard.contains("LOADED"));

        CacheItem item = restored.getCacheItem(key);
        // A finished download comes back pinned and DOWNLOADED, with the progress from the second
        // save.
        assertTrue(item.pinned);
        assertEquals(CacheStatus.DOWNLOADED, item.status);
        assertEquals(1234, item.progress);
        assertEquals(path, restored.getCachePath(key));
        // getCachePath resolves both the URI and the stored filename to the same path.
        assertEquals(path, restored.getCachePath(item.filename));
    }

    @Test
    public void aChangeMadeWhileTheCacheSavesIsSavedNextTime() throws Exception
    {
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
            .putExtra(P + "extra.FILENAME", "audio_cache.dat");
        // Called directly so the save starts at once; the 5 ms sleep lets it get going before the
        // change below.
        cache.onStartCommand(save, 0, 1);   // the save starts
        Thread.sleep(5);
        cache.setItemStatus("http://host/a.mp3", CacheStatus.STOPPED);   // a change before it ends
        services.runUntil(() -> heard.contains("SAVED"));
        heard.clear();
        // With ONLY_IF_CHANGED a save only happens when something changed since the last one, so a
        // second SAVED proves the change made during the first save was not counted as saved.
        app.startService(save.putExtra(P + "extra.ONLY_IF_CHANGED", true));
        services.runUntil(() -> heard.contains("SAVED"));
    }

    @Test
    public void ensureLoadedMergesAScreenCacheAndDeletesIt() throws Exception
    {
        // Built with no backing file and written to the app's private storage under the screen's
        // cache file name, as a screen would leave it.
        AudioCacheMap screenMap = new AudioCacheMap(null);
        screenMap.setStatus("http://host/a.mp3", CacheStatus.PAUSED);
        screenMap.setProgress("http://host/a.mp3", 77);
        try (OutputStream out = app.openFileOutput("Audio611948_cache.dat", Context.MODE_PRIVATE)) {
            screenMap.write(out);
        }

        cache.openCache("audio_cache.dat");
        cache.setItemStatus("http://host/b.mp3", CacheStatus.STOPPED);
        // ensureLoaded must merge that file into the open map and then delete it, which the wait
        // below checks for.
        cache.ensureLoaded("Audio611948_cache.dat");
        services.runUntil(() -> heard.contains("LOADED") && !app.getFileStreamPath("Audio611948_cache.dat").exists());

        assertEquals(77, cache.getCacheItem("http://host/a.mp3").progress);
        assertEquals(CacheStatus.PAUSED, cache.getCacheItem("http://host/a.mp3").status);
        // Entries already in the service's map survive the merge next to those read from the file.
        assertEquals(CacheStatus.STOPPED, cache.getCacheItem("http://host/b.mp3").status);
    }

    private AudioCacheService startCache()
    {
        // Sent as a START command, then the helper is run so the created service can be fetched.
        app.startService(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class));
        services.run();
        return services.get(AudioCacheService.class);
    }

    private void download(String key)
    {
        // Only starts the command; callers wait for its broadcast or status themselves.
        app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
            .putExtra(P + "extra.FROM_URI", key));
    }

    private String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static IntentFilter filter(String... actions)
    {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // An intent's categories must all be in the filter, so adding the default category lets
        // broadcasts that carry it match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private static byte[] concat(byte[] a, byte[] b)
    {
        // For two AUDIO halves this is 20000 + 20000 = 40000 bytes, the length /song.mp3 declares.
        byte[] all = new byte[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}
