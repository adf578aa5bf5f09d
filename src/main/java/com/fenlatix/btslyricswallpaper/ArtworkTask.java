/*
 * Supplies MetadataTask's read step for tracks stored as assets. The retriever reads only the byte
 * range the descriptor gives, and readTags turns the tags into TrackMetadata.
 */
package com.fenlatix.btslyricswallpaper;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the embedded tags of an asset track through the descriptor the screen opened. */
public class ArtworkTask extends MetadataTask<AssetFileDescriptor> {

    public ArtworkTask(MetadataTask.Listener listener) {
        super(listener);
    }

    public ArtworkTask(MetadataTaskCallback callback) {
        super(callback);
    }

    public ArtworkTask(MetadataResultListener listener) {
        super(listener);
    }

    @Override
    TrackMetadata read(AssetFileDescriptor afd) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to this asset's bytes within the file the
            // descriptor points into.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } finally {
            // Released even when readTags throws, so the retriever is not held.
            retriever.release();
        }
    }
}
