package com.fenlatix.btslyricswallpaper;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A track-info lookup. A subclass reads one source in the background; the result, or the
 * failure, reaches the listener on the main thread. A cancelled task reports nothing.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, TrackMetadata> {

    /** Receives the embedded tags of a file or asset: a missing title comes as "", the others as null. */
    public interface Listener {
        void onMetadataLoaded(String title, String album, String artist, String year);
    }

    private final MetadataTaskCallback callback;
    private Throwable error;

    MetadataTask(MetadataTaskCallback callback) {
        this.callback = callback;
    }

    MetadataTask(final MetadataResultListener listener) {
        this(new MetadataTaskCallback() {
            @Override
            public void onCompleted(TrackMetadata metadata) {
                listener.onMetadataRetrieved(metadata);
            }

            @Override
            public void onError(Throwable e) {
                listener.onMetadataRetrievalError();
            }
        });
    }

    /** A listener without an error method gets empty tags on failure. */
    MetadataTask(final Listener listener) {
        this(new MetadataTaskCallback() {
            @Override
            public void onCompleted(TrackMetadata metadata) {
                listener.onMetadataLoaded(metadata.getSongTitle(), metadata.album, metadata.artist,
                        metadata.year);
            }

            @Override
            public void onError(Throwable e) {
                onCompleted(TrackMetadata.empty());
            }
        });
    }

    /** Reads the metadata of one source; whatever it throws is the task's failure. */
    abstract TrackMetadata read(Params source) throws Exception;

    /**
     * The title, album, artist and year tags of the retriever's data source, or
     * {@link TrackMetadata#empty()} when it has none of them.
     */
    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (title == null && album == null && artist == null && year == null) {
            return TrackMetadata.empty();
        }
        return new TrackMetadata(title, album, artist, year);
    }

    @Override
    protected TrackMetadata doInBackground(Params... sources) {
        try {
            return read(sources[0]);
        } catch (Exception e) {
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (error != null) {
            callback.onError(error);
        } else {
            callback.onCompleted(metadata);
        }
    }
}
