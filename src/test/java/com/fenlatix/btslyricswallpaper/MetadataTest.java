/*
 * Checks that each metadata task, started with execute(), delivers exactly one call to its
 * listener. Tags for asset and file tracks come from Robolectric's shadow MediaMetadataRetriever,
 * and stream figures come from a loopback HttpServer. One Recorder implements every listener
 * interface and appends each payload to a shared list, so run() can assert a single call and pop
 * it. Each test then casts that payload according to the overload it expects. The server field is
 * shared between stream() and the @After hook, which stops the server after every test.
 */
package com.fenlatix.btslyricswallpaper;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The track-info tasks, each through execute() as the audio screens start them. */
@RunWith(RobolectricTestRunner.class)
public class MetadataTest {

    /** Stands in for each screen's listener shape; records what reaches it. */
    static class Recorder implements MetadataTask.Listener, PreviewTask.Listener,
            MetadataTaskCallback, MetadataResultListener {
        /**
         * Payloads in arrival order: the four-string overload stores a List of its strings, the
         * metadata overloads store the TrackMetadata, onError stores the Throwable, and the
         * retrieval-error callback stores the marker "error", which the tests compare against.
         */
        final List<Object> calls = new ArrayList<>();
        public void onMetadataLoaded(String title, String album, String artist, String year) {
            calls.add(Arrays.asList(title, album, artist, year));
        }
        public void onMetadataLoaded(TrackMetadata metadata) { calls.add(metadata); }
        public void onCompleted(TrackMetadata metadata) { calls.add(metadata); }
        public void onError(Throwable e) { calls.add(e); }
        public void onMetadataRetrieved(TrackMetadata metadata) { calls.add(metadata); }
        public void onMetadataRetrievalError() { calls.add("error"); }
    }

    /**
     * JUnit builds a new test instance per test, so the list starts empty in each test.
     */
    private final Recorder rec = new Recorder();
    private HttpServer server;

    @After
    public void stopServer() {
        // Null when the test never called stream(); stop(0) closes the server without waiting for
        // open exchanges.
        if (server != null) server.stop(0);
    }

    /** Runs the task as the screens do and returns the one call its listener got. */
    @SuppressWarnings("unchecked")
    private <P> Object run(MetadataTask<P> task, P source) throws Exception {
        task.execute(source);
        // Blocks until the background result is ready, or throws after ten seconds so a hung
        // request fails the test instead of stalling it.
        task.get(10, TimeUnit.SECONDS);
        // The listener call is posted to the main thread, so without idling here the list would
        // still be empty when it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rec.calls.size());
        // Removing the call lets one test use run() several times, as the error test does three
        // times, each time starting from an empty list.
        return rec.calls.remove(0);
    }

    /** A SHOUTcast v1 server on loopback: 7.html at its root, for browser user agents only. */
    private String stream(final int code, final String page) throws Exception {
        // Port 0 asks the system for any free port; backlog 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            // A request without "Mozilla" in its User-Agent gets "ICY 200 OK" and no figures, so
            // the asserted values arrive only if the task sends a browser agent.
            byte[] body = (agent != null && agent.contains("Mozilla") ? page : "ICY 200 OK").getBytes("UTF-8");
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The URI ends in "/;stream.mp3" while only /7.html is served, so the task has to request
        // 7.html at the server root to get the page.
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + "/;stream.mp3";
    }

    @Test
    public void assetTrackTagsReachTheFourStringListener() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        // Descriptor, offset 0 and length 100 are repeated exactly in the DataSource below,
        // because the shadow retriever finds tags only for a matching source.
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 100);
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, 100);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Spring Day");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "You Never Walk Alone");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "BTS");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2017");
        // The cast selects the ArtworkTask constructor that reports four separate strings.
        assertEquals(Arrays.asList("Spring Day", "You Never Walk Alone", "BTS", "2017"),
                run(new ArtworkTask((MetadataTask.Listener) rec), afd));
    }

    @Test
    public void fileTrackTitleBecomesTheSongTitle() throws Exception {
        // Only the title is registered for this path, and it is keyed by the path string itself.
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/Music/a.mp3", METADATA_KEY_TITLE, "Butter");
        assertEquals("Butter", ((TrackMetadata) run(new FileMetadataTask((MetadataResultListener) rec),
                "/sdcard/Music/a.mp3")).getSongTitle());
    }

    @Test
    public void liveStreamFiguresComeFromTheServers7Html() throws Exception {
        // After six comma-separated numbers the title itself holds a comma and an &amp; entity, so
        // the task must keep everything past the sixth comma and decode the entity to "&".
        String uri = stream(200, "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,500,9,128,RM &amp; V - Bad Decisions, Live</body></html>");
        TrackMetadata m = (TrackMetadata) run(new PreviewTask((PreviewTask.Listener) rec), uri);
        assertEquals(Arrays.asList(12, 1, 40, 500, 9, 128), Arrays.asList(m.currentListeners,
                m.status, m.peakListeners, m.maxListeners, m.uniqueListeners, m.bitrate));
        assertEquals("RM & V - Bad Decisions, Live", m.getSongTitle());
    }

    @Test
    public void failedReadsReachEachScreensErrorPath() throws Exception {
        // Audio425223: a 404 reaches onError.
        String uri = stream(404, "Not found");
        // Casting to MetadataTaskCallback picks the constructor whose listener has onError, so the
        // 404 arrives as an Exception.
        assertTrue(run(new PreviewTask((MetadataTaskCallback) rec), uri) instanceof Exception);
        // Audio425169 has no error method: an unreachable server gives the empty metadata.
        int closedPort;
        // Binding and then closing a socket frees a port with nothing listening on it, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        // assertSame needs the task to pass the very object that TrackMetadata.empty() returns,
        // not an equal copy.
        assertSame(TrackMetadata.empty(), run(new PreviewTask((PreviewTask.Listener) rec),
                "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + closedPort + "/"));
        // Audio440268: a file the retriever cannot open reaches onMetadataRetrievalError.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/bad.mp3"),
                new IllegalArgumentException("unreadable"));
        // addException above makes the shadow retriever throw for this path; the recorder turns
        // the resulting callback into "error".
        assertEquals("error", run(new FileMetadataTask((MetadataResultListener) rec), "/sdcard/bad.mp3"));
    }
}
