/*
 * An IntentService that loads, expands and saves a shared playlist on its worker thread and
 * reports each outcome through local broadcasts. Each request is an intent action: LOAD reads a
 * file through Playlist.PlaylistLoader, EXPAND rebuilds the current playlist with tracks from
 * string-array resources through Playlist.PlaylistBuilder, and SAVE writes the current playlist to
 * a file. The loaded or expanded playlist lives in a static field that other classes read through
 * getCurrentPlaylist. Each setStatus call keeps the status in memory and also writes it to private
 * shared preferences, so static queries such as isExpanding work without a service instance.
 * CANCEL is acted on in onStartCommand on the main thread, so it can flag a loader or builder that
 * is already running.
 */
package com.fenlatix.btslyricswallpaper;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1610933590_45172856e3_PlaylistManager extends IntentService {

    /**
     * Private shared-preferences file where setStatus records the current status under STATUS_KEY.
     */
    private static final String PREFS_NAME = "com.fenlatix.btslyricswallpaper.Audioplayer_1610933590_45172856e3.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    private static final String ACTION_LOAD = "com.fenlatix.btslyricswallpaper.Audioplayer_1610933590_45172856e3.PlaylistManager.action.LOAD";
    private static final String EXTRA_FILENAME = "com.fenlatix.btslyricswallpaper.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenlatix.btslyricswallpaper.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenlatix.btslyricswallpaper.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Local broadcasts: LOADED carries the filename and playlist id, while NOT_LOADED carries the
     * status name and the filename.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.fenlatix.btslyricswallpaper.Audioplayer_1610933590_45172856e3.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.fenlatix.btslyricswallpaper.Audioplayer_1610933590_45172856e3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXTRA_STATUS = "com.fenlatix.btslyricswallpaper.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.fenlatix.btslyricswallpaper.PlaylistManager.extra.PLAYLIST_ID";

    private static final String ACTION_EXPAND = "com.fenlatix.btslyricswallpaper.Audioplayer_1610933590_45172856e3.PlaylistManager.action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = "com.fenlatix.btslyricswallpaper.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.fenlatix.btslyricswallpaper.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenlatix.btslyricswallpaper.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenlatix.btslyricswallpaper.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.fenlatix.btslyricswallpaper.Audioplayer_1610933590_45172856e3.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_SAVE = "com.fenlatix.btslyricswallpaper.Audioplayer_1610933590_45172856e3.PlaylistManager.action.SAVE";
    private static final String ACTION_PLAYLIST_SAVED = "com.fenlatix.btslyricswallpaper.Audioplayer_1610933590_45172856e3.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String ACTION_ERROR = "com.fenlatix.btslyricswallpaper.Audioplayer_1610933590_45172856e3.PlaylistManager.broadcast.ERROR";

    private static final String ACTION_CANCEL = "com.fenlatix.btslyricswallpaper.Audioplayer_1610933590_45172856e3.PlaylistManager.action.CANCEL";

    /**
     * Static so it outlives the service instance, which IntentService stops once its queue is
     * empty. EXPAND and SAVE read it, so they depend on an earlier LOAD or setCurrentPlaylist in
     * the same process.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread writes these and the main thread reads them in
     * onStartCommand and onDestroy. The loader field is also reused for saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set only by CANCEL and never reset here, so it stays true for the rest of this service
     * instance's queued requests.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the status, read when building error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1610933590_45172856e3_PlaylistManager() {
        super("Audioplayer_1610933590_45172856e3_PlaylistManager");
    }

    /**
     * Returns the prefix that every action and broadcast name of this service begins with.
     */
    public static String getKeyPrefix() {
        return "com.fenlatix.btslyricswallpaper.Audioplayer_1610933590_45172856e3.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status, so they report the last setStatus value even after
     * the service has stopped, until the next setStatus overwrites it.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus getStatus(final ContextWrapper context) {
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Enum valueOf throws IllegalArgumentException if the stored name matches no
        // PlaylistStatus constant.
        return settings != null && settings.contains(STATUS_KEY) ? PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN;
    }

    /**
     * Creates an intent that asks this service to load the playlist from the given file.
     *
     * @see IntentService
     */
    static Intent newLoadIntent(@NonNull final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1610933590_45172856e3_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, which applies only when
        // maxAge > 0. The one-day default in onHandleIntent therefore applies only to intents that
        // lack this extra.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any request is handled, because every outcome is reported through
        // this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader holds the playlist being written, so it is left alone. A
        // pending or running builder is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before super queues the intent, so the cancel reaches
            // work that is already running instead of waiting behind it. The CANCEL intent still
            // reaches onHandleIntent, where it does nothing.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same Intent, but it will not hold up anything else.
     * When all requests have been handled, the Intent Service stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            String filename;
            final String action = intent.getAction();
            // Load the playlist from a file handling any errors that may occur.
            if (ACTION_LOAD.equals(action)) {
                // Set first so that isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default age limit is one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
                // A null or empty filename reports ERROR_LOADING without creating a loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Load the specified playlist.
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a playlist finished just
                    // before a cancel is dropped and never becomes current.
                    if (cancelled || ((loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // We got cancelled. Tell whoever is listening that loading was cancelled.
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // All good. Broadcast a message to tell everyone about our new playlist.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status stays FRESH, as set by loadPlaylist.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        // Something went wrong. Let everyone listening know about this problem.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist,
                        // or still LOADING if the loader reported an error without throwing.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                final Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    final String oldPlaylistId = playlist.id;
                    // Missing ids default to 0 and are passed unchanged to getStringArray.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save is done only if the flag is set and the filename is not the empty
                    // string. A null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point skips building entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the volatile field so CANCEL or onDestroy can stop addTracks
                            // or build midway. The new playlist keeps the old id and name.
                            builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (builder != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistBuilder playlistBuilder = builder;
                                // Metadata is copied from the current playlist; only the tracks
                                // come from the resources.
                                playlistBuilder.author = playlist.author;
                                playlistBuilder.artwork = playlist.artwork;
                                playlistBuilder.description = playlist.description;
                                playlistBuilder.link = playlist.link;
                                newPlaylist = playlistBuilder
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Checked even when build returned a playlist, so a cancelled build is always
                    // discarded.
                    if (builder != null && builder.isCancelled()) {
                        // We got cancelled. Tell whoever is listening that expansion was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast is sent and before the current
                        // playlist is replaced.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        // Broadcast a message to tell everyone about our new playlist.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(newPlaylist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        // The save comes after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, and the error carries
                    // neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If no playlist is current this is null, and savePlaylist reports ERROR_SAVING.
                final Playlist playlist = getCurrentPlaylist();
                final String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filenameToSave);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Loads a playlist from a file. Returns null if the file is older than maxAge
     * (when maxAge is positive) or could not be loaded.
     */
    private Playlist loadPlaylist(@NonNull final String filename, final long maxAge) {
        // On return the status is FRESH, STALE, NOT_FOUND or ERROR_LOADING, or it stays unchanged
        // when the loader was cancelled or reported an error.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so the time spent loading does not count
                // toward the file's age.
                long loadTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasError()) {
                    return null;
                }
                // Example: maxAge is one day (86,400,000 ms) and the timestamp is 25 hours old, so
                // elapsedMs is 90,000,000, which exceeds maxAge. The status becomes STALE and null
                // is returned. A timestamp in the future gives a negative elapsedMs and is also
                // treated as stale.
                final long elapsedMs = loadTime - loader.timestamp;
                if (maxAge > 0 && (elapsedMs < 0L || elapsedMs > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.buildPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist here, before onHandleIntent checks for
                    // cancellation, so it can receive a playlist that the caller then discards.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (final FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // Any invalid input ends in ERROR_SAVING and an error broadcast, before the loader field
        // is touched.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces the loader field with one that wraps the playlist; this is why onDestroy does
        // not cancel the loader while saving.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastError(@Nullable final String filename, @Nullable final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell which failure or cancellation this was. Filename and
        // id are added only when they are non-null.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(@Nullable final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Updates both the field and the shared preferences, so the instance and the static getStatus
     * readers agree.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    private void putStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so a getStatus call after
                // setStatus returns sees the new value.
                editor.commit();
            }
        }
    }

}
