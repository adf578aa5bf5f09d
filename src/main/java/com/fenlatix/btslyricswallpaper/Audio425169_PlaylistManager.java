/*
 * Runs playlist load, expand and save jobs as an IntentService. onHandleIntent takes one queued
 * intent at a time on a worker thread, while onStartCommand handles CANCEL at once on the main
 * thread by flagging the running loader or builder. The last loaded or expanded playlist is kept
 * in a static field, so later EXPAND and SAVE jobs can reach it. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, and the static query helpers
 * read the stored copy. Results go out as local broadcasts carrying the filename, the playlist id
 * or the status.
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

public class Audio425169_PlaylistManager extends IntentService {
	private static final String PREFIX = "com.fenlatix.btslyricswallpaper.";
	
	public static final String ACTION_LOAD = PREFIX + "Audio425169.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = PREFIX + "Audio425169.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = PREFIX + "Audio425169.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = PREFIX + "Audio425169.PlaylistManager.action.CANCEL";
    
    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "Audio425169.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "Audio425169.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "Audio425169.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "Audio425169.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PREFIX + "Audio425169.PlaylistManager.broadcast.ERROR";
    
    public static final String EXTRA_FILENAME = PREFIX + "PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = PREFIX + "PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives a single service instance and is shared by every job in the process;
	 * a successful load or expand sets it, and so can any caller of setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private static final PlaylistStatus NOT_SET = PlaylistStatus.UNKNOWN;

	/**
	 * Set from onStartCommand on the main thread and read on the worker thread, hence volatile;
	 * once set, it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;
	/**
	 * Created on the worker thread and cancelled from onStartCommand or onDestroy on the main
	 * thread, so both fields are volatile.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * In-memory copy of the last status written, which broadcastError and the NOT_LOADED broadcast
	 * put into their intents.
	 */
	private volatile PlaylistStatus status = NOT_SET;
	
	public Audio425169_PlaylistManager()
	{
		super("Audio425169_PlaylistManager");
	}

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, unlike the one-day default
     * that onHandleIntent uses when the extra is missing.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
    	Intent i = new Intent(ACTION_LOAD, null, context, Audio425169_PlaylistManager.class);
		i.putExtra(Audio425169_PlaylistManager.EXTRA_FILENAME, filename);
		i.putExtra(Audio425169_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
    }


	/**
	 * Returns null when cancelled, stale, not found, unreadable or when the loader reports an
	 * error; only the first of these leaves status untouched.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;

		loader = new Playlist.PlaylistLoader();
		if (loader  == null)
			return null;

		
		PlaylistStatus newStatus = null;

		try 
		{
			// The clock is read before loading, so the time spent reading the file does not count
			// towards the playlist's age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled())
				return null;
			else if (!loader.hasError())
			{
				// A non-positive maxAgeMillis skips the check. With one day (86,400,000 ms) and a
				// timestamp 90,000,000 ms old, the age is over the limit and gives STALE; a
				// timestamp later than now gives a negative age and is stale as well.
				long age = now  - loader.timestamp;
				if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)))
					newStatus = PlaylistStatus.STALE;
				else {
					p = loader.buildPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// The built playlist goes to AudioService here, before onHandleIntent stores
					// it and broadcasts.
					AudioService.onPlaylistLoaded(p);
				}
			}
		}
        catch (FileNotFoundException e)
        {
        	newStatus = PlaylistStatus.NOT_FOUND;
        } 
		catch (IOException e) 
		{
			e.printStackTrace();
			newStatus = PlaylistStatus.ERROR_LOADING;
		}

        // Only STALE, NOT_FOUND and ERROR_LOADING are written here; FRESH was set above, and a
        // loader error without an exception writes nothing, so the caller's LOADING remains.
        if (newStatus != null)
        	setStatus(newStatus);

		return p;
	}
	
	/**
	 * Reads the same preferences file that writeStatus commits to, so any component with a context
	 * can see the service's latest step; a key that was never written gives UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = NOT_SET;
		
		SharedPreferences settings = context.getSharedPreferences("com.fenlatix.btslyricswallpaper.Audio425169.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null)
			if (settings.contains("STATUS"))
				status = PlaylistStatus.valueOf(settings.getString("STATUS", NOT_SET.name()));

		return status;
	}


	public static String getKeyPrefix() {
		return "com.fenlatix.btslyricswallpaper.Audio425169.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist p) {
		Audio425169_PlaylistManager.currentPlaylist = p;
	}

	private void savePlaylist(Playlist p, String filename)
	{
		boolean success = false;
		
        // A null playlist or a null or empty filename skips the save and falls through to
        // ERROR_SAVING.
        if ((p != null) && (filename != null) && (!"".equals(filename)))
        {
    		setStatus(PlaylistStatus.SAVING);
        	loader = new Playlist.PlaylistLoader(p);
        	if (loader  == null)
        		return;
        	
        	try
        	{
				loader.save(this, filename);
				// success turns true only after save returns without an IOException.
				success = true;
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
        	} 
        	catch (IOException e) 
    		{
    			e.printStackTrace();
    		}
    	}
        
        if (!success)
        {
        	// ERROR_SAVING has to be set before broadcastError, because that method copies the
        	// current status into the intent.
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	
        	broadcastError(filename, null);
        }
	}


	private void setStatus(PlaylistStatus status)
	{
		// The field and the stored copy change together: the field feeds the broadcasts, and the
		// stored copy feeds readStatus and the is… queries.
		this.status = status;
		writeStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
	}


	
    private void writeStatus(String key, PlaylistStatus val)
    {
		SharedPreferences settings = getSharedPreferences("com.fenlatix.btslyricswallpaper.Audio425169.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(key, val.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
    }


	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so every caller sets the failing status first.
        intent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null)
        	intent.putExtra(EXTRA_FILENAME, filename);
        
        if (playlistId != null)
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        
        broadcaster.sendBroadcast(intent);
	}


    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * These queries look only at the stored status, so they need no reference to a running
	 * service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}


	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING) ;
	}


	@Override
	public void onCreate() 
	{
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	

	
    @Override
	public void onDestroy() 
    {
    	// While a save is running, the loader is left alone, so the write is not marked cancelled
    	// partway through; the expander is cancelled in either case.
    	if (status != PlaylistStatus.SAVING)
    	{
	    	if ((loader != null) && (loader.isPending() || loader.isRunning()))
	    		loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    	}
    	
    	if ((playlistExpander != null) && 
    									(playlistExpander.isRunning() ||
    									 playlistExpander.isPending())
    		)
    		playlistExpander.cancel();
    	
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a playlist older than one day counts as stale.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
				if ((filename != null) && (!"".equals(filename)))
				{
				
					Playlist p = loadPlaylist(filename, maxAgeMillis);
					
					// A cancel that arrives during the load is reported as CANCELLED_LOADING, even
					// if a playlist was built.
					if (cancelled || ((loader != null) && loader.isCancelled()) || 
														((playlistExpander != null) && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
                    }
					else if (p == null)
					{
                        // The status in this broadcast says why nothing was loaded, for example
                        // STALE or NOT_FOUND.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
					}
					else
					{
                        setCurrentPlaylist(p);	//we'll need it for future ops like expand or re-save
                        // Broadcasts the Intent to receivers in this application.
	                    Intent broadcastIntent = new Intent();
	                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
	                    broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} 
			else if (ACTION_EXPAND.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;

				// Expanding needs a playlist from an earlier LOAD or EXPAND; without one, the job
				// ends in ERROR_EXPANDING with neither filename nor id.
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null)
				{
					String playlistId = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int tracktypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test, and savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// A cancel that came before this point stops the job before any resources are
					// read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else
					{
						Resources res = getResources();
						if (res != null)
						{
							// The builder starts from the current playlist's id and name and
							// copies its folder, cache key, source and expanded flag, and then
							// gets the tracks from the four resource arrays.
							playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (playlistExpander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descResId);
								String[] trackTypes = res.getStringArray(tracktypesResId);
								playlistExpander.folder = playlist.folder;
								playlistExpander.cacheKey = playlist.cacheKey;
								playlistExpander.source = playlist.source;
								playlistExpander.expanded = playlist.expanded;
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Cancellation is checked before the null result, so a build that was
					// cancelled reports CANCELLED_EXPANDING.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
		                // Broadcasts the Intent to receivers in this application.
		                Intent broadcastIntent = new Intent();
		                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                // Stored before the broadcast is sent, so receivers that call
		                // getCurrentPlaylist get the expanded playlist.
		                setCurrentPlaylist(expandedPlaylist);
		                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		                broadcaster.sendBroadcast(broadcastIntent);

		                
		                // The save runs after the EXPANDED broadcast and sends its own SAVED or
		                // ERROR broadcast.
		                if (saveAfterExpanding)
		                	savePlaylist(expandedPlaylist, filename);

	                    
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) 
			{
				// SAVING is recorded before the playlist and filename are checked; savePlaylist
				// replaces it with ERROR_SAVING if either is missing.
				setStatus(PlaylistStatus.SAVING);
				Playlist p = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(p, filename);
			}
		    else if (ACTION_CANCEL.equals(action)) 
		    {
		    	// handled in onStartCommand()
		    }
		}
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
		    if (ACTION_CANCEL.equals(action)) 
		    {
		    	// The flag covers a job that has not yet created its loader or builder, and the
		    	// two cancel calls reach the ones already running.
		    	this.cancelled = true;
		    	if (loader  != null)
		    		loader.state = Playlist.PlaylistLoader.State.CANCELLED;

		    	if (playlistExpander != null)
		    		playlistExpander.cancel();
		    	
		    	stopSelf();
		    } 
		}
		
		// The CANCEL intent is still passed on and queued, and onHandleIntent then does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
