package com.fenlatix.btslyricswallpaper;

import android.media.MediaMetadataRetriever;

/** Reads the embedded tags of a track given by a file path or an http(s) URL. */
public class FileMetadataTask extends MetadataTask<String> {

    public FileMetadataTask(MetadataTask.Listener listener) {
        super(listener);
    }

    public FileMetadataTask(MetadataTaskCallback callback) {
        super(callback);
    }

    public FileMetadataTask(MetadataResultListener listener) {
        super(listener);
    }

    @Override
    TrackMetadata read(String uri) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Takes a plain path, a file: URI or a remote URL alike.
            retriever.setDataSource(uri);
            return readTags(retriever);
        } finally {
            retriever.release();
        }
    }
}
