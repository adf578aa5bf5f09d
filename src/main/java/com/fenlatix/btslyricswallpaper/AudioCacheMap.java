/*
 * Keeps each URL's CacheItem in insertion order. itemFor creates an entry on the first write,
 * while reads of an unknown URL get CacheItem.empty() and add nothing. writeTo and readFrom store
 * the map as a count followed by one record per entry in that order. mergeFrom folds another map's
 * entries into this one. Status changes are passed to statusListener after the lock is released.
 */
package com.fenlatix.btslyricswallpaper;

import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cached tracks, keyed by URL, oldest first. Beyond cacheSize entries the oldest is dropped
 * and its file deleted, with the outcome reported to deleteListener. The saver and updater use a
 * map on their own threads, so every access holds the map's lock.
 */
public class AudioCacheMap {

    public interface DeleteResultListener {
        void onDeleteResult(String url, String path, boolean success);
    }

    /**
     * Capacity 0, so any entry written to it is evicted as soon as it is added.
     */
    static final AudioCacheMap emptyMap = new AudioCacheMap(0, null);

    /**
     * Volatile because the listeners are read without the map's lock and may be set from another
     * thread.
     */
    volatile DeleteResultListener deleteListener;
    volatile AudioCache.StatusListener statusListener;
    private final int cacheSize;
    /**
     * Insertion-ordered rather than access-ordered, so reads never change which entry is eldest. A
     * put of an existing key keeps that key's place.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Runs after each put. With cacheSize 3, a fourth new URL makes the size 4, and the
            // first-added entry is evicted.
            if (size() <= cacheSize) {
                return false;
            }
            String path = getFilePath(eldest.getKey());
            File file = new File(path);
            // Also counts as success when the file never existed, as for an entry not yet
            // downloaded.
            boolean success = file.delete() || !file.exists();
            DeleteResultListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleteResult(eldest.getKey(), path, success);
            }
            // The entry is dropped whatever the delete's outcome; only the listener learns of a
            // failure.
            return true;
        }
    };

    public AudioCacheMap(int cacheSize, DeleteResultListener deleteListener) {
        this.cacheSize = cacheSize;
        this.deleteListener = deleteListener;
    }

    /**
     * Inserting can evict the eldest entry. Callers hold the lock, except readFrom, whose map no
     * other thread can see yet.
     */
    private CacheItem itemFor(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String url) {
        return items.containsKey(url);
    }

    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // An unknown URL gets CacheItem.empty() rather than null, and nothing is inserted.
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String url) {
        return getItem(url).state;
    }

    public void setStatus(String url, CacheItem.CacheState state) {
        synchronized (this) {
            itemFor(url).state = state;
        }
        // The listener is called after the lock is released, so its work does not block other
        // threads using the map.
        AudioCache.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, state);
        }
    }

    public void setProgressWithStatus(String url, int progress, CacheItem.CacheState state) {
        // Progress is set first, so a listener woken by the status change already sees the new
        // progress.
        setProgress(url, progress);
        setStatus(url, state);
    }

    public synchronized void setProgress(String url, int progress) {
        itemFor(url).progress = progress;
    }

    public synchronized void setSaved(String url, boolean saved) {
        itemFor(url).saved = saved;
    }

    public synchronized boolean isCached(String url) {
        return getItem(url).saved;
    }

    public String getCachePath() {
        // Computed on each call from the application's files folder, so
        // AndromoApplication.onCreate must have run first.
        return new File(AndromoApplication.getInstance().getFilesDir(), "audio").getPath();
    }

    /**
     * The path of a URL's file, or of a bare file name (as CacheItem.fileName holds) in the cache
     * folder; "" for an untracked URL.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        String name = (item != null) ? item.fileName : key;
        if ((name == null) || name.isEmpty() || (name.indexOf('/') >= 0)) {
            return "";
        }
        return new File(getCachePath(), name).getPath();
    }

    public synchronized String getFileName(String url) {
        return getItem(url).fileName;
    }

    /**
     * A path in the cache folder, named after the URL's last segment, that no file and no entry
     * uses yet.
     */
    public synchronized String allocatePath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        // Characters other than letters, digits, '.', '_' and '-' become '_', so "my song.mp3"
        // becomes "my_song.mp3"; a URL with no path segment gives "audio".
        name = (name == null) ? "audio" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        String candidate = name;
        // Adds a counter prefix until the name is free: if "a.mp3" is taken, it tries "1_a.mp3",
        // then "2_a.mp3". Both the folder and the names already assigned to entries are checked,
        // because an entry's file may not exist yet.
        for (int i = 1; new File(getCachePath(), candidate).exists() || isNameTaken(candidate); i++) {
            candidate = i + "_" + name;
        }
        return new File(getCachePath(), candidate).getPath();
    }

    private boolean isNameTaken(String name) {
        for (CacheItem item : items.values()) {
            if (name.equals(item.fileName)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void setPath(String url, String path) {
        // Only the file name is stored; getFilePath joins it back onto the cache folder.
        itemFor(url).fileName = new File(path).getName();
    }

    /**
     * Takes over the other map's entries; where both hold a URL, the other map's entry wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            // Copies the other map's entries under the other map's lock first, so the two locks
            // are never held at once.
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // Removing before the put moves the URL to the newest end, since a plain put would
                // keep its old place. The CacheItem objects are shared with the other map, not
                // copied, and each put can evict once the total passes cacheSize.
                items.remove(entry.getKey());
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public synchronized void writeTo(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        // Format: an int count, then for each entry, oldest first, the URL, the file name ("" for
        // none), the state name, the saved flag and the progress. readFrom reads the fields in the
        // same order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF((item.fileName != null) ? item.fileName : "");
            out.writeUTF(item.state.name());
            out.writeBoolean(item.saved);
            out.writeInt(item.progress);
        }
        // Flushes through to the given stream, which the caller still owns and closes.
        out.flush();
    }

    public static AudioCacheMap readFrom(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        // The capacity comes from defaultCacheSize, not from the stored count. If the file holds
        // more entries than that, the first ones read are evicted as later ones arrive, and their
        // files are deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = map.itemFor(in.readUTF());
            // A stored "" stays "" rather than becoming null, and getFilePath treats it like a
            // missing name.
            item.fileName = in.readUTF();
            try {
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                // An unknown state name fails the whole read as an IOException, so callers handle
                // a single exception type.
                throw new IOException(e);
            }
            item.saved = in.readBoolean();
            item.progress = in.readInt();
        }
        return map;
    }
}
