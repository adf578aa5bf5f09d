/*
 * Runs an Android service, used both bound and started, that keeps an in-memory map of cached
 * audio downloads and chooses which saved cache file backs that map. It coordinates separate
 * services that download files, save and load cache files, and record downloads made for other
 * cache files. Calls and start commands change the live map and send work to those services as
 * intents. Their results come back as local broadcasts, which four inner receivers match by
 * filename or URL before they update state and rebroadcast. Maps are kept by filename in a static
 * registry, and status changes stamp lastChangedTime so that later saves run only when something
 * changed.
 */
package com.fenlatix.btslyricswallpaper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Work arrives two ways: as direct calls on this object through the ServiceBinder that onBind
 * returns, and as intents to onStartCommand. Both paths end in the same startDownload,
 * deleteCached, saveFile and startLoader methods.
 */
public class AudioCacheService extends Service implements AudioCache {

    /**
     * onCreate creates the four receivers and registers them with LocalBroadcastManager, and
     * onDestroy unregisters and nulls them. The null checks in onCreate keep any receiver from
     * being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Each names the cache file whose save or load is in flight, or is empty. startSaver and
     * startLoader refuse a second request for the same name. The saver receiver, and the loader's
     * cancel, not-found and error branches, ignore replies whose FILENAME differs.
     */
    private String savingFilename, loadingFilename;
    /**
     * The cache file that the live map belongs to. It starts empty, and setCurrentFile treats an
     * empty value as no file selected yet, which changes how the first selection merges.
     */
    private String currentFilename = "";
    /**
     * A load queued behind a save. When the saver reports saved, cancelled or error, a non-empty
     * value is passed to startLoader and then cleared.
     */
    private String pendingFilename = "";
    /**
     * Static registry from cache filename to map, shared by every instance of this service and
     * outliving any one of them. registerMap creates it lazily as a ConcurrentHashMap, so it can
     * be read from more than one thread.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Stamps from System.currentTimeMillis that hasUnsavedChanges compares. lastChangedTime moves
     * on every live-map status change and on each load result that replaces the map.
     */
    private long lastChangedTime;
    private long lastSavedTime;
    /** When the running save started; it becomes lastSavedTime once that save succeeds. */
    private long saveStartedTime;
    /**
     * Assigned in onCreate. Every broadcast method uses it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Creates the channel in onCreate and reposts the download notification on each progress
     * event, under the same id that startForeground uses.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URLs whose download this service started and which have not finished yet. The ArraySet is
     * set back to null once it empties, so readers go through isPendingDownload or check for null.
     */
    private Set<String> downloadingFiles;
    /**
     * Number of downloads counted by showForegroundNotification and not yet ended. Each finishing
     * event lowers it and clamps it at zero. At zero it saves if anything changed and leaves the
     * foreground.
     */
    private int activeDownloads;

