package com.fenlatix.btslyricswallpaper;

/**
 * One entry of an AudioCacheMap, keyed there by the track's URL. fileName is the bare name of the
 * cached file inside the cache folder; saved is true while that file holds the whole track.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String fileName = "";
    public CacheState state = CacheState.NONE;
    public boolean saved;
    /**
     * Playback position in milliseconds.
     */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
