/*
 * Exercises AudioCacheService end to end against a loopback HTTP server on a free port. The server
 * serves a fixed byte payload at /song.mp3; other paths have no context, so the server answers
 * them as not found. Commands go out as startService intents, which Robolectric only records, so
 * await() pops them, builds one controller per service class on first sight, runs startCommand,
 * and idles until the wanted event name arrives. A local receiver strips the broadcast prefix and
 * appends each event name to received. tearDown stops the server, unregisters the receiver and
 * destroys every controller.
 */
package com.fenlatix.btslyricswallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Drives AudioCacheService by intent, as the audio screens do, against a loopback HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Package prefix shared by the action, extra and broadcast names.
     */
    private static final String P = "com.fenlatix.btslyricswallpaper.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Only the bytes matter: they are compared byte for byte with the cached file.
     */
    private final byte[] song = "not really an mp3".getBytes();
    /**
     * Event names in arrival order; for example, P + "AudioCache.broadcast.DOWNLOADED" is stored
     * as "DOWNLOADED".
     */
    private final List<String> received = new ArrayList<>();
    /**
     * Keyed by class name, so later intents for the same class go to the instance that was already
     * created.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    private HttpServer server;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cuts off the prefix length, leaving only the event name.
            received.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
        }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which url() reads back from the bound
        // address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The exact length is declared before the body is written, and close() then ends the
            // exchange.
            exchange.sendResponseHeaders(200, song.length);
            exchange.getResponseBody().write(song);
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // The filter must list each of the six events; an unlisted broadcast would never reach
        // received, and await() would time out.
        for (String event : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + event);
        }
        // Lets broadcasts that carry the default category still match, since the filter must hold
        // every category an intent has.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /** LocalBroadcastManager outlives the test, so every receiver registered on it is removed. */
    @After
    public void tearDown() {
        server.stop(0);
        // The LocalBroadcastManager instance is shared across tests, so a receiver left registered
        // would keep filling an old list.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<?> service : services.values()) {
            service.destroy();
        }
    }

    private String url(String name) {
        // The host comes from the loopback address and the port from the running server, so URLs
        // match what the server actually bound.
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/" + name;
    }

    private void send(String action, String uri) {
        // The action name is the prefix plus the command, and the source URL travels in the
        // FROM_URI extra.
        app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri));
    }

    /** Starts each requested service (one instance per class) and runs the main looper until event arrives. */
    @SuppressWarnings("unchecked")
    private void await(String event) throws Exception {
        // 10 s deadline. A failure message lists the events received so far.
        long end = System.currentTimeMillis() + 10000;
        while (!received.contains(event)) {
            assertTrue("no " + event + " in " + received, System.currentTimeMillis() < end);
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                String name = next.getComponent().getClassName();
                if (!services.containsKey(name)) {
                    // Controllers are created on first sight, so a test that put one in services
                    // beforehand keeps its own instance.
                    services.put(name, Robolectric.buildService((Class<Service>) Class.forName(name), next).create());
                }
                // The start id passed is the number of service classes built so far.
                services.get(name).withIntent(next).startCommand(0, services.size());
            }
            // Runs posted work and local broadcasts; the short sleep gives the download threads
            // time to progress between passes.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private AudioCacheService cache() {
        Service service = (Service) services.get(AudioCacheService.class.getName()).get();
        // Binds to the live instance and takes it from the ServiceBinder's serviceRef. It fails if
        // no AudioCacheService controller exists yet, so callers first await a command or put a
        // controller themselves.
        return (AudioCacheService) ((ServiceBinder) service.onBind(new Intent())).serviceRef.get();
    }

    private String download() throws Exception {
        // Returns the cache's path for the served URL once DOWNLOADED arrives.
        send("DOWNLOAD", url("song.mp3"));
        await("DOWNLOADED");
        return cache().getFilePath(url("song.mp3"));
    }

    @Test
    public void downloadPutsTheServedFileInTheCache() throws Exception {
        String path = download();
        assertArrayEquals(song, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache().isFileCached(url("song.mp3")));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getItem(url("song.mp3")).state);
    }

    @Test
    public void alreadyCachedDownloadLeavesTheServiceOutOfTheForeground() throws Exception {
        download();
        // The second request for a URL that is already cached reports ALREADY_IN_CACHE, and the
        // service leaves the foreground.
        send("DOWNLOAD", url("song.mp3"));
        await("ALREADY_IN_CACHE");
        assertTrue(shadowOf((Service) services.get(AudioCacheService.class.getName()).get()).isForegroundStopped());
    }

    @Test
    public void notFoundEndsInErrorWithNoFile() throws Exception {
        // The server answers not found, and the empty cache folder shows no partial file is left
        // behind.
        send("DOWNLOAD", url("missing.mp3"));
        await("ERROR");
        assertEquals(CacheItem.CacheState.ERROR, cache().getItem(url("missing.mp3")).state);
        assertEquals(0, new File(cache().getCachePath()).list().length);
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String path = download();
        send("DELETE", url("song.mp3"));
        await("DELETED");
        assertFalse(new File(path).exists());
        assertFalse(cache().isFileCached(url("song.mp3")));
    }

    @Test
    public void savedCacheMapLoadsBackWithItsItems() throws Exception {
        download();
        // The FILENAME extra names the file the map is saved to.
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "Audio425169_cache.dat"));
        await("SAVED");
        // A new process: nothing registered, a fresh service bound as a screen binds it.
        services.remove(AudioCacheService.class.getName()).destroy();
        // The map registry is static and outlives the destroyed instance, so the name is cleared
        // to force a load from disk.
        AudioCacheService.registerMap("Audio425169_cache.dat", null);
        services.put(AudioCacheService.class.getName(), Robolectric.buildService(AudioCacheService.class).create());
        // The current file is set before the merge; the merge then reads the saved map, and LOADED
        // follows.
        cache().setCurrentFile("audio_cache.dat");
        cache().mergeAndDelete("Audio425169_cache.dat");
        await("LOADED");
        CacheItem item = cache().getItem(url("song.mp3"));
        // A loaded item is marked as saved and keeps its DOWNLOADED state and its file on disk.
        assertTrue(item.saved);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(new File(cache().getFilePath(url("song.mp3"))).exists());
    }

    @Test
    public void failedDownloadForACacheFileSwitchedAwayFromStillEndsTheForeground() throws Exception {
        // Built directly rather than by intent, so await() has no start command to deliver for
        // this service.
        services.put(AudioCacheService.class.getName(), Robolectric.buildService(AudioCacheService.class).create());
        // Maps already registered, so a switch needs no load.
        AudioCacheService.registerMap("first_cache.dat", new AudioCacheMap(4, null));
        AudioCacheService.registerMap("second_cache.dat", new AudioCacheMap(4, null));
        cache().setCurrentFile("first_cache.dat");
        // A true result means the download was accepted for the first map.
        assertTrue(cache().startDownload(url("missing.mp3"), false, false, null));
        // Switching maps while the download is in flight is the case under test: the failure must
        // still end the foreground and clear the pending entry.
        cache().setCurrentFile("second_cache.dat");
        await("ERROR");
        assertTrue(shadowOf((Service) services.get(AudioCacheService.class.getName()).get()).isForegroundStopped());
        assertFalse(cache().isPendingDownload(url("missing.mp3")));
    }
}
