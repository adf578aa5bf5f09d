package com.fenlatix.btslyricswallpaper;

/** Receives the result of a track-info lookup, or word that it failed. */
public interface MetadataResultListener {

    void onMetadataRetrieved(TrackMetadata metadata);

    void onMetadataRetrievalError();
}
