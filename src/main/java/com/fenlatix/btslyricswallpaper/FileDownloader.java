/*
 * Runs a download service that takes requests as intents whose extras carry the URL, the target
 * path, a TIMESTAMP and options. Cancel intents are recorded in cancelTimes by onStartCommand on
 * the main thread as they arrive, while onHandleIntent works through the queued downloads one by
 * one on the worker thread. That worker thread checks cancelTimes before connecting and again
 * between reads. Every outcome is sent as a local broadcast built by broadcast or
 * broadcastProgress, each copying the request's extras.
 */
package com.fenlatix.btslyricswallpaper;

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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on the worker thread. Each request gets
 * DOWNLOADING and PROGRESS broadcasts and then exactly one of DOWNLOADED, CANCELLED or ERROR, each
 * carrying the request's extras. The data goes to a ".part" file that is renamed only when
 * complete, so a cancelled or failed download leaves no file at TO_PATH.
 */
public class FileDownloader extends IntentService {

    /**
     * Prefix of the extra keys: FROM_URI, TO_PATH, TIMESTAMP, OVERWRITE, ACCEPT_HEADER and
     * UNACCEPTABLE_MIME_TYPES are read from requests, and PROGRESS_BYTES, TOTAL_BYTES and
     * ERROR_MESSAGE are added to broadcasts.
     */
    private static final String EXTRA = "com.fenlatix.btslyricswallpaper.extra.";
    /**
     * The event name, such as PROGRESS or ERROR, is appended to this prefix to form the broadcast
     * action.
     */
    private static final String BROADCAST = "com.fenlatix.btslyricswallpaper.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.fenlatix.btslyricswallpaper.FileDownloader.action.CANCEL";
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * URL to the TIMESTAMP of its latest CANCEL; requests made up to that time are cancelled.
     * Written on the main thread, read on the worker thread.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancels are recorded here, before queueing, because the worker runs intents one at a
        // time; recorded in onHandleIntent, a cancel would only be seen after the download it
        // targets had finished.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            String url = intent.getStringExtra(EXTRA + "FROM_URI");
            if (url != null) {
                // Without a TIMESTAMP the cancel takes the current time, so it cancels every
                // request for that URL stamped up to now.
                cancelTimes.put(url, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The cancel intent is still queued; onHandleIntent returns at once for it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * With a cancel recorded at 1000, requests stamped 900 or 1000 are cancelled, while one
     * stamped 1100 proceeds, so a request made after a cancel still downloads.
     */
    private boolean isCancelled(String url, long timestamp) {
        Long cancelTime = cancelTimes.get(url);
        return (cancelTime != null) && (cancelTime >= timestamp);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if ((request == null) || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        String url = request.getStringExtra(EXTRA + "FROM_URI");
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        // A request without TIMESTAMP gets 0, so any cancel ever recorded for its URL cancels it.
        long timestamp = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (isCancelled(url, timestamp)) {
            broadcast(request, "CANCELLED", null);
            return;
        }
        File target = new File(toPath);
        File part = new File(toPath + ".part");
        // Checked before connecting, so an existing file is kept unless OVERWRITE is true.
        if (!request.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
            broadcast(request, "ERROR", "File exists: " + toPath);
            return;
        }
        broadcast(request, "DOWNLOADING", null);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcast(request, "ERROR", "HTTP " + code + " " + url);
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, without parameters and lowercased: "Audio/MPEG;
            // charset=x" is matched as "audio/mpeg". List entries therefore need to be lowercase
            // to match.
            if ((type != null) && (unacceptable != null)
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                broadcast(request, "ERROR", "Unacceptable type " + type + " " + url);
                return;
            }
            // This is -1 when the server sends no length, and PROGRESS broadcasts then carry -1 as
            // the total until the final one.
            long total = connection.getContentLength();
            long done = 0;
            long lastReport = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    // Checked once per buffer, so a cancel takes effect within one read.
                    if (isCancelled(url, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // Because lastReport starts at 0, the first chunk is always reported.
                    if (System.currentTimeMillis() - lastReport >= PROGRESS_INTERVAL_MILLIS) {
                        lastReport = System.currentTimeMillis();
                        broadcastProgress(request, done, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                part.delete();
                broadcast(request, "CANCELLED", null);
                return;
            }
            // When the length is unknown, the final total is set to the bytes done, so receivers
            // see completion.
            broadcastProgress(request, done, (total < 0) ? done : total);
            // A failed rename goes through the IOException path, which deletes the part file and
            // sends ERROR.
            if (!part.renameTo(target)) {
                throw new IOException("Cannot write " + toPath);
            }
            broadcast(request, "DOWNLOADED", null);
        } catch (IOException e) {
            part.delete();
            broadcast(request, "ERROR", e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastProgress(Intent request, long done, long total) {
        Intent intent = new Intent(BROADCAST + "PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The copied extras let receivers match a broadcast to its request by FROM_URI or
        // TIMESTAMP.
        intent.putExtras(request);
        intent.putExtra(EXTRA + "PROGRESS_BYTES", done);
        intent.putExtra(EXTRA + "TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcast(Intent request, String event, String message) {
        Intent intent = new Intent(BROADCAST + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        if (message != null) {
            intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
