/*
 * Contract through which clients query and update cached tracks by URL: whether a file is saved,
 * where it is, its download state and progress, and a StatusListener for state changes.
 */
package com.fenlatix.btslyricswallpaper;

/**
 * The offline audio cache as its clients see it; AudioCacheService implements it.
 */
public interface AudioCache {

    interface StatusListener {
        void onStatusChanged(String url, CacheItem.CacheState state);
    }

    boolean isFileCached(String url);

    String getFilePath(String url);

    String getCachePath();

    String getFileName(String url);

    void setCurrentFile(String filename);

    void setStatus(String url, CacheItem.CacheState status);

    void setProgress(String url, int progress, CacheItem.CacheState status);

    void setProgress(String url, int progress);

    void setSaved(String url, boolean saved);

    boolean deleteCached(String url);
}
