package com.fenlatix.btslyricswallpaper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Static checks that keep no state of their own, so any thread may call them.
 */
public class ConnectivityChecker {

    /**
     * True when the device has a connected network. False before the application has started.
     */
    public static boolean isConnected() {
        AndromoApplication application = AndromoApplication.getInstance();
        if (application == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return (info != null) && info.isConnected();
    }

    /**
     * True when external storage is mounted for reading and writing, so cached files can be used.
     */
    public static boolean isStorageReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
