/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time: load a
 * playlist file, rebuild the loaded playlist from string-array resources, or save it. Each job
 * records its progress in the status field and also writes it to SharedPreferences, so the static
 * status checks can read it from any Context without the service instance. Results go out as local
 * broadcasts, and the last loaded or expanded playlist is kept in a static field that the save
 * action writes out. A cancel intent is caught in onStartCommand on the main thread, so it can
 * flag the loader or builder while an earlier job is still running.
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

import com.fenlatix.btslyricswallpaper.Playlist.PlaylistBuilder;
import com.fenlatix.btslyricswallpaper.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio425162_PlaylistManager extends IntentService {
  // ~ Constants & Statics -----------------------------------------------------------------------
  // Actions -------------------------------------------------------------------------------------
  private static final String ACTION_LOAD =
      Audio425162_PlaylistManager.getPrefix() + "action.LOAD";
  /**
   * Action names are getPrefix() plus a suffix, e.g. the prefix followed by action.SAVE;
   * onHandleIntent compares them with equals, so a sender must build them exactly the same way.
   */
  private static final String ACTION_SAVE =
      Audio425162_PlaylistManager.getPrefix() + "action.SAVE";
  private static final String ACTION_EXPAND =
      Audio425162_PlaylistManager.getPrefix() + "action.EXPAND";
  private static final String ACTION_CANCEL =
      Audio425162_PlaylistManager.getPrefix() + "action.CANCEL";

  // Extras --------------------------------------------------------------------------------------
  private static final String EXTRA_FILENAME = 
      "com.fenlatix.btslyricswallpaper.PlaylistManager.extra.FILENAME";
  /**
   * Extra keys are spelled out with their own literal prefix, which differs from getPrefix(), so
   * they cannot be formed from it.
   */
  private static final String EXTRA_MAX_AGE_MILLISECONDS =
      "com.fenlatix.btslyricswallpaper.PlaylistManager.extra.MAX_AGE_MILLISECS";
  /**
   * The four resource-id extras name the string arrays read by the expand action; an absent one
   * reads back as 0.
   */
  private static final String EXTRA_FILES_RESOURCE_ID =
      "com.fenlatix.btslyricswallpaper.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID =
      "com.fenlatix.btslyricswallpaper.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TITLES_RESOURCE_ID =
      "com.fenlatix.btslyricswallpaper.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RESOURCE_ID =
      "com.fenlatix.btslyricswallpaper.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.fenlatix.btslyricswallpaper.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  /**
   * Holds a PlaylistStatus name(), so receivers can turn it back into the enum with valueOf.
   */
  private static final String EXTRA_STATUS =
      "com.fenlatix.btslyricswallpaper.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID =
      "com.fenlatix.btslyricswallpaper.PlaylistManager.extra.PLAYLIST_ID";

  // Broadcasts ----------------------------------------------------------------------------------
  private static final String BROADCAST_PLAYLIST_LOADED =
      Audio425162_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED";
  /**
   * Sent when a load ends without a playlist; it carries the status that explains why, plus the
   * filename.
   */
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      Audio425162_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED =
      Audio425162_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_EXPANDED =
      Audio425162_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED";
  /**
   * Sent for bad input, failed saves and expansions, and cancels; the filename and playlist id
   * extras are added only when known.
   */
  private static final String BROADCAST_ERROR =
      Audio425162_PlaylistManager.getPrefix() + "broadcast.ERROR";

  // Prefix --------------------------------------------------------------------------------------
  public static String getPrefix() {
    // Public, so other classes can form the same action and broadcast names as the constants here.
    return "com.fenlatix.btslyricswallpaper.Audio425162.PlaylistManager.";
  }

  // Preferences ---------------------------------------------------------------------------------
  private static final String PREFS_NAME = "com.fenlatix.btslyricswallpaper.Audio425162.PlaylistManager";
  /**
   * The status is stored under this key as its enum name, in the preferences file PREFS_NAME.
   */
  private static final String PREF_STATUS = "STATUS";
  // ~ Fields ------------------------------------------------------------------------------------
  private volatile boolean cancelled;
  /**
   * Starts as UNKNOWN in each new instance; broadcastError and the not-loaded broadcast send its
   * current value, so it must be set before they run.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Written on the worker thread by load and save, and read or flagged on the main thread by
   * onStartCommand and onDestroy, hence volatile; only the latest loader is kept.
   */
  private volatile PlaylistLoader loader;
  private volatile PlaylistBuilder builder;
  /**
   * Obtained in onCreate; every broadcast here goes through it.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so it outlives this service instance; it is set after a successful load or expand, or
   * through setLoadedPlaylist, and is what the save action writes.
   */
  private static Playlist loadedPlaylist;
  // ~ Constructors ------------------------------------------------------------------------------
  public Audio425162_PlaylistManager() {
    // The string names the worker thread that runs onHandleIntent.
    super("Audio425162_PlaylistManager");
  }

  // ~ Methods -----------------------------------------------------------------------------------
  // Create load intent --------------------------------------------------------------------------
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio425162_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the staleness check in loadPlaylist, while an intent without this
    // extra gets the one-day default in onHandleIntent.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0l);
    return intent;
  }

  // Load playlist -------------------------------------------------------------------------------
  private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
    // Returns null unless the file loads without cancel or error and is fresh enough; status then
    // tells why: STALE, NOT_FOUND or ERROR_LOADING, or it keeps the caller's value when the loader
    // reports cancel or error.
    Playlist playlist = null;
    loader = new PlaylistLoader();
    if (loader != null) {
      try {
        // now is taken before the load, so time spent loading is not counted in the file's age.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasError()) {
          long age = now - loader.timestamp;
          // Example: with a max age of 86,400,000 ms (one day) and timestamp 90,000,000 ms ago, the
          // result is STALE. A negative age, where timestamp is later than now, is also STALE.
          if (maxAgeMilliseconds > 0l && (age < 0l || age > maxAgeMilliseconds)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            // Only a fresh playlist is built and handed to AudioService; a stale one is never
            // built.
            playlist = loader.buildPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch(FileNotFoundException e) {
        // FileNotFoundException is an IOException, so this handler must stay ahead of the general
        // one to map a missing file to NOT_FOUND.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch(IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  // Read status ---------------------------------------------------------------------------------
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Reads the value last written by putStatus in this app process; a missing key leaves UNKNOWN.
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(PREF_STATUS)) {
      status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  // ~ Methods -----------------------------------------------------------------------------------
  // Set loaded playlist -------------------------------------------------------------------------
  static void setLoadedPlaylist(Playlist playlist) {
    loadedPlaylist = playlist;
  }
  // ~ Methods -----------------------------------------------------------------------------------
  // Save playlist -------------------------------------------------------------------------------
  private void savePlaylist(Playlist playlist, String filename) {
    // No playlist, or a null or empty filename, fails before any I/O. Example: expand with the
    // save flag set but no filename extra arrives here with filename null and ends as
    // ERROR_SAVING.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    } else {
      setStatus(PlaylistStatus.SAVING);
    }
    // This loader replaces any left by an earlier load, so onDestroy and cancel see the saving
    // one.
    loader = new PlaylistLoader(playlist);
    if (loader == null) {
      return;
    }
    try {
      loader.save(this, filename);
      // SAVED is set only once save returns without an IOException.
      setStatus(PlaylistStatus.SAVED);
      broadcastSaved(filename);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  // Set status ----------------------------------------------------------------------------------
  private void setStatus(PlaylistStatus status) {
    // The field feeds this instance's broadcasts; the preference feeds the static status checks.
    this.status = status;
    putStatus(PREF_STATUS, status);
  }

  // Get loaded playlist -------------------------------------------------------------------------
  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  // Is expanding --------------------------------------------------------------------------------
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  // Is loading or expanding ---------------------------------------------------------------------
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING
        || status == PlaylistStatus.EXPANDING;
  }

  // Is saving or expanding ----------------------------------------------------------------------
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING
        || status == PlaylistStatus.EXPANDING;
  }

  // Broadcast saved -----------------------------------------------------------------------------
  private void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    // LocalBroadcastManager matches categories through IntentFilter, so a receiver's filter must
    // include CATEGORY_DEFAULT to get this and the other broadcasts here.
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  // Put status ----------------------------------------------------------------------------------
  private void putStatus(String key, PlaylistStatus value) {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        // commit writes to disk before returning.
        editor.commit();
      }
    }
  }

  // Broadcast error -----------------------------------------------------------------------------
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Sends the current status, which is why every caller sets the error status before calling
    // this.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  // Lifecycle -----------------------------------------------------------------------------------
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While a save is in progress its loader is left alone; otherwise a pending or running loader
    // is marked cancelled.
    if (status != PlaylistStatus.SAVING && loader != null) {
      if (loader.isPending() || loader.isRunning()) {
        loader.state = PlaylistLoader.State.CANCELLED;
      }
    }
    if (builder != null) {
      if (builder.isRunning() || builder.isPending()) {
        builder.cancel();
      }
    }
    super.onDestroy();
  }

  // Handle intent -------------------------------------------------------------------------------
  @Override
  protected void onHandleIntent(Intent intent) {
    // IntentService can pass a null intent; there is nothing to do then.
    if (intent == null) {
      return;
    }

    String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      // Load action -------------------------------------------------------------
      setStatus(PlaylistStatus.LOADING);

      // Get extras
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // An intent without this extra gets one day; at 86,400,000 ms, a file saved 25 hours ago
      // loads as STALE.
      long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, AlarmManager.INTERVAL_DAY);
 
      // Errors?
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }

      // Load
      Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

      // No more loading if cancelled
      if (cancelled
          || (loader != null && loader.isCancelled())
          || (builder != null && builder.isCancelled())) {
        // onStartCommand sets these flags on cancel; a cancelled loader makes loadPlaylist return
        // null, and this check reports CANCELLED_LOADING instead of a not-loaded broadcast.
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }

      // Loaded?
      if (playlist != null) {
        // Broadcast ---------------------------------------------------------------
        Intent response = new Intent();
        response.setAction(BROADCAST_PLAYLIST_LOADED);
        response.addCategory(Intent.CATEGORY_DEFAULT);
       
        // Remember playlist
        loadedPlaylist = playlist;

        // Put extras
        response.putExtra(EXTRA_FILENAME, filename);
        // loadedPlaylist is set above before sending, so a receiver that calls getLoadedPlaylist
        // on this broadcast gets this playlist.
        response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        
        // Broadcast message
        broadcastManager.sendBroadcast(response);
        return;
      } else { // Not loaded
        // Broadcast ---------------------------------------------------------------
        Intent response = new Intent();
        // The status sent here is whatever loadPlaylist left, e.g. STALE for an old file or
        // NOT_FOUND for a missing one.
        response.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        response.addCategory(Intent.CATEGORY_DEFAULT);
       
        // Put extras
        response.putExtra(EXTRA_STATUS, status.name());
        response.putExtra(EXTRA_FILENAME, filename);
  
        // Broadcast message
        broadcastManager.sendBroadcast(response);
      }
    } else if (ACTION_EXPAND.equals(action)) {
      // Expand action -----------------------------------------------------------
      setStatus(PlaylistStatus.EXPANDING);

      // Nothing to expand?
      Playlist current = loadedPlaylist;
      // Expanding needs a playlist from an earlier load, expand or setLoadedPlaylist.
      if (current == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
    
      // Get playlist ID
      String playlistId = current.id;

      // Get extras
      int filesResourceId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
      int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
      int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
      int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // A null filename still passes the empty-string test, so with the flag set it reaches
      // savePlaylist and ends as ERROR_SAVING.
      boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

      // Expand playlist
      Playlist playlist = null;
      Resources resources = null;

      // Cancelled?
      if (cancelled) {
        // A cancel that arrived before this point stops the job before any resource is read.
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, current.id);
        return;
      } else {
        // Expand!
        resources = this.getResources();
        if (resources != null) {
          // The new playlist keeps the id, name, folder, sort order and source of the current
          // one; its tracks come from the resource arrays alone.
          builder = new PlaylistBuilder(current.id, current.name);
          if (builder != null) {
            // Each id must name a string array; an id of 0 from a missing extra matches no
            // resource, and getStringArray throws Resources.NotFoundException.
            String files[] = resources.getStringArray(filesResourceId);
            String titles[] = resources.getStringArray(titlesResourceId);
            String descriptions[] = resources.getStringArray(descriptionsResourceId);
            String types[] = resources.getStringArray(trackTypesResourceId);
            builder.folder = current.folder;
            builder.sortOrder = current.sortOrder;
            builder.source = current.source;
            playlist = builder
                .addTracks(files, titles, descriptions, types)
                .build();
          }
        }
      }

      // Cancelled?
      if (builder != null && builder.isCancelled()) {
        // The builder can be cancelled from the main thread while build runs, by onStartCommand or
        // onDestroy.
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }

      if (playlist != null) {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService gets the new playlist before the expanded broadcast goes out.
        AudioService.onPlaylistExpanded(playlist);
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
        
      // Broadcast ---------------------------------------------------------------
      Intent response = new Intent();
      response.setAction(BROADCAST_PLAYLIST_EXPANDED);
      response.addCategory(Intent.CATEGORY_DEFAULT);

      // Remember
      loadedPlaylist = playlist;

      // Put extras
      response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

      // Broadcast message
      broadcastManager.sendBroadcast(response);

      // Save after expanding?
      if (saveAfterExpanding) {
        // The expanded broadcast has already gone out, so receivers see it before the saved or
        // error broadcast; status ends as SAVED or ERROR_SAVING.
        savePlaylist(playlist, filename);
      }
    } else if (ACTION_SAVE.equals(action)) {
      // Save action ------------------------------------------------------------
      setStatus(PlaylistStatus.SAVING);
      // Get extras
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // Saves the static loadedPlaylist; if nothing has been loaded or expanded, savePlaylist gets
      // null and reports ERROR_SAVING.
      savePlaylist(loadedPlaylist, filename);
    } else if (ACTION_CANCEL.equals(action)) {
      // Cancel action: handled in onStartCommand ---------------------------------
    }
  }

  // On start command ----------------------------------------------------------------------------
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        // cancelled stays set for the life of this instance, and the running job checks it after
        // loading or before building.
        cancelled = true;
        if (loader != null) {
          loader.state = PlaylistLoader.State.CANCELLED;
        }
        if (builder != null) {
          builder.cancel();
        }
        stopSelf();
      }
    }
    // super queues the intent as usual, so a cancel intent also reaches onHandleIntent, where it
    // does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
