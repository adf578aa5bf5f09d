/*
 * Loads, expands and saves a single playlist on the IntentService worker thread, and reports each
 * outcome through app-local broadcasts. Cancel intents are caught in onStartCommand on the calling
 * thread, so they can reach a loader or builder that is running. Every other action is queued to
 * onHandleIntent and handled one at a time. Load stores its result in the static currentPlaylist,
 * which expand and save then read, so one of them (or setCurrentPlaylist) must run first. Each
 * step goes through setStatus, which also commits the status to shared preferences, so the static
 * query methods can read it without a service instance.
 */
package com.fenlatix.btslyricswallpaper;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio440268_PlaylistManager extends IntentService {

    // Intent Actions
    public static final String ACTION_LOAD = "com.fenlatix.btslyricswallpaper.Audio440268.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.fenlatix.btslyricswallpaper.Audio440268.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.fenlatix.btslyricswallpaper.Audio440268.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.fenlatix.btslyricswallpaper.Audio440268.PlaylistManager.action.CANCEL";

    // Extras
    public static final String EXTRA_FILENAME = "com.fenlatix.btslyricswallpaper.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.fenlatix.btslyricswallpaper.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.fenlatix.btslyricswallpaper.PlaylistManager.extra.STATUS";

    public static final String EXTRA_FILES_RES_ID = "com.fenlatix.btslyricswallpaper.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.fenlatix.btslyricswallpaper.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenlatix.btslyricswallpaper.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenlatix.btslyricswallpaper.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenlatix.btslyricswallpaper.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_MAX_AGE_MILLISECS = "com.fenlatix.btslyricswallpaper.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Broadcasts
    public static final String BROADCAST_ERROR = "com.fenlatix.btslyricswallpaper.Audio440268.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.fenlatix.btslyricswallpaper.Audio440268.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenlatix.btslyricswallpaper.Audio440268.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.fenlatix.btslyricswallpaper.Audio440268.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenlatix.btslyricswallpaper.Audio440268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    // Shared preferences
    private static final String PREF_FILE = "com.fenlatix.btslyricswallpaper.Audio440268.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy read these to cancel work, while the worker
     * thread in onHandleIntent assigns them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Last status passed to setStatus, and the value sent as EXTRA_STATUS in error and not-loaded
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the loaded or expanded playlist outlives this service instance, which
     * IntentService stops once its queue is empty.
     */
    private static Playlist currentPlaylist;

    /**
     * Set only by a cancel intent and never reset on this instance, so load and expand intents
     * queued after a cancel also end as cancelled. The save action does not check it.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio440268_PlaylistManager() {
        super("Audio440268_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist (it needs maxAgeMillis > 0). An
     * intent built without this extra falls back to one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio440268_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return intent;
    }

    /**
     * The loader goes into the field before load() runs, so a cancel arriving meanwhile can reach
     * it. Returns null when the load was cancelled, failed, was stale or hit an exception. In the
     * cancelled or hasError case no status is set here, so status stays LOADING, as set by
     * onHandleIntent.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        this.loader = loader;
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Taken before loading, so time spent reading the file does not add to the
                // measured age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasError()) {
                    // Cancelled or failed: nothing loaded
                } else {
                    // Check age
                    long playlistAge = now - loader.timestamp;
                    // With maxAge one day (86,400,000 ms) and a timestamp two days old, the age is
                    // 172,800,000, which is above the limit, so the result is STALE and null. A
                    // negative age, from a timestamp later than now, is also treated as stale.
                    if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent sends
                        // BROADCAST_PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing was stored yet. valueOf needs the stored text to be an enum
     * constant name, which saveStatus provides by writing name().
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Matches the start of the ACTION_ and BROADCAST_ strings, but not the EXTRA_ keys, which lack
     * the Audio440268 segment.
     */
    public static String getPrefix() {
        return "com.fenlatix.btslyricswallpaper.Audio440268.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that expand and save act on, without running a load.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio440268_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Null or empty input is rejected before the status becomes SAVING. Otherwise the playlist is
     * wrapped in a new loader, and that loader replaces the field. Because status is SAVING while
     * it runs, onDestroy leaves it uncancelled.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            // Broadcast success
            broadcastPlaylistSaved(filename);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the in-memory copy used by broadcasts and the persisted copy read by readStatus, in
     * that order.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        saveStatus(PREF_STATUS, playlistStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so a readStatus call right after setStatus sees the new
     * value. Its boolean result is not checked.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra carries the reason. Filename and playlist id are added only when non-null,
     * so receivers must allow either to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so any ContextWrapper can call them, even when no
     * service instance exists.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts here and in isSavingOrExpanding, since an expansion can end in a save.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled, so every broadcast below goes through this
        // app-local manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // N.B. cancel the loader only if a save is not in progress
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            // The loader is cancelled by writing its state field directly, and the expander
            // through cancel().
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the work starts, so isLoadingOrExpanding reports
                // true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day when the extra is absent.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Broadcast success
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before sending, so receivers that call
                        // getCurrentPlaylist on the broadcast get the new playlist.
                        currentPlaylist = playlist; // keep a reference
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        // Broadcast not loaded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        // It stays LOADING when the loader reported an error without throwing.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached for a null or empty filename, before any loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read into a local once, so a setCurrentPlaylist call during expansion does not
                // change the playlist being used.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;

                    // The four ids name string-array resources that addTracks reads side by side,
                    // one entry per track.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    boolean saveAfterExpanding = false;
                    // An empty filename turns off saving. A null one does not, and savePlaylist
                    // then sets ERROR_SAVING and broadcasts an error after the expanded broadcast.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // Expand playlist
                    Playlist expandedPlaylist = null;
                    // A cancel that came before this intent stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder starts from the current playlist's id and name, and the
                            // metadata is then copied over, so the expanded playlist shares the
                            // original's identity.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] desc = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                expander.author = playlist.author;
                                expander.genre = playlist.genre;
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                expandedPlaylist = expander.addTracks(files, titles, desc, trackTypes).build();
                            }
                        }
                    }
                    // Catches a cancel that arrived while build() was running. The partly built
                    // result is dropped and currentPlaylist keeps the old playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                        return;
                    }

                    // Order is AudioService update, then the EXPANDED broadcast, then the optional
                    // save, so receivers see EXPANDED before SAVED.
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Update service with the expanded playlist
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Broadcast success
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist; // keep a reference
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here and set again inside savePlaylist when the input is valid; with invalid
                // input it becomes ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // Retrieve filename
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here -- onStartCommand has already set cancelled as appropriate
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start id stops the service whatever is still queued, which
                // leads to onDestroy cancelling any pending or running work.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
