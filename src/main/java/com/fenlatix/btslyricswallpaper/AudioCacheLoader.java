package com.fenlatix.btslyricswallpaper;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from app storage and hands the map over through
 * AudioCacheService.registerMap before it broadcasts LOADED; otherwise it broadcasts
 * FILE_NOT_FOUND or ERROR. Each broadcast carries the request's extras (FILENAME,
 * MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    static AudioCacheMap load(Context context, String filename) throws IOException {
        InputStream in = new BufferedInputStream(context.openFileInput(filename));
        try {
            return AudioCacheMap.readFrom(in);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra("com.fenlatix.btslyricswallpaper.extra.FILENAME");
        String event;
        try {
            AudioCacheService.registerMap(filename, load(this, filename));
            event = "LOADED";
        } catch (FileNotFoundException e) {
            event = "FILE_NOT_FOUND";
        } catch (IOException e) {
            event = "ERROR";
        }
        Intent intent = new Intent("com.fenlatix.btslyricswallpaper.AudioCacheLoader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
