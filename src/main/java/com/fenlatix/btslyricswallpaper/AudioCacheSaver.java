package com.fenlatix.btslyricswallpaper;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.registerMap) to that file in app
 * storage and broadcasts SAVED, or ERROR when no map is registered or the write fails.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    static void save(Context context, String filename, AudioCacheMap map) throws IOException {
        OutputStream out = new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
        try {
            map.writeTo(out);
        } finally {
            out.close();
        }
    }

    /**
     * Started with startForegroundService, so each start must promptly call startForeground. The
     * channel is the one AudioCacheService creates.
     */
    static void startForeground(Service service) {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .build();
        service.startForeground(R.id.audio_cache_notification, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra("com.fenlatix.btslyricswallpaper.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String event = "ERROR";
        if (map != null) {
            try {
                save(this, filename, map);
                event = "SAVED";
            } catch (IOException e) {
                // Reported as ERROR.
            }
        }
        Intent intent = new Intent("com.fenlatix.btslyricswallpaper.AudioCacheSaver.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenlatix.btslyricswallpaper.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
