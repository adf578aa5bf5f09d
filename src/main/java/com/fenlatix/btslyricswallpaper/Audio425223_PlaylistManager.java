/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step writes a PlaylistStatus to private
 * SharedPreferences, so the static readStatus helpers can report progress from any context without
 * holding the service. The static currentPlaylist is shared with the rest of the app: the loaded
 * and expanded broadcasts replace it, and EXPAND and SAVE read it, so a playlist must be loaded or
 * set before either is sent. A CANCEL intent skips the queue: it sets flags that onHandleIntent
 * checks after loading and before and after expanding.
 */
package com.fenlatix.btslyricswallpaper;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio425223_PlaylistManager extends IntentService {
	/**
	 * Broadcast action names are private, so receivers must rebuild them as this prefix plus
	 * "broadcast.PLAYLIST_LOADED" and so on; extras use a separate prefix.
	 */
	public  static final String ACTION_PREFIX = "com.fenlatix.btslyricswallpaper.Audio425223.PlaylistManager."; 
	private static final String EXTRA_PREFIX = "com.fenlatix.btslyricswallpaper.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";  
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID"; 
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID"; 
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID"; 
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID"; 
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID"; 
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	private static final String INSTANCE_DATA_SHARED_PREF_NAME = "com.fenlatix.btslyricswallpaper.Audio425223.PlaylistManager"; 
	private static final String SHARED_PREF_STATUS = "STATUS"; 
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Mirrors the value last persisted. It is volatile because the worker thread writes it, while
	 * onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because onStartCommand and onDestroy cancel these from the main thread while
	 * onHandleIntent is using them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives any one service instance and is what getPlaylist returns to callers.
	 */
	private static Playlist currentPlaylist;
	
	public Audio425223_PlaylistManager() {
		super("Audio425223_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns UNKNOWN when nothing was ever stored. A stored string that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.
				getSharedPreferences(INSTANCE_DATA_SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(SHARED_PREF_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_STATUS,PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
			result = true;
		}
		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
			result = true;
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}
	
	/**
	 * A max age of 0 turns off the staleness check in handleLoadPlaylist, so a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String file) {
		Intent intent = new Intent(ACTION_LOAD,null,context,Audio425223_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME,file);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
		return intent;
	}

	static void setPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	/**
	 * Every status change is persisted at once, so readStatus in another component sees the same
	 * value.
	 */
	private void setStatus(PlaylistStatus aStatus) {
		status = aStatus;
		writeStatus(SHARED_PREF_STATUS,status);
	}
	
	private void writeStatus(String key, PlaylistStatus val) {
		SharedPreferences prefs = this.getSharedPreferences(INSTANCE_DATA_SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, val.name());
				// commit is synchronous, so the status is on disk before the next step runs or a
				// broadcast is sent.
				editor.commit();
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel requests are handled here right away instead of being queued behind the running work
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Checked by onHandleIntent after loading and before and after expanding; the
				// running loader and builder are also marked so their own checks see it.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is in progress the loader holds the playlist being written, so it is only
		// cancelled when it is doing a load.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filePath = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
				// A null or empty path is reported as ERROR_LOADING without creating a loader.
				if ((filePath == null) || ("".equals(filePath))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filePath,null);
				} else {
					final Playlist playList = handleLoadPlaylist(filePath,maxAgeMilliSecs);
					// Cancellation wins over any result: even a loaded playlist is dropped and
					// CANCELLED_LOADING replaces the status that handleLoadPlaylist set.
					if (!cancelled && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled()))) {
						if (playList != null) {
							broadcastPlaylistLoaded(filePath, playList);
						} else {
							// Receivers learn why from EXTRA_STATUS, for example STALE or
							// NOT_FOUND, as set by handleLoadPlaylist.
							broadcastPlaylistNotLoaded(filePath);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filePath,null);
					}
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist pl = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (pl != null) {
					final String playlistId = pl.id;
					// All four ids must name string-array resources; the default 0 makes
					// getStringArray throw Resources.NotFoundException.
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
					final String filePath = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpansion = false;
					// A null path also reads the flag; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					if (!"".equals(filePath)) {
						saveAfterExpansion = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
					}
					if (cancelled == false) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistBuilder(pl.id, pl.name);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = pl.description;
								expander.author = pl.author;
								expander.version = pl.version;
								expander.artwork = pl.artwork;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();									
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,pl.id);
						return;
					} 
					// A builder cancelled during addTracks or build leads to CANCELLED_EXPANDING
					// even if it produced a playlist.
					if ((expander == null) || (expander.isCancelled() == false)) {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the expanded playlist. The broadcast sets
							// currentPlaylist to it and sends its id.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							broadcastPlaylistExpanded(playlistId,expandedPlaylist);
							if (saveAfterExpansion) {
								// Saving runs only after the expanded broadcast, so receivers get
								// the expanded playlist even if the save fails.
								savePlaylist(expandedPlaylist,filePath);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null,playlistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistId);
					} 
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist pl = currentPlaylist;
				final String filePath = intent.getStringExtra(EXTRA_FILENAME);
				// A null currentPlaylist or missing path ends in ERROR_SAVING inside savePlaylist.
				savePlaylist(pl,filePath);
			}
		}
	}
	
	private Playlist handleLoadPlaylist(String playlistFileName, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();

		if (this.loader != null) {
			boolean cancelledOrFailed = false;
			try {
				// The time is taken before the load, so a slow read does not add to the computed
				// age.
				final long curTimeMillis = System.currentTimeMillis();
				loader.load(this, playlistFileName);

				cancelledOrFailed = (loader.isCancelled() || loader.hasError());
				if (cancelledOrFailed == false) {
					final long ageMillis = curTimeMillis - loader.timestamp;
					// With the one-day default of 86,400,000 ms, a file stamped two days ago gives
					// an age of 172,800,000, which is STALE. A timestamp in the future gives a
					// negative age, which is also STALE. A stale result stays null.
					if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);					
					} else {
						result = loader.buildPlaylist(this);
						setStatus(PlaylistStatus.FRESH);					
						// AudioService is notified only for a fresh playlist; stale, missing or
						// failed loads return null.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException must be caught before IOException, its superclass, to keep
				// NOT_FOUND apart from ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	private void savePlaylist(Playlist pl, String file) {
		boolean error = true;
		if ((pl != null) && (file != null) && !"".equals(file)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, so a later cancel or onDestroy acts on the save
			// loader; onDestroy skips it while the status is SAVING.
			loader = new Playlist.PlaylistLoader(pl);
			if (loader != null) {
				try {
					loader.save(this,file);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(file);
					error = false;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Invalid arguments and IOException from save both end here with ERROR_SAVING and an error
		// broadcast.
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(file,null);
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Sending this broadcast also makes the loaded playlist the shared current playlist
			// that EXPAND and SAVE use.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(String fromPlaylistId, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastError(String filename,String playlist_id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// EXTRA_STATUS carries the failing or cancelled status; the filename and playlist id are
		// added only when known.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
 }
