package com.fenlatix.btslyricswallpaper;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records in the cache file AUDIO_CACHE_FILENAME, which is not the live one, that
 * KEY is downloaded at PATH, and saves that file. It uses the map registered under that name, else
 * the file's contents (a new map if there is no file). It broadcasts SAVED or ERROR carrying the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra("com.fenlatix.btslyricswallpaper.extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra("com.fenlatix.btslyricswallpaper.extra.KEY");
        String path = request.getStringExtra("com.fenlatix.btslyricswallpaper.extra.PATH");
        String event = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            map.setPath(key, path);
            map.setSaved(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.save(this, filename, map);
            event = "SAVED";
        } catch (IOException e) {
            // Reported as ERROR.
        }
        Intent intent = new Intent("com.fenlatix.btslyricswallpaper.AudioCacheUpdater.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
