package com.fenlatix.btslyricswallpaper;

import android.text.Html;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's SHOUTcast server for its statistics page, 7.html at the root of the
 * stream's own address. The page's body is one comma-separated line: current listeners, status,
 * peak listeners, max listeners, unique listeners, bitrate, song title.
 */
public class PreviewTask extends MetadataTask<String> {

    /** Receives the stream's figures; a failed lookup comes as TrackMetadata.empty(). */
    public interface Listener {
        void onMetadataLoaded(TrackMetadata metadata);
    }

    /** Receives a stream's figures, or the stream's URI with an error code when its page fails. */
    public interface Callback {
        void onMetadata(TrackMetadata metadata);

        void onHtmlError(String html, int code);
    }

    public PreviewTask(final PreviewTask.Listener listener) {
        super(new MetadataTaskCallback() {
            @Override
            public void onCompleted(TrackMetadata metadata) {
                listener.onMetadataLoaded(metadata);
            }

            @Override
            public void onError(Throwable e) {
                listener.onMetadataLoaded(TrackMetadata.empty());
            }
        });
    }

    public PreviewTask(MetadataTaskCallback callback) {
        super(callback);
    }

    public PreviewTask(MetadataResultListener listener) {
        super(listener);
    }

    @Override
    TrackMetadata read(String streamUri) throws Exception {
        HttpURLConnection connection =
                (HttpURLConnection) new URL(new URL(streamUri), "/7.html").openConnection();
        // A SHOUTcast server answers a client that does not name itself a browser with the
        // stream itself.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        StringBuilder page = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"));
            for (String line; (line = reader.readLine()) != null; ) {
                page.append(line);
            }
            reader.close();
        } finally {
            connection.disconnect();
        }
        // The song title may itself hold commas, so the split stops at the seventh field.
        String[] fields = Html.fromHtml(page.toString()).toString().trim().split(",", 7);
        if (fields.length < 7) {
            throw new IOException("Not a statistics page: " + page);
        }
        TrackMetadata metadata = new TrackMetadata(fields[6], null, null, null);
        metadata.currentListeners = Integer.parseInt(fields[0].trim());
        metadata.status = Integer.parseInt(fields[1].trim());
        metadata.peakListeners = Integer.parseInt(fields[2].trim());
        metadata.maxListeners = Integer.parseInt(fields[3].trim());
        metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
        metadata.bitrate = Integer.parseInt(fields[5].trim());
        return metadata;
    }
}