    /**
     * Raises activeDownloads and posts the shared notification as the foreground notification.
     * Repeated calls reuse one id, so several downloads share one notification. Example: two
     * downloads give a count of 2, and only the second finishing event brings it to zero and calls
     * stopForeground.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Turns the map's delete results into local broadcasts. Success sends DELETED with the URL and
     * path; failure sends an ERROR whose message is built from the path.
     */
    private AudioCacheMap.DeleteResultListener mapDeleteListener = new AudioCacheMap.DeleteResultListener() {
        public final void onDeleteResult(String url, String path, boolean success) {
            if(success) {
                broadcastDeleted(url, path);
            }
            else {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Built at construction with only the delete listener. onCreate attaches mapStatusListener,
     * and replacement maps get both listeners as they become live.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), mapDeleteListener);

    private AudioCache.StatusListener listener;

    /**
     * Capacity passed to each AudioCacheMap this service constructs.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Handles the three outcomes of an AudioCacheSaver run. Each one must match savingFilename. It
     * then clears that name, so a later save of the same name is allowed, and starts any load
     * waiting in pendingFilename. Only SAVED advances lastSavedTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.fenlatix.btslyricswallpaper.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.fenlatix.btslyricswallpaper.extra.FILENAME");
                if((filename != null) && filename.equals(savingFilename)) {
                    // Only a successful save updates lastSavedTime, so after a cancelled or failed
                    // save hasUnsavedChanges stays true. The stamp is the save's start, so changes
                    // made while it ran still count as unsaved.
                    lastSavedTime = saveStartedTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    if((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if("com.fenlatix.btslyricswallpaper.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.fenlatix.btslyricswallpaper.extra.FILENAME");
                if((filename != null) && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if("com.fenlatix.btslyricswallpaper.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.fenlatix.btslyricswallpaper.extra.FILENAME");
                if((filename != null) && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results for two kinds of request: a plain load started by
     * startLoader, and a merge-and-delete load started by mergeAndDelete. The reply's
     * MERGE_AND_DELETE extra chooses the branch.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.fenlatix.btslyricswallpaper.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.fenlatix.btslyricswallpaper.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    boolean shouldMerge = intent.getBooleanExtra("com.fenlatix.btslyricswallpaper.extra.MERGE_AND_DELETE", false);
                    // Merge path. The map registered for the loaded file is passed the old live
                    // map through mergeFrom, becomes the live map and is registered under
                    // currentFilename. The loaded file's own name is then retired: its file is
                    // deleted, it is marked not found, and its registry entry is removed.
                    if(shouldMerge) {
                        boolean shouldBroadcast = false;
                        // Nothing happens when the loaded name is the current file, so the current
                        // file is never deleted by this path.
                        if ((filename != null) && (filename.length() > 0) && !filename.equals(currentFilename)) {
                            AudioCacheMap map = getMap(filename);
                            // With no map registered under the loaded name, nothing changes and no
                            // LOADED broadcast is sent.
                            if (map != null) {
                                map.deleteListener = mapDeleteListener;
                                map.statusListener = mapStatusListener;
                                if ((map != cacheMap) && (cacheMap != null)) {
                                    map.mergeFrom(cacheMap);
                                }
                                cacheMap = map;
                                // Registering the merged map under currentFilename keeps the
                                // registry pointing at the live map, so a later selectCacheFor or
                                // save of the current file finds it.
                                registerMap(currentFilename, cacheMap);
                                File mergedFile = AudioCacheService.this.getFileStreamPath(filename);
                                final String mergedPath = mergedFile.getAbsolutePath();
                                if (mergedFile.exists()) {
                                    // The delete runs as a FileDeleteTask and its result is
                                    // ignored. The not-found mark set below is what makes
                                    // mergeAndDelete skip this name later, whether or not the
                                    // delete succeeded.
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        public final void onDeleted(boolean success) {
                                            // Do nothing.
                                        }
                                    }).execute(mergedPath);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
                                    cacheMaps.remove(filename);
                                }
                                shouldBroadcast = true;
                            }
                        }
                        if (shouldBroadcast) {
                            // The merge counts as a change, so the next saveIfChanged saves the
                            // merged map.
                            lastChangedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if(filename.equals(currentFilename)) {
                        // With fromFile true, selectCacheFor takes the map now registered under
                        // the name and, when it differs from the live map, calls mergeFrom on it
                        // with the old live map.
                        selectCacheFor(filename, true);
                        if(filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        lastChangedTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.fenlatix.btslyricswallpaper.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Load cancelled: only a reply for the load in flight is reported. Clearing
                // loadingFilename lets startLoader try that name again.
                String filename = intent.getStringExtra("com.fenlatix.btslyricswallpaper.extra.FILENAME");
                if ((filename != null) && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.fenlatix.btslyricswallpaper.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.fenlatix.btslyricswallpaper.extra.FILENAME");
                boolean shouldMerge = intent.getBooleanExtra("com.fenlatix.btslyricswallpaper.extra.MERGE_AND_DELETE", false);
                // A file missing during a merge-and-delete is recorded so that mergeAndDelete will
                // not request it again. No error is broadcast in this case.
                if(shouldMerge) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if ((filename != null) && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.fenlatix.btslyricswallpaper.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.fenlatix.btslyricswallpaper.extra.FILENAME");
                boolean shouldMerge = intent.getBooleanExtra("com.fenlatix.btslyricswallpaper.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads are dropped and leave no not-found mark, so a
                // later mergeAndDelete may try that file again.
                if(!shouldMerge && (filename != null) && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads that FileDownloaderReceiver forwarded
     * because they finished for a cache file other than the current one. KEY carries the URL and
     * PATH carries the stored file path, the same extras set on the forwarded intent.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.fenlatix.btslyricswallpaper.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.fenlatix.btslyricswallpaper.extra.KEY");
                if(fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.fenlatix.btslyricswallpaper.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.fenlatix.btslyricswallpaper.extra.AUTOPLAY", false);
                    // Autoplay fires here, after the update, using the reply's AUTOPLAY_INTENT
                    // extra. A cancelled PendingIntent is ignored.
                    if(autoplay) {
                        PendingIntent actionIntent = intent.getParcelableExtra("com.fenlatix.btslyricswallpaper.extra.AUTOPLAY_INTENT");
                        if (actionIntent != null) {
                            try {
                                actionIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // Only a URL still in downloadingFiles ends a counted download; otherwise the
                    // completion is just rebroadcast. Example: with activeDownloads at 1 and the
                    // URL tracked, the count drops to 0, a save starts if anything changed, and
                    // the foreground notification is removed.
                    if(isPendingDownload(fromUri)) {
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(fromUri);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            else if("com.fenlatix.btslyricswallpaper.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled or failed update sends no broadcast of its own, but it still ends a
                // tracked download so the foreground state is released.
                String fromUri = intent.getStringExtra("com.fenlatix.btslyricswallpaper.extra.KEY");
                if(fromUri != null && fromUri.length() > 0) {
                    if(isPendingDownload(fromUri)) {
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(fromUri);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if("com.fenlatix.btslyricswallpaper.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.fenlatix.btslyricswallpaper.extra.KEY");
                if(fromUri != null && fromUri.length() > 0) {
                    if(isPendingDownload(fromUri)) {
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(fromUri);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader events. Each event is applied to the live map when its cache file is
     * current or the map already holds the URL. Cancel and error events also accept a URL that is
     * still tracked, and a finished download for another cache file is forwarded to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String downloadCacheFile = intent.getStringExtra("com.fenlatix.btslyricswallpaper.extra.AUDIO_CACHE_FILENAME");
            // downloadCacheFile names the cache file the download was started for. current is true
            // only when that matches the file selected now. Events for other cache files are still
            // handled when the live map happens to hold the URL.
            final boolean current = (downloadCacheFile != null) && downloadCacheFile.equals(AudioCacheService.this.currentFilename);
            if("com.fenlatix.btslyricswallpaper.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.fenlatix.btslyricswallpaper.extra.FROM_URI");
                // DOWNLOADING marks the item and adds its URL to downloadingFiles. The URL may
                // already be there from startDownload, and the set keeps only one copy.
                if (fromUri != null && fromUri.length() > 0 && (current || cacheMap.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.fenlatix.btslyricswallpaper.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    trackDownloading(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.fenlatix.btslyricswallpaper.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.fenlatix.btslyricswallpaper.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean active = false;
                    // An event tagged with another cache file is still applied to the live map
                    // when that map also holds the URL.
                    if(current || cacheMap.hasItem(fromUri)) {
                        active = true;
                        String toPath = intent.getStringExtra("com.fenlatix.btslyricswallpaper.extra.TO_PATH");
                        cacheMap.setSaved(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.fenlatix.btslyricswallpaper.extra.AUTOPLAY", false);
                        if(autoplay) {
                            PendingIntent actionIntent = intent.getParcelableExtra("com.fenlatix.btslyricswallpaper.extra.AUTOPLAY_INTENT");
                            if (actionIntent != null) {
                                try {
                                    actionIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // For the current file a completion always ends a counted download. For
                        // another file it counts only if the URL is still tracked. Example:
                        // current is false and the URL is not in downloadingFiles, so active turns
                        // false and activeDownloads is left as it is.
                        if (!current && !isPendingDownload(fromUri)) {
                            active = false;
                        }
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(fromUri);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (active) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if(!current) {
                        // Downloaded for another cache file: let the updater record it there.
                        String filePath = intent.getStringExtra("com.fenlatix.btslyricswallpaper.extra.TO_PATH");
                        // Forwarding needs a non-empty cache filename, URL and target path.
                        // Without any one of them, the download is not recorded for the other
                        // cache file.
                        if ((downloadCacheFile != null) && !downloadCacheFile.isEmpty() &&
                                (fromUri != null) && !fromUri.isEmpty() &&
                                (filePath != null) && !filePath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.fenlatix.btslyricswallpaper.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All original extras, including AUTOPLAY and AUTOPLAY_INTENT, are
                                // copied first, and the named extras put after them override any
                                // of the same name.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.fenlatix.btslyricswallpaper.extra.AUDIO_CACHE_FILENAME", downloadCacheFile);
                            updaterIntent.putExtra("com.fenlatix.btslyricswallpaper.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.fenlatix.btslyricswallpaper.extra.PATH", filePath);
                            // ContextCompat falls back to startService below Android O. From O on,
                            // it starts the updater as a foreground service.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if("com.fenlatix.btslyricswallpaper.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.fenlatix.btslyricswallpaper.extra.FROM_URI");
                // PROGRESS only refreshes the notification; the map and activeDownloads are not
                // touched.
                if (fromUri != null && fromUri.length() > 0 && (current || cacheMap.hasItem(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.fenlatix.btslyricswallpaper.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.fenlatix.btslyricswallpaper.extra.TOTAL_BYTES", 0);
                    String filePath = intent.getStringExtra("com.fenlatix.btslyricswallpaper.extra.TO_PATH");
                    // The notification shows the last path segment, split on '/' or, when there is
                    // none, on '\\'. Example: "/cache/audio/a.mp3" gives "a.mp3". A path with no
                    // separator is shown whole, and a null path shows as an empty string.
                    String fileName = "";
                    if (filePath != null) {
                        fileName = filePath;
                        int pos = fileName.lastIndexOf('/');
                        if (pos < 0) {
                            pos = fileName.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            fileName = fileName.substring(pos + 1);
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Uses the foreground notification's id, so this updates the notification that
                    // startForeground showed rather than adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if("com.fenlatix.btslyricswallpaper.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.fenlatix.btslyricswallpaper.extra.FROM_URI");
                // A download still tracked here is ended even after a switch to another cache file;
                // only the live map's own entries take the status.
                if (fromUri != null && fromUri.length() > 0 && (current || cacheMap.hasItem(fromUri) || isPendingDownload(fromUri))) {
                    if (current || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    }
                    // The count drops when the event is for the current file or the URL is still
                    // tracked. An event matched only through the live map, with an untracked URL,
                    // changes the status and nothing else.
                    boolean active = false;
                    if(current || isPendingDownload(fromUri)) {
                        active = true;
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(fromUri);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }
                    }
                    if(active) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if("com.fenlatix.btslyricswallpaper.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.fenlatix.btslyricswallpaper.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (current || cacheMap.hasItem(fromUri) || isPendingDownload(fromUri))) {
                    if (current || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    }
                    // A downloader message goes out in the FILE extra through the one-argument
                    // broadcastErrorMessage. Without a message, broadcastError sends an empty
                    // FILE.
                    String errorMessage = intent.getStringExtra("com.fenlatix.btslyricswallpaper.extra.ERROR_MESSAGE");
                    if(errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(errorMessage);
                    }
                    else {
                        broadcastError();
                    }
                    boolean active = false;
                    if(current || isPendingDownload(fromUri)) {
                        active = true;
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(fromUri);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }
                    }
                    if(active) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds the entry for a name, or removes it when the map is null. Null or empty names are
     * ignored, so the registry never holds an empty key. A new map under an existing name replaces
     * the old one.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if((filename != null) && (filename.length() > 0)) {
            if(cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if(cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns the registered map, or null for an unknown, null or empty name. It also returns null
     * before the first registerMap has created the registry.
     */
    public static AudioCacheMap getMap(String filename) {
        AudioCacheMap map = null;
        if((filename != null) && (filename.length() > 0)) {
            if(cacheMaps != null) {
                map = cacheMaps.get(filename);
            }
        }
        return map;
    }

    /**
     * Reads the flag that markNotFound stores in the private "AudioCacheService" preferences under
     * "notfound_" plus the name, for example notfound_abc for abc. A missing key reads as false.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        boolean notFound = false;
        if((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * apply updates the preferences in memory at once and writes them to disk in the background.
     * Nothing in this class clears the flag, so mergeAndDelete keeps skipping a marked name.
     */
    private static void markNotFound(Context context, String filename) {
        if((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts AudioCacheSaver for one file. The map is registered under the name first, so getMap
     * resolves that name to it while the save runs. A request for the name already being saved is
     * dropped, not queued.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if(                                        // Need to start a cache saver ONLY IF ALL:
                (filename != null) &&              //    filename isn't NULL AND
                (filename.length() > 0) &&         //    filename isn't empty AND
                (map != null) &&                   //        map isn't NULL AND
                                                   //        not same filename as
                !filename.equals(savingFilename)) { //        something else being saved,
            // "Good to go!"                       //

            Intent intent = new Intent(this, AudioCacheSaver.class);

            registerMap(filename, map);
            intent.putExtra("com.fenlatix.btslyricswallpaper.extra.FILENAME", filename);

            savingFilename = filename;
            saveStartedTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes the map registered for filename live, then sets currentFilename. If nothing is
     * registered, a new empty map becomes live, is registered under the name, and a load is
     * started. In that branch the previous live map is not merged, whatever fromFile says.
     */
    private void selectCacheFor(String filename, boolean fromFile) {
        AudioCacheMap map = getMap(filename);
        if(map == null) {
            cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), mapDeleteListener);
            cacheMap.statusListener = mapStatusListener;
            registerMap(filename, cacheMap);
            startLoader(filename);
        }
        else {
            // An existing map gets this service's listeners again, because onDestroy detaches them
            // from a map that can stay in the static registry.
            map.deleteListener = mapDeleteListener;
            map.statusListener = mapStatusListener;
            if(fromFile && (cacheMap != null)) {
                if (map != cacheMap) {
                    map.mergeFrom(cacheMap);
                }
            }
            cacheMap = map;
        }
        currentFilename = filename;
    }

    /**
     * Starts AudioCacheLoader unless the name is null, empty or already loading. A request that
     * matches pendingFilename fulfils it, so that entry is cleared.
     */
    final void startLoader(String filename) {
        if(                                        // Need to start a cache loader ONLY IF ALL:
                (filename != null) &&              //    filename isn't NULL AND
                (filename.length() > 0) &&         //    filename isn't empty AND
                                                   //        not same filename as
                !filename.equals(loadingFilename)) { //        something else being loaded,
            // "Good to go!"                       //
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.fenlatix.btslyricswallpaper.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if(filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * Saves the current file only when hasUnsavedChanges holds. It runs whenever activeDownloads
     * reaches zero and on destroy.
     */
    private void saveIfChanged() {
        if(hasUnsavedChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Compares wall-clock stamps. For example, changed at 5000 and saved at 4000 gives true, and a
     * change in the same millisecond as the save's start counts as saved. Both start at 0, so a new
     * instance reports no changes.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangedTime > lastSavedTime);
    }

    private void saveFile(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Registers the live map under the current name before saving. startSaver registers only when
     * it goes ahead, so this keeps the name pointing at this map even when the save is dropped as
     * a duplicate.
     */
    private void saveCurrent() {
        String filename = currentFilename;
        registerMap(filename, cacheMap);
        saveFile(filename);
    }

    /**
     * Builds the download notification once and hands out that same builder. Callers set the
     * content text or progress on it before building, so a value set by one caller stays until
     * another overwrites it. Its channel id matches the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Every status change on the live map lands here. The stamp makes the cache count as changed,
     * the change is broadcast, and the optional listener is told.
     */
    private StatusListener mapStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String url, CacheItem.CacheState state) {
            lastChangedTime = System.currentTimeMillis();
            broadcastStatus(url, state);
            if(listener != null) {
                listener.onStatusChanged(url, state);
            }
        }
    };

    /**
     * Null-safe membership test: false when no download is tracked or url is null.
     */
    final boolean isPendingDownload(String url) {
        return (downloadingFiles != null &&
                url != null &&
                downloadingFiles.contains(url));
    }

    /**
     * Creates the set on first use, because it is nulled whenever it empties.
     */
    private void trackDownloading(String url) {
        if(downloadingFiles == null) {
            downloadingFiles = new ArraySet<>();
        }
        downloadingFiles.add(url);
    }

    // AudioCache implementation

    public final CacheItem getItem(String url) {
        // This lookup and the getters below read the live map and fall back to CacheItem.empty(),
        // false or an empty string when there is none.
        CacheItem item;
        if(cacheMap != null) {
            item = cacheMap.getItem(url);
        }
        else {
            item = CacheItem.empty();
        }
        return item;
    }

    public final boolean hasItem(String url) {
        boolean has = false;
        if(cacheMap != null) {
            has = cacheMap.hasItem(url);
        }
        return has;
    }

    @Override
    public final boolean isFileCached(String url) {
        boolean isCached = false;
        if(cacheMap != null) {
            isCached = cacheMap.isCached(url);
        }
        return isCached;
    }

    @Override
    public final String getFilePath(String url) {
        String filePath = "";
        if(cacheMap != null) {
            filePath = cacheMap.getFilePath(url);
        }
        return filePath;
    }

    @Override
    public final String getCachePath() {
        String cachePath = "";
        if(cacheMap != null) {
            cachePath = cacheMap.getCachePath();
        }
        return cachePath;
    }

    @Override
    public final String getFileName(String url) {
        String filename = "";
        if(cacheMap != null) {
            filename = cacheMap.getFileName(url);
        }
        return filename;
    }

    @Override
    public final void setCurrentFile(String filename) {
        // Requires a non-null name; an empty name does nothing. Example: with current "a" and a
        // live map, selecting "b" saves "a" and then selects "b" without merging. When current is
        // empty, the live map is merged into the map selected for "b" instead of saved. With no
        // live map, "b" is selected directly.
        if(filename.length() > 0) {
            if(cacheMap != null) {
                if(filename.equals(this.currentFilename)) {
                    // Nothing to do, we're good.
                    return;
                }
                if((this.currentFilename == null) || (this.currentFilename.length() <= 0)) {
                    // No current file yet: merge the existing map into the selected one.
                    selectCacheFor(filename, true);
                    return;
                }
                // Save the current cache.
                saveCurrent();
            }
            selectCacheFor(filename, false);
        }
    }

    @Override
    public final void setStatus(String url, CacheItem.CacheState status) {
        // The setters forward to the live map and drop the call when there is none.
        if(cacheMap != null) {
            cacheMap.setStatus(url, status);
        }
    }

    @Override
    public final void setProgress(String url, int progress, CacheItem.CacheState status) {
        if(cacheMap != null) {
            cacheMap.setProgressWithStatus(url, progress, status);
        }
    }

    @Override
    public final void setProgress(String url, int progress) {
        if(cacheMap != null) {
            cacheMap.setProgress(url, progress);
        }
    }

    @Override
    public final void setSaved(String url, boolean saved) {
        if(cacheMap != null) {
            cacheMap.setSaved(url, saved);
        }
    }

    /**
     * Loads a saved cache file so that it is merged into the current cache and then deleted.
     */
    public final void mergeAndDelete(String filename) {
        // Requires a non-null name, and skips empty names, names marked not found and the current
        // file. It starts the loader without setting loadingFilename, so it can run alongside a
        // plain load.
        if((filename.length() > 0) &&
                !isMarkedNotFound(this, filename) &&
                !filename.equals(currentFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.fenlatix.btslyricswallpaper.extra.FILENAME", filename);
            intent.putExtra("com.fenlatix.btslyricswallpaper.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Download a file.
     */
    public final boolean downloadFile(String url) {
        return startDownload(url, false, false, null);
    }

    /**
     * Download URI to cached copy; if overwrite, download even if already cached.
     */
    public final boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent actionIntent) {
        // Returns true when the download is already tracked, when the file is cached and present
        // on disk, or when a new download starts. It returns false for a null or empty URL, when
        // there is no live map, or when there is no connection and no usable cached file.
        boolean isSuccess;
        if(isPendingDownload(url)) {
            isSuccess = true;
        }
        else {
            isSuccess = false;
            if(cacheMap != null) {
                if((url != null) && (url.length() > 0)) {
                    // A cached entry counts only if its file still exists; otherwise a fresh
                    // download starts over the same entry. overwrite true skips this shortcut.
                    if(!overwrite && cacheMap.isCached(url)) {
                        String path = cacheMap.getFilePath(url);
                        if(new File(path).exists()) {
                            cacheMap.setStatus(url, CacheItem.CacheState.READY);
                            isSuccess = true;
                            broadcastAlreadyInCache(url, path);
                        }
                    }
                    // The item is queued and given a path from allocatePath before the downloader
                    // starts, and TO_PATH reads that same path back.
                    if (!isSuccess && ConnectivityChecker.isConnected()) {
                        cacheMap.setStatus(url, CacheItem.CacheState.QUEUED);
                        File cacheDir = new File(cacheMap.getCachePath());
                        cacheDir.mkdirs();
                        String targetPath = cacheMap.allocatePath(url);
                        cacheMap.setPath(url, targetPath);

                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.fenlatix.btslyricswallpaper.extra.FROM_URI", url);
                        intent.putExtra("com.fenlatix.btslyricswallpaper.extra.TO_PATH", cacheMap.getFilePath(url));
                        intent.putExtra("com.fenlatix.btslyricswallpaper.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.fenlatix.btslyricswallpaper.extra.AUTOPLAY", autoplay);
                        // Tags the request with the current cache file. FileDownloaderReceiver
                        // compares the reply's copy with currentFilename to decide whether the
                        // download still belongs to the live map.
                        intent.putExtra("com.fenlatix.btslyricswallpaper.extra.AUDIO_CACHE_FILENAME", currentFilename);
                        intent.putExtra("com.fenlatix.btslyricswallpaper.extra.TIMESTAMP", System.currentTimeMillis());
                        if(actionIntent != null) {
                            intent.putExtra("com.fenlatix.btslyricswallpaper.extra.AUTOPLAY_INTENT", actionIntent);
                        }
                        // OVERWRITE on the downloader request is always false. The overwrite
                        // argument only decides whether the cache shortcut above is taken.
                        intent.putExtra("com.fenlatix.btslyricswallpaper.extra.OVERWRITE", false);
                        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                        unacceptableMimeTypes.add("text/html");
                        intent.putStringArrayListExtra("com.fenlatix.btslyricswallpaper.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                        // The count is raised only here, where a download actually starts.
                        Notification notification = getNotificationBuilder()
                                .setContentText("")
                                .build();
                        // The count is raised before the downloader starts. Tracking the URL
                        // afterwards makes a repeat call return true at once, without a second
                        // download.
                        showForegroundNotification(notification);
                        startService(intent);
                        trackDownloading(url);
                        isSuccess = true;
                    }
                }
            }
        }
        return isSuccess;
    }

    /**
     * Sends CANCEL only for a QUEUED or DOWNLOADING item, tagged with the current cache file. The
     * count and tracking are cleared later, when the downloader's CANCELLED event arrives.
     */
    public final void cancelDownload(String url) {
        if (cacheMap != null) {
            if ((url != null) && (url.length() > 0)) {
                CacheItem.CacheState state = cacheMap.getState(url);
                if((state == CacheItem.CacheState.QUEUED) ||
                   (state == CacheItem.CacheState.DOWNLOADING)) {
                    Intent cancelIntent = new Intent("com.fenlatix.btslyricswallpaper.FileDownloader.action.CANCEL", null,
                            getApplicationContext(), FileDownloader.class);
                    cancelIntent.putExtra("com.fenlatix.btslyricswallpaper.extra.FROM_URI", url);
                    cancelIntent.putExtra("com.fenlatix.btslyricswallpaper.extra.TIMESTAMP", System.currentTimeMillis());
                    cancelIntent.putExtra("com.fenlatix.btslyricswallpaper.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    startService(cancelIntent);
                }
            }
        }
    }

    @Override
    public final boolean deleteCached(String url) {
        // Returns true as soon as the URL is cached in the live map, before the asynchronous
        // delete finishes; a failed delete shows up as an ERROR broadcast. It returns false when
        // there is no connection, even for a cached file.
        boolean isSuccess = false;
        if(cacheMap != null) {
            if((url != null) && (url.length() > 0)) {
                if(ConnectivityChecker.isConnected()) {
                    if (cacheMap.isCached(url)) {
                        isSuccess = true;
                        final String path = cacheMap.getFilePath(url);
                        if(path != null && path.length() > 0) {
                            if(new File(path).exists()) {
                                // On success the entry is marked unsaved and READY again, and
                                // DELETED is broadcast. On failure the entry is left as it was.
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    public final void onDeleted(boolean success) {
                                        if(success) {
                                            cacheMap.setSaved(url, false);
                                            cacheMap.setStatus(url, CacheItem.CacheState.READY);
                                            broadcastDeleted(url, path);
                                        }
                                        else {
                                            broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                }).execute(path);
                            }
                            else {
                                // A file that is already gone only resets the entry, with no
                                // DELETED broadcast.
                                cacheMap.setSaved(url, false);
                                cacheMap.setStatus(url, CacheItem.CacheState.READY);
                            }
                        }
                    }
                }
            }
        }
        return isSuccess;
    }

    // Broadcasts

    final void broadcastSaved(String filename) {
        // Each broadcast below goes through LocalBroadcastManager, so only receivers in this
        // process get it, and each carries CATEGORY_DEFAULT, as this service's own filters do.
        Intent intent = new Intent();
        intent.setAction("com.fenlatix.btslyricswallpaper.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenlatix.btslyricswallpaper.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.fenlatix.btslyricswallpaper.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenlatix.btslyricswallpaper.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.fenlatix.btslyricswallpaper.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenlatix.btslyricswallpaper.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The three ERROR senders differ only in extras. broadcastError puts an empty FILE. The
     * one-argument form puts the message in FILE. The two-argument form puts the URL in FILE and
     * the text in ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.fenlatix.btslyricswallpaper.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenlatix.btslyricswallpaper.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String message) {
        Intent intent = new Intent();
        intent.setAction("com.fenlatix.btslyricswallpaper.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenlatix.btslyricswallpaper.extra.FILE", message);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.fenlatix.btslyricswallpaper.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenlatix.btslyricswallpaper.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.fenlatix.btslyricswallpaper.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastStatus(String url, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.fenlatix.btslyricswallpaper.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state travels as its enum name, for example DOWNLOADING, so listeners must turn it
        // back into a CacheState with valueOf.
        intent.putExtra("com.fenlatix.btslyricswallpaper.extra.STATUS", status.name());
        intent.putExtra("com.fenlatix.btslyricswallpaper.extra.FILE", url);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.fenlatix.btslyricswallpaper.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenlatix.btslyricswallpaper.extra.FROM_URI", uri);
        intent.putExtra("com.fenlatix.btslyricswallpaper.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.fenlatix.btslyricswallpaper.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenlatix.btslyricswallpaper.extra.FROM_URI", uri);
        intent.putExtra("com.fenlatix.btslyricswallpaper.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.fenlatix.btslyricswallpaper.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenlatix.btslyricswallpaper.extra.FROM_URI", uri);
        intent.putExtra("com.fenlatix.btslyricswallpaper.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.fenlatix.btslyricswallpaper.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenlatix.btslyricswallpaper.extra.FROM_URI", url);
        intent.putExtra("com.fenlatix.btslyricswallpaper.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Service overrides

    @Override
    public void onCreate() {
        // Sets up broadcasting and the notification channel, gives the live map its status
        // listener, and registers each receiver once.
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O on. The id "audio_cache" is the one
        // getNotificationBuilder uses. The channel is quiet: low importance, no badge, no lights,
        // no vibration, and hidden on the lock screen.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the shared AudioCacheMap.emptyMap instance, so the status
        // listener is never attached to that shared object.
        if((cacheMap == null) || (cacheMap == AudioCacheMap.emptyMap)) {
            cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), mapDeleteListener);
        }
        cacheMap.statusListener = mapStatusListener;
        if(downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenlatix.btslyricswallpaper.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.fenlatix.btslyricswallpaper.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.fenlatix.btslyricswallpaper.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.fenlatix.btslyricswallpaper.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.fenlatix.btslyricswallpaper.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if(saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenlatix.btslyricswallpaper.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.fenlatix.btslyricswallpaper.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.fenlatix.btslyricswallpaper.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Clearing the in-flight name lets startSaver accept any name from the start;
                // loadingFilename is cleared the same way below.
                savingFilename = "";
            }
        }
        if(loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenlatix.btslyricswallpaper.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.fenlatix.btslyricswallpaper.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.fenlatix.btslyricswallpaper.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.fenlatix.btslyricswallpaper.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }
        if(updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenlatix.btslyricswallpaper.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.fenlatix.btslyricswallpaper.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.fenlatix.btslyricswallpaper.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so this instance never handles that
        // save's reply.
        if(downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            savingFilename = "";
            saverReceiver = null;
        }
        if(loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loadingFilename = "";
            loaderReceiver = null;
        }
        if(updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save can still start here, because startSaver registers the map in the static
        // registry before cacheMap is cleared below.
        saveIfChanged();
        // Detaching the listeners stops a map that stays in the registry from calling back into
        // this destroyed service.
        if(cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, rather than onBind, when clients bind again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action, which must be present. START and SET_ITEM do nothing beyond
        // starting the service. START_NOT_STICKY means Android does not restart the service after
        // killing it.
        final String action = intent.getAction();
        if (action.equals("com.fenlatix.btslyricswallpaper.AudioCache.action.START")) {
        }
        else if (action.equals("com.fenlatix.btslyricswallpaper.AudioCache.action.SAVE_CACHE")) {
            // SAVE_CACHE: a missing name falls back to currentFilename. With ONLY_IF_CHANGED
            // false, the request always reaches saveFile, which still drops an empty name or one
            // already being saved.
            String filename = intent.getStringExtra("com.fenlatix.btslyricswallpaper.extra.FILENAME");
            if((filename == null) || (filename.length() == 0)) {
                if((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }
            boolean resaveIfChanged = intent.getBooleanExtra("com.fenlatix.btslyricswallpaper.extra.ONLY_IF_CHANGED", false);
            if(!resaveIfChanged || hasUnsavedChanges()) {
                saveFile(filename);
            }
        } else if (action.equals("com.fenlatix.btslyricswallpaper.AudioCache.action.LOAD_CACHE")) {
            // LOAD_CACHE uses the same fallback, and startLoader drops an empty or already-loading
            // name.
            String filename = intent.getStringExtra("com.fenlatix.btslyricswallpaper.extra.FILENAME");
            if((filename == null) || (filename.length() == 0)) {
                if((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }
            startLoader(filename);
        } else if (action.equals("com.fenlatix.btslyricswallpaper.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.fenlatix.btslyricswallpaper.AudioCache.action.DOWNLOAD")) {
            // DOWNLOAD and DELETE read the URL from FROM_URI and go through startDownload and
            // deleteCached, so the checks in those methods apply here too.
            String url = intent.getStringExtra("com.fenlatix.btslyricswallpaper.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.fenlatix.btslyricswallpaper.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.fenlatix.btslyricswallpaper.extra.AUTOPLAY", false);
            PendingIntent actionIntent = intent.getParcelableExtra("com.fenlatix.btslyricswallpaper.extra.AUTOPLAY_INTENT");
            startDownload(url, overwrite, autoplay, actionIntent);
        } else if (action.equals("com.fenlatix.btslyricswallpaper.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.fenlatix.btslyricswallpaper.extra.FROM_URI");
            deleteCached(url);
        }
        return START_NOT_STICKY;
    }
}
