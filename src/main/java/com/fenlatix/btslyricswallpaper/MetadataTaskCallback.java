package com.fenlatix.btslyricswallpaper;

/** Receives the result of a track-info lookup, or the failure that ended it. */
public interface MetadataTaskCallback {

    void onCompleted(TrackMetadata metadata);

    void onError(Throwable e);
}
