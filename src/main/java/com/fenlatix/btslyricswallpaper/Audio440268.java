/*
 * Runs the audio playlist screen. It builds a playlist, or gets one from a background playlist
 * manager, shows it in a RecyclerView and drives an AudioService. Playback commands go to the
 * service as Intents through startService, while a bound connection lets the screen read the
 * service's state and playlist directly. Service, playlist-manager and ringtone broadcasts arrive
 * through LocalBroadcastManager receivers that are registered in onStart and removed in onStop;
 * they update the seek bar, play and pause buttons, title and list rows. When the playlist is
 * expandable, it is loaded, expanded and saved as a JSON file by the manager and handed back
 * through a static current-playlist slot. Context menu actions use the row position for ringtone
 * setting (behind write-settings and storage permission steps), sharing, cache downloads and a
 * two-dialog track info flow, and shuffle and repeat choices are stored in shared preferences.
 */
package com.fenlatix.btslyricswallpaper;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the two PlaylistAdapter callbacks, so the adapter created in refreshPlaylistView with
 * this activity as listener and populator reports taps through onTrackSelected and asks
 * populateContextMenu for each row's long-press menu.
 */
public class Audio440268 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.ContextMenuPopulator
{
    /********************************************************
     *
     * Private constants
     *
     ********************************************************/
    private static final String PARCELABLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate. Each put must use the
     * same key as its get, or the value comes back as null, false or the given default after a
     * rotation.
     */
    private static final String PARCELABLE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String PARCELABLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String PARCELABLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String PARCELABLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String PARCELABLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String PARCELABLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String PARCELABLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String PARCELABLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String PARCELABLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String PARCELABLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String PARCELABLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PARCELABLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String PARCELABLE_STATUS_TEXT = "StatusText";
    /**
     * Keys in this activity's own preferences file from getPreferences. saveListPosition writes
     * all three and restoreListPosition reads only the list index.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYER_STATE = "playerState";
    /**
     * 24 × 60 × 60 × 1000 = 86400000, one day in milliseconds, passed to loadPlaylist as the
     * maximum age the playlist manager receives with a load request.
     */
    private static final long ONE_DAY_MILLISECS = 86400000L;
    /********************************************************
     *
     * Private fields
     *
     ********************************************************/
    private static boolean sDebugLogging = true;
    /**
     * A single static checker shared by every instance of this screen; isAccessAllowed asks it
     * with the key "none".
     */
    private static AndromoActivity.AccessChecker accessChecker = new AndromoActivity.AccessChecker();
    /**
     * Background colour of the music controls bar, taken from the toolbar colour in
     * onThemeColorsChanged when that colour is not -1.
     */
    private int musicControlsColor;
    /**
     * Last text given to setTrackTitle. It is saved in the instance state and compared against the
     * no_track string to decide whether a title may be replaced or blanked.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; every use checks it for
     * null because the binder reference may yield nothing.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Connection flag for the cache service, set and cleared only by cacheConnection's callbacks.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated once in onCreateDialog for dialog 2 and reused by onPrepareDialog to fill the
     * fields and by onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog. onTrackInfoLoaded fills them, onPrepareDialog shows them
     * and the instance state bundle keeps them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for the progress dialog. It is non-null only while a fetch
     * is pending, so onCreate treats a restored value as a sign that the progress dialog was open.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can stop it.
     */
    MetadataTask trackInfoTask;
    /**
     * Holds the stream uri that isDifferentFromLastBad compares against. It is kept across
     * recreation through the instance state bundle.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need the playlist manager to expand them; decides whether
     * onRestart and onStop talk to the manager.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once the playlist and service are both ready, unless an
     * auto-play track is set; each place that acts on it clears it.
     */
    private boolean refreshPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item that carries the spinner action view; null when the menu has not been
     * created yet or the refresh action was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the spinner was asked to start before the refresh menu item existed, so
     * onCreateOptionsMenu starts it once the item is found.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh action in the options menu; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog (id 2) is on screen. Both of its dismiss paths clear it,
     * and it is saved so the dialog's contents can be restored.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCache audioCache;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to ListeningText.getDefaultText when no share text could be built; nothing shown here
     * changes it from -1.
     */
    int currentIndex = -1;

    /**
     * Permission flow state: the context-menu group (1 ringtone, 2 notification, 3 alarm) and the
     * row it was chosen on. A value of -1 means nothing is pending. They survive the trip to the
     * system settings screen and are cleared once the flow ends or is refused.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackPosition = -1;
    /**
     * Overwritten from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Starting tints, replaced in onCreate by applyThemeColors(-1) before any control is drawn
     * with them.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * bindRequested becomes true as soon as bindService is called, so a second onStart before the
     * connection arrives does not bind again; onStop unbinds when either flag is set and resets
     * both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Gates for the ringtone, notification, alarm and share context-menu entries and their
     * handlers; both populateContextMenu and onContextItemSelected check them.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the action bar or removed
     * from the menu.
     */
    private boolean shareInActionBar = false;
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the thread that built the screen; track info
     * callbacks use it to change dialogs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then or when no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1 for none. It is consumed
     * by whichever comes first: the service connecting or the playlist view being refreshed.
     */
    private int autoPlayTrack = -1;
    /**
     * Links the screen to the bound AudioService and lines the two playlists up on each connect.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder hands out the service through serviceRef, whose get() may give null, so
            // the later steps check audioService again.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            updateControls();
            // A paused track of this screen's playlist is shown by blinking the current time.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }
            if (playlist != null && audioService != null)
            {
                // Load the service's playlist, if any
                Playlist systemPlaylist = audioService.getPlaylist();
                // An empty service takes this screen's playlist from the start, with no start
                // offset and no auto-resume. A service that already plays a playlist with the same
                // id is kept, and this screen adopts the service's instance so the list shows its
                // current track and state. A playlist with another id is left playing untouched.
                if (systemPlaylist == null || systemPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    audioService.setAutoResume(false);
                }
                else
                {
                    if (playlist.hasSameId(systemPlaylist))
                    {
                        playlist = systemPlaylist;
                        audioService.startOffset = 0;
                        audioService.setAutoResume(false);
                        // Refresh the list to show the service's playlist
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(systemPlaylist);
                        }
                    }
                }
                // An auto-play request wins over a pending refresh. Both are cleared after use so
                // that a later reconnect does not start the track again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else
                {
                    if (refreshPending)
                    {
                        playTrack(0);
                        refreshPending = false;
                    }
                }
            }
            // Icons are refreshed after the playlist swap because the effective modes can fall
            // back to the adopted playlist's or the service's values.
            updateShuffleIcon(getEffectiveShuffleMode());
            updateRepeatIcon(getEffectiveRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Links the screen to AudioCacheService, which stores the download, saved and progress state
     * of each track's uri.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // Once cacheService is set, context-menu cache actions call it directly instead of
            // sending Intents to the service.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio440268_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // The cache is dropped together with the connection.
            audioCache = null;
        }
    };
    /**
     * Each run flips the current time view between visible and invisible: a false flag hides it
     * and sets the flag to true, and the next run shows it again. stopBlinking ends the cycle and
     * leaves the view visible.
     */
    private BlinkHandler blinkRunner = new BlinkHandler(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Moves the seek bar and current time once a second while the service is playing. It
     * reschedules itself only while isPlaying() is true, so a pause or stop ends the loop until
     * updateControls posts it again.
     */
    private Runnable progressRunner = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // A position of -1 means the service has none to report, so the time reads "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);

                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);

                    setCurrentTime("0:00");
                }
                // postDelayed runs on the seek bar's own queue, so nothing is scheduled once
                // seekBar has been cleared in onStop.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunner, 1000L);
                }
            }
        }
    };

    // Brings the cache states of the playlist's items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * doInBackground reads everything through this reference without a null check, so it has
         * to be set before execute is called.
         */
        Audio440268 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (this.owner.playlist != null && this.owner.cacheService != null) {
                // Storage and connectivity are read once per run, so every row in this pass is
                // judged against the same snapshot.
                boolean storageReady = ConnectivityChecker.isStorageReady();
                boolean connected = ConnectivityChecker.isConnected();
                if (this.owner.audioService != null) {
                    // With the service bound, the loop also matches play states to the service.
                    // The placeholder item from AudioItem.empty() stands in when the service plays
                    // another playlist; isCurrentItem then has no effect, because each of its uses
                    // also checks playingThisPlaylist.
                    boolean playingThisPlaylist = this.owner.playlist.hasSameId(this.owner.audioService.getPlaylist());
                    AudioItem playlistAudioItem = playingThisPlaylist
                            ? this.owner.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = this.owner.playlist.size();
                    // The loop checks isCancelled on each row, so a cancel from onStop ends it
                    // after the current row.
                    for (int j = 0; j < count && !isCancelled(); j++) {
                        AudioItem audioItem = this.owner.playlist.getItem(j);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        boolean isCurrentItem = audioItem.isSameAs(playlistAudioItem);
                        if (this.owner.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = this.owner.cacheService.getItem(uri);
                            // A saved entry whose file is missing or unreadable becomes unsaved. A
                            // downloaded but unsaved entry becomes saved when its file exists and
                            // goes back to NONE when it does not. Each of these cases sets
                            // changed.
                            if (cacheItem.saved) {
                                if (!(storageReady && this.owner.isCachedFilePresent(cacheItem.fileName))) {
                                    this.owner.cacheService.setSaved(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageReady && this.owner.isCachedFilePresent(cacheItem.fileName)) {
                                    this.owner.cacheService.setSaved(uri, true);
                                } else {
                                    this.owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // The state is read from the cacheItem fetched above, after the
                            // save-flag updates.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // A queued entry starts downloading only while connected, and only for
                            // a remote item that is not a live stream; this path does not set
                            // changed.
                            if (connected && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                    this.owner.cacheService.downloadFile(audioItem.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!playingThisPlaylist || !isCurrentItem)) {
                                this.owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The service's current track gets STREAMING, PLAYING or PAUSED from the
                        // live player state, even when the cache held no entry for its uri before.
                        // A stopped or preparing player leaves it untouched.
                        if (playingThisPlaylist && isCurrentItem) {
                            if (this.owner.audioService.isPlaying()) {
                                if (this.owner.audioService.isStreaming()) {
                                    this.owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    this.owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (this.owner.audioService.isPaused()) {
                                this.owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound service only the saved and downloaded flags are reconciled;
                    // play states are left as they are.
                    int count = this.owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = this.owner.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String audioItemPath = audioItem.uri;
                        if (this.owner.cacheService.hasItem(audioItemPath)) {
                            CacheItem cacheItem = this.owner.cacheService.getItem(audioItemPath);
                            if (cacheItem.saved) {
                                // A saved entry whose file is still there needs no change, so the
                                // row is skipped before changed is set.
                                if (storageReady && this.owner.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                this.owner.cacheService.setSaved(audioItemPath, false);
                            } else {
                                // Entries that are neither saved nor downloaded are skipped; only
                                // the two reconciling cases below reach the changed flag.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageReady && this.owner.isCachedFilePresent(cacheItem.fileName)) {
                                    this.owner.cacheService.setSaved(audioItemPath, true);
                                } else {
                                    this.owner.cacheService.setStatus(audioItemPath, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            // Autoboxed to Boolean, which onPostExecute unboxes; it is never null here.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /********************************************************
     *
     * Public methods
     *
     ********************************************************/

    @Override
    public final void onTrackSelected(int position)
    {
        // A negative position such as RecyclerView.NO_POSITION is ignored instead of being passed
        // to playTrack.
        if (position < 0)
        {
            return;
        }

        playTrack(position);
    }

    @Override
    protected final void onThemeColorsChanged(int toolbarColor, int textColor)
    {
        // -1 means no toolbar colour was given, so the controls bar keeps its current background;
        // the text colour is applied either way.
        if (toolbarColor != -1)
        {
            musicControlsColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(musicControlsColor);
            }
        }
        // applyThemeColors treats -1 as "use the toolbar theme's text colour".
        applyThemeColors(textColor);
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int position)
    {
        // Each entry's item id is the row position and its group id picks the action: 6 track
        // info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share. onContextItemSelected
        // reads both back. Nothing is added for an invalid position.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                // A null item still gets the permitted sound and share entries, under a generic
                // header but without the track info entry.
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio; notification and alarm entries depend
            // only on their flags.
            if (ringtoneAllowed && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected final boolean isRootActivity()
    {
        // Marks this screen as a non-root activity for the base class.
        return false;
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio440268_activity_title);
    }

    @Override
    protected final boolean isAccessAllowed()
    {
        // Access is checked with the key "none" for this screen.
        return accessChecker.isAllowed(this, "none");
    }

    @Override
    protected final void setupContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void reloadAds()
    {
        super.reloadAds();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 is the system write-settings screen opened from
        // requestWriteSettingsPermission. If the permission is now granted and a request is
        // pending, the flow moves on to the storage permission step. Otherwise the pending request
        // is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionRequest != -1 && pendingTrackPosition != -1)
                {
                    requestWriteStoragePermission(pendingPermissionRequest, pendingTrackPosition);
                }
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingTrackPosition = -1;
            }
        }
        // The base class still sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        // Buttons are told apart by view id; unknown ids fall through with no action.
        int id = view.getId();
        if (id == R.id.play)
        {
            // Play
            if (audioService != null)
            {
                // Ensure we're using the latest playlist
                audioService.setPlaylist(playlist);
                // Play sends the screen's current playlist index, or 0 without a playlist, with
                // player type 0. The service is handed the latest playlist first, so it plays the
                // list the user sees.
                audioService.startOffset = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.fenlatix.btslyricswallpaper.extra.TRACK_INDEX", index);
                intent.putExtra("com.fenlatix.btslyricswallpaper.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        }
        else if (id == R.id.pause)
        {
            // Pause and stop only act when the service is bound; they send its own action strings
            // to its own class.
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // Prev
            if (isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else
            {
                if (playlist != null)
                {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            // Next
            if (isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else
            {
                if (playlist != null)
                {
                    playlist.moveToNext(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle
            Playlist.ShuffleMode mode = getEffectiveShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat
            Playlist.RepeatMode mode = getEffectiveRepeatMode();
            switch (mode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // populateContextMenu stored the row position as the item id, so -1 marks an item without
        // a position, which the base class handles.
        int pos = item.getItemId();
        if (pos == -1)
        {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info stores the item and opens progress dialog 3; onPrepareDialog then starts the
        // metadata fetch for trackInfoItem. Nothing happens when there is no playlist or no item.
        if (groupId == 6)
        {
            if (this.playlist != null)
            {
                AudioItem audioItem = this.playlist.getItem(pos);
                if (audioItem != null)
                {
                    this.trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId)
        {
            // Groups 1 to 3 set a ringtone, notification or alarm sound. Each first needs
            // write-settings access (granted automatically before Android 6.0) and then storage
            // permission, and the group id is reused as the permission request code so
            // onRequestPermissionsResult can pick the sound type.
            case 1:
                if (this.ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestWriteStoragePermission(1, pos);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, pos);
                    }
                }
                break;
            case 2:
                if (this.notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestWriteStoragePermission(2, pos);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, pos);
                    }
                }
                break;
            case 3:
                if (this.alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestWriteStoragePermission(3, pos);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, pos);
                    }
                }
                break;
            // Sharing builds a plain-text SEND intent from the row's title, album, artist, year
            // and web uri. The activity is started only when an intent was built; otherwise a
            // toast explains why.
            case 4:
                if (this.shareAllowed)
                {
                    Intent intent = null;
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(pos);
                        if (audioItem != null)
                        {
                            String text = formatNowPlaying(audioItem);
                            // An empty result falls back to the default listening text for
                            // currentIndex.
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to, ListeningText.getDefaultText(this, this.currentIndex));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            // Downloads a remote, non-live track and then plays it. A PendingIntent for the
            // service's PLAY action is built with the row index, playlist id, manager prefix,
            // title and a nested PendingIntent to reload the playlist file, and it goes to the
            // cache service to fire once the download finishes.
            case 11:
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(pos);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from IdGenerator.
                        // PendingIntent matching ignores extras, so with equal request codes for
                        // the same service action the system would hand back an existing
                        // PendingIntent instead of one carrying these extras.
                        int requestCode = IdGenerator.nextId();
                        Playlist localPlaylist = this.playlist;
                        String trackTitle = audioItem.title;
                        Intent serviceIntent = new Intent("com.fenlatix.btslyricswallpaper.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.fenlatix.btslyricswallpaper.extra.TRACK_INDEX", pos);
                        serviceIntent.putExtra("com.fenlatix.btslyricswallpaper.extra.PLAYER_TYPE", 0);
                        if (localPlaylist != null) {
                            serviceIntent.putExtra("com.fenlatix.btslyricswallpaper.extra.PLAYLIST_ID", localPlaylist.id);
                        }
                        serviceIntent.putExtra("com.fenlatix.btslyricswallpaper.extra.PLAYLIST_MANAGER_PREFIX", Audio440268_PlaylistManager.getPrefix());
                        // The title extra is added only for a non-empty title.
                        if ((trackTitle != null) && (!trackTitle.isEmpty())) {
                            serviceIntent.putExtra("com.fenlatix.btslyricswallpaper.extra.TITLE", trackTitle);
                        }
                        Intent playlistIntent = Audio440268_PlaylistManager.createLoadIntent(this, "Audio440268_playlist.json");
                        serviceIntent.putExtra("com.fenlatix.btslyricswallpaper.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), playlistIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                        if (pendingIntent != null)
                        {
                            // With the cache service bound the download starts by a direct call;
                            // otherwise the same uri, autoplay flag and PendingIntent go through a
                            // DOWNLOAD intent to AudioCacheService.
                            if (this.cacheService != null)
                            {
                                this.cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.fenlatix.btslyricswallpaper.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.fenlatix.btslyricswallpaper.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.fenlatix.btslyricswallpaper.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.fenlatix.btslyricswallpaper.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Group 12 downloads a remote, non-live track without autoplay, by direct call when
            // bound and by a DOWNLOAD intent otherwise.
            case 12:
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(pos);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                    {
                        if (this.cacheService == null)
                        {
                            Intent intent = new Intent("com.fenlatix.btslyricswallpaper.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenlatix.btslyricswallpaper.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.fenlatix.btslyricswallpaper.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else
                        {
                            this.cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            // Group 13 cancels a download only through a bound cache service; without one the
            // choice has no effect.
            case 13:
                if (this.playlist != null && this.cacheService != null)
                {
                    AudioItem audioItem = this.playlist.getItem(pos);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrack(pos);
                break;
            case 16: // pause
                // Pause and stop apply only when the row is the current track of the playlist the
                // service is playing; for any other row the choice is ignored but still reported
                // as handled.
                if ((this.audioService != null)
                        && (this.playlist != null)
                        && (this.playlist.hasSameId(this.audioService.getPlaylist()))
                        && (this.playlist.isCurrentIndex(pos)))
                {
                    this.audioService.startOffset = 0;
                    this.audioService.setAutoResume(false);
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                break;
            case 17: // stop
                if ((this.audioService != null)
                        && (this.playlist != null)
                        && (this.playlist.hasSameId(this.audioService.getPlaylist()))
                        && (this.playlist.isCurrentIndex(pos)))
                {
                    this.audioService.startOffset = 0;
                    this.audioService.setAutoResume(false);
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                break;
            // Resetting the play position seeks the player to 0 when the row is the service's
            // current track, and clears the stored progress of any row when the cache service is
            // bound. The list is redrawn only if one of these happened.
            case 18: // reset play position
                if ((this.audioService != null) && (this.playlist != null))
                {
                    boolean needToNotify = false;
                    if ((this.playlist.hasSameId(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(pos)))
                    {
                        this.audioService.startOffset = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(pos), 0);
                        }
                        needToNotify = true;
                    }
                    else if (this.cacheService != null)
                    {
                        this.cacheService.setProgress(this.playlist.getUri(pos), 0);
                        needToNotify = true;
                    }
                    if (needToNotify)
                    {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes the cached copy, by direct call when bound and by a DELETE intent
            // otherwise.
            case 19:
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(pos);
                    if (audioItem != null) {
                        if (this.cacheService == null) {
                            Intent intent = new Intent("com.fenlatix.btslyricswallpaper.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenlatix.btslyricswallpaper.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else
                        {
                            this.cacheService.deleteCached(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to the base class; every group handled above returns true.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The broadcast manager is fetched here because onStart, which always follows onCreate,
        // registers the receivers with it.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio440268_activity_title);

        // The controls bar is inflated from a ViewStub into the music_controls layout; if
        // inflation yields nothing, the stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated view with the id from its own layout instead of
            // replacing it.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are found once and cached; all six controls send their clicks to onClick.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The layout manager is kept in a field because saveListPosition and restoreListPosition
        // read and scroll through it.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Set when a track info fetch was pending at recreation; it stops loadPlaylist from using
        // the one-day age limit.
        boolean bNeedsTrackInfo = false;
        if (savedInstanceState  != null)
        {
            // Restores the dialog, spinner and playlist flags written by onSaveInstanceState. The
            // saved title is shown again at once, so it does not flash back to the default.
            showingTrackInfo = savedInstanceState.getBoolean(PARCELABLE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(PARCELABLE_LAST_BAD7_HTML);
            trackInfoItem = savedInstanceState.getParcelable(PARCELABLE_GETTING_TRACK_INFO);
            bNeedsTrackInfo = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString(PARCELABLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(PARCELABLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(PARCELABLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(PARCELABLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(PARCELABLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(PARCELABLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(PARCELABLE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(PARCELABLE_STATUS_TEXT);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(PARCELABLE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(PARCELABLE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PARCELABLE_PLAYLIST_IS_EXPANDABLE);
        }

        // A missing extra leaves autoPlayTrack at -1.
        Intent launchIntent = getIntent();
        // A recreated screen (after a rotation) has its saved state and does not autoplay again.
        if ((launchIntent != null) && (savedInstanceState == null))
        {
            // Determine track to auto-play, if any
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
        }
        // Starts with no pending refresh; later code clears it after acting on it.
        refreshPending = false;
        // When the playlist manager is idle, the playlist is either asked for from the manager
        // (expandable tracks) or built straight from the resource arrays.
        if (!Audio440268_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio440268_track_types, R.array.Audio440268_track_files);
            if (playlistExpandable)
            {
                // The playlist is loaded in the background, so the refresh action is needed
                needRefreshAction = true;
                // With no track info dialog open or pending, the manager is asked for a playlist
                // up to one day old (86400000 ms); otherwise the age limit is 0.
                loadPlaylist(!showingTrackInfo && !bNeedsTrackInfo ? ONE_DAY_MILLISECS : 0L);
            }
            else
            {
                // Build the playlist directly from the track resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The id is the activity's class name. hasSameId compares these ids to tell
                // whether the service is playing this screen's playlist, so it must match the id
                // used in expandPlaylist.
                builder.name = "Audio440268/playlist_92";
                builder = builder.fromResources(this, R.array.Audio440268_track_files, R.array.Audio440268_track_titles, R.array.Audio440268_track_descriptions, R.array.Audio440268_track_types);
                builder.buildMode = Playlist.BuildMode.AUTOMATIC;
                // The effective modes come from saved preferences first, so a rebuilt playlist
                // keeps the user's shuffle and repeat choices.
                builder.shuffleMode = getEffectiveShuffleMode();
                builder.repeatMode = getEffectiveRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                // refreshPlaylistView attaches the adapter and restores the scroll position.
                refreshPlaylistView();
            }
        }
        else
        {
            // The playlist is still being loaded. On a fresh start the 'expandable' flag
            // has not been restored, so determine it here.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio440268_track_types, R.array.Audio440268_track_files);
                needRefreshAction = playlistExpandable;
            }
            // During an expansion the spinner is requested now; if the menu does not exist yet,
            // startRefreshSpinner sets progressWhenReady instead.
            if (Audio440268_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        // -1 makes the tints come from the toolbar theme's text colour.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 shows the gathered track info and dialog 3 is the indeterminate progress shown
        // while it loads; other ids go to the base class.
        Dialog dialog = null;
        switch (id)
        {
            case 2:
                // The view is kept so onPrepareDialog can fill it each time the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which)
                            {
                                // Both OK and cancel clear the flag, so a later recreation does
                                // not restore the dialog's scroll position.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                // Cancelling the progress dialog stops the running fetch and forgets the item,
                // then removes the dialog so the next request builds a fresh one.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                return super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is either pinned to the action bar with its icon or removed completely.
        if (shareInActionBar)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when a refresh action is wanted; a spinner requested
        // before the menu existed is started now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Menu creation ends in the base class's createOptionsMenu with the same inflater and
        // menu.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy()
    {
        // A running metadata task is cancelled so its callbacks do not touch this destroyed
        // screen.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        // Dropping the service reference stops any late callback on this instance from sending
        // commands to it.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean handled = false;
        switch (menuItem.getItemId())
        {
            // This item only ever shows the "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved before expanding, so refreshPlaylistView can scroll back
            // to it when the expanded playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;
            // The shuffle items leave handled false, so the base class also receives them after
            // the mode is set.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat choices apply only when a playlist exists; otherwise the item falls
                // through to the base class.
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Share text comes from a prepared service first: "listening to" plus its now-playing
            // text (unless that is empty or the no_track text), followed by the current item's web
            // uri after a space. Without a prepared service it is built from the playlist's
            // current item, and an empty result falls back to the default text.
            case R.id.share:
                String text = "";
                if ((audioService != null) && (audioService.isPrepared()))
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.hasWebUri()))
                    {
                        text = text.length() > 0 ? text + " " : text;
                        text += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = formatNowPlaying(audioItem);
                }
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, ListeningText.getDefaultText(this, currentIndex));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                // Stop sends the service's stop action when bound, and counts as handled even when
                // not bound.
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }

        // Only items not handled above go to the base class.
        if (!handled)
        {
            handled = super.onOptionsItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The scroll position and current track are written on every pause, so they survive the
        // process being killed in the background.
        saveListPosition();
        // Cleared here and set again by onRetainCustomNonConfigurationInstance when a
        // configuration change is under way.
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs each time a managed dialog is shown, including when it is restored after
        // recreation, so dialog 2 is refilled from the fields and dialog 3 starts its fetch here.
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
                // Dialog 2 is filled only while it is meant to be showing and its view exists.
                if (this.showingTrackInfo && this.trackInfoView != null)
                {
                    TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        // An empty or null title shows the "track has no title" text instead.
                        titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section shows its heading, divider and text together when the
                    // value is non-empty, and hides all three with GONE otherwise, so empty fields
                    // leave no gap.
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null)
                        {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null)
                        {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null)
                        {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable, after
                            // layout has measured the new text; scrolling at once would be clamped
                            // against the old size.
                            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, Audio440268.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                final AudioItem item = this.trackInfoItem;
                if (item != null)
                {
                    // A live stream's details are fetched only when its uri differs from
                    // lastBadHtml. Otherwise the dialog shows the item with empty metadata.
                    if (item.type.isLiveStream())
                    {
                        if (isDifferentFromLastBad(item.uri))
                        {
                            // The live-stream fetch reports through this listener; a retrieval
                            // error passes TrackMetadata.empty(), which onTrackInfoLoaded treats
                            // like no metadata.
                            MetadataResultListener listener =
                                    new MetadataResultListener()
                                    {
                                        @Override
                                        public final void onMetadataRetrieved(TrackMetadata metadata)
                                        {
                                            onTrackInfoLoaded(item, metadata);
                                        }

                                        @Override
                                        public final void onMetadataRetrievalError()
                                        {
                                            onTrackInfoLoaded(item, TrackMetadata.empty());
                                        }
                                    };
                            PreviewTask streamTask = new PreviewTask(listener);
                            // The task is stored before execute so that a cancel from the progress
                            // dialog or onDestroy can reach it.
                            trackInfoTask = streamTask;
                            streamTask.execute(item.uri);
                        }
                        else
                        {
                            onTrackInfoLoaded(item, TrackMetadata.empty());
                        }
                    }
                    else
                    {
                        // For non-stream items, a retrieval error passes null, which
                        // onTrackInfoLoaded also treats as no metadata and shows only the title
                        // and description.
                        MetadataResultListener listener = new MetadataResultListener()
                        {
                            @Override
                            public final void onMetadataRetrieved(TrackMetadata metadata)
                            {
                                onTrackInfoLoaded(item, metadata);
                            }

                            @Override
                            public final void onMetadataRetrievalError()
                            {
                                onTrackInfoLoaded(item, null);
                            }
                        };
                        // Bundled assets are read through an AssetFileDescriptor. The playlist
                        // folder, when non-empty, is put before the uri, so folder "music" with
                        // uri "a.mp3" opens "music/a.mp3".
                        if (item.isAsset())
                        {
                            ArtworkTask artworkTask = new ArtworkTask(listener);
                            trackInfoTask = artworkTask;
                            try
                            {
                                String trackUri = item.uri;
                                String assignedDir = this.playlist.folder;
                                if (assignedDir != null && !"".equals(assignedDir))
                                {
                                    // Prefix this with the assigned folder
                                    trackUri = assignedDir + "/" + trackUri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(trackUri);
                                artworkTask.execute(afd);
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.trackInfoItem = null;
                                if (this.handler != null)
                                {
                                    this.handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            Audio440268.this.removeDialog(3);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // Items that are neither streams nor assets are read by
                            // FileMetadataTask from their uri.
                            FileMetadataTask fileTask = new FileMetadataTask(listener);
                            this.trackInfoTask = fileTask;
                            fileTask.execute(item.uri);
                        }
                    }
                }
                else if (this.handler != null)
                {
                    this.handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            Audio440268.this.removeDialog(3);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Ticks the submenu entry that matches the effective shuffle mode: SEQUENTIAL ticks "off"
        // and any other mode ticks "on".
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem modeItem = null;
                Playlist.ShuffleMode effectiveMode = getEffectiveShuffleMode();
                if (effectiveMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    modeItem = subMenu.findItem(R.id.shuffle_mode_off);
                }
                else
                {
                    modeItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem modeItem = null;
                Playlist.RepeatMode effectiveMode = getEffectiveRepeatMode();
                // ONE_TRACK and ALL_TRACKS tick their own entries; any other mode, including OFF,
                // ticks "off".
                switch (effectiveMode)
                {
                    case ONE_TRACK:
                        modeItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        modeItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        modeItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the context-menu group (1, 2 or 3) and the row comes from
        // pendingTrackPosition. A result with no entries, as when the request is interrupted,
        // counts as refused.
        switch (requestCode)
        {
            case 1:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    // Alarm requests use request code 3 but type TYPE_ALARM.
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Pending state is cleared for every request code, including those passed to the base
        // class.
        pendingPermissionRequest = -1;
        pendingTrackPosition = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists check the manager on restart: an EXPANDED status triggers a
        // new expansion and a SAVED status reloads the file with the one-day age limit; other
        // statuses do nothing.
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Audio440268_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else
            {
                if (status == PlaylistStatus.SAVED)
                {
                    // The expanded playlist was saved before the activity stopped, so load it again.
                    loadPlaylist(ONE_DAY_MILLISECS);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Called during a configuration change before the activity is destroyed, so the flag marks
        // that case until the next onPause.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The pending info item is saved only while set, so a restored null tells onCreate that no
        // fetch was under way.
        if (this.trackInfoItem != null)
        {
            outState.putParcelable(PARCELABLE_GETTING_TRACK_INFO, this.trackInfoItem);
        }
        outState.putString(PARCELABLE_LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(PARCELABLE_SHOWING_TRACK_INFO, this.showingTrackInfo);
        // The scroll offset is read and saved only while the info dialog is shown; otherwise no
        // value is written and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(PARCELABLE_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }
        outState.putString(PARCELABLE_TRACK_INFO_TITLE, this.trackInfoTitle);
        outState.putString(PARCELABLE_TRACK_INFO_ALBUM, this.trackInfoAlbum);
        outState.putString(PARCELABLE_TRACK_INFO_ARTIST, this.trackInfoArtist);
        outState.putString(PARCELABLE_TRACK_INFO_YEAR, this.trackInfoYear);
        outState.putString(PARCELABLE_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(PARCELABLE_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        outState.putBoolean(PARCELABLE_START_PROGRESS_WHEN_ACTION_READY, this.progressWhenReady);
        outState.putBoolean(PARCELABLE_NEED_REFRESH_ACTION, this.needRefreshAction);
        outState.putBoolean(PARCELABLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(PARCELABLE_STATUS_TEXT, this.statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The player type is read again on each start, so a change made elsewhere applies on
        // return.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding starts or reuses the AudioService with a START intent and player type 0;
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.fenlatix.btslyricswallpaper.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.fenlatix.btslyricswallpaper.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field, so a start/stop cycle never registers one twice.
        if (audioServiceReceiver == null)
        {
            // Service broadcasts about state, now-playing text, position, track changes and errors
            // go to AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.fenlatix.btslyricswallpaper.broadcast.STATE_CHANGED");
            filter.addAction("com.fenlatix.btslyricswallpaper.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenlatix.btslyricswallpaper.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenlatix.btslyricswallpaper.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenlatix.btslyricswallpaper.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fenlatix.btslyricswallpaper.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenlatix.btslyricswallpaper.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)
        {
            // Playlist manager results go to PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.fenlatix.btslyricswallpaper.Audio440268.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenlatix.btslyricswallpaper.Audio440268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenlatix.btslyricswallpaper.Audio440268.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenlatix.btslyricswallpaper.Audio440268.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenlatix.btslyricswallpaper.Audio440268.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Controls are brought up to date now; if the service is not bound yet, onServiceConnected
        // updates them again.
        updateControls();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // An expandable playlist is written to its file on stop, unless the manager is already
        // saving or expanding.
        if (playlistExpandable && !Audio440268_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistToFile();
        }
        if (this.cacheTask != null)
        {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinds when a bind was made or requested, even if the connection never arrived, and
        // resets both flags so onStart binds again.
        if (serviceBound || bindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the next use looks them up again; setTrackTitle and
        // updateControls do the lookup.
        trackTitleView = null;
        seekBar = null;
        // The spinner is collapsed and progressWhenReady cleared, so a restart does not reopen it
        // without a new request.
        stopRefreshSpinner();
    }

    /********************************************************
     *
     * Private methods
     *
     ********************************************************/
    private void applyThemeColors(int textColor)
    {
        // -1 takes the active colour from the text colour of a context themed with the toolbar
        // theme; if the theme attribute is missing, the previous active colour stays.
        if (textColor == -1)
        {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
            }
        }
        else
        {
            this.activeColor = textColor;
        }
        // The inactive colour starts equal to the active one and becomes the theme's secondary
        // colour when the toolbar theme exists.
        this.inactiveColor = this.activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeId), this.activeColor);
        }
        // Play, pause, previous, next, the title and both times use the active colour with SRC_IN
        // tinting.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null)
        {
            titleText.setTextColor(this.activeColor);
        }
        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null)
        {
            currentTimeText.setTextColor(this.activeColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive colour; updateShuffleIcon and updateRepeatIcon
        // switch them when a mode is on.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null)
        {
            totalTimeText.setTextColor(this.activeColor);
        }
    }

    private boolean canWriteSettings()
    {
        // WRITE_SETTINGS is a special permission from Android 6.0 (API 23) onward and is checked
        // with Settings.System.canWrite; earlier versions grant it at install, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    private boolean hasTelephony()
    {
        // The device counts as a phone unless the telephony manager reports PHONE_TYPE_NONE; a
        // missing manager also counts as a phone.
        boolean phone = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if ((manager != null) && (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE))
        {
            phone = false;
        }
        return phone;
    }

    private static boolean isExternalStorageMounted()
    {
        // True only in the fully mounted read-write state, so read-only and unmounted storage both
        // fail.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void updateControls()
    {
        // The seek bar is looked up on each call because onStop clears the field. Without a seek
        // bar nothing else in this method runs.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }
        // When the service plays this playlist, the controls are enabled and show its position;
        // otherwise every control is reset to the no-track state.
        if (audioService != null && isPlayingCurrentPlaylist())
        {
            seekBar.setEnabled(true);
            if (audioService.isPrepared())
            {
                // The bar's maximum is the track duration, so progress values are in the same
                // units as getCurrentPosition.
                seekBar.setMax(audioService.getDuration());
                // The title is replaced with the now-playing text only when the title view is not
                // cached or no title, or only the no_track text, is shown. Other text already set
                // by a broadcast, such as an error, is kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                String timeText;
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    timeText = TimeFormatter.format(position);
                }
                else
                {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTime(timeText);
                int duration = audioService.getDuration();
                // A duration of -1 shows as "0:00".
                setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                // progressRunner is started only while playing; it stops rescheduling itself once
                // playback stops.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressRunner, 1000L);
                }
            }
            else
            {
                // An unprepared track shows an empty bar.
                seekBar.setProgress(0);
            }
            // The listener is attached again on each call, replacing the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                {
                    // Only user drags seek, and only while this playlist is still the service's;
                    // the time label follows the drag either way.
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingCurrentPlaylist())
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar)
                {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar)
                {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }
        // Not playing this playlist: the bar is disabled and cleared, play is shown, times reset,
        // the no_track title set, blinking stopped and the rows redrawn.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }

    private String formatNowPlaying(AudioItem item)
    {
        // Builds "title (album, artist, year)" with only the non-empty parts, then appends the uri
        // for web items. For example, title "Intro", album "X" and artist "Y" give "Intro (X, Y)".
        // Without a title, the uri is used alone. The result is always wrapped in the listening_to
        // string, even when it is empty.
        String nowPlaying = "";
        if (item != null)
        {
            String itemTitle = item.title;
            if ((itemTitle != null) && (itemTitle.length() > 0))
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                nowPlaying = itemTitle;
                if (hasAlbum || hasArtist || hasYear)
                {
                    nowPlaying = nowPlaying + " (";
                    if (hasAlbum)
                    {
                        nowPlaying = nowPlaying + album;
                        if (hasArtist)
                        {
                            nowPlaying = nowPlaying + ", " + artist;
                        }
                        if (hasYear)
                        {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        nowPlaying = nowPlaying + artist;
                        if (hasYear)
                        {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    }
                    else
                    {
                        if (hasYear)
                        {
                            nowPlaying = nowPlaying + year;
                        }
                    }
                    nowPlaying += ")";
                }
                // The web uri follows the text after a single space.
                if (item.hasWebUri())
                {
                    if (nowPlaying.length() > 0)
                    {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            }
            else if ((item.uri != null) && (item.uri.length() > 0))
            {
                nowPlaying = item.uri;
            }
        }
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    private void expandPlaylist()
    {
        // Asks the manager to expand the track resources into a playlist and save it. The empty
        // playlist set as current carries the name, id and modes, which the manager can read from
        // the static slot.
        Intent playlistIntent = new Intent("com.fenlatix.btslyricswallpaper.Audio440268.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio440268_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio440268/playlist_92";
        builder.buildMode = Playlist.BuildMode.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        // The id must match the one used in onCreate's direct build, so hasSameId still recognises
        // the expanded playlist as this screen's.
        builder.id = getClass().getName();
        Audio440268_PlaylistManager.setCurrentPlaylist(builder.build());
        // The manager receives the resource array ids for files, titles, descriptions and types,
        // not the arrays themselves.
        playlistIntent.putExtra("com.fenlatix.btslyricswallpaper.PlaylistManager.extra.FILES_RES_ID", R.array.Audio440268_track_files);
        playlistIntent.putExtra("com.fenlatix.btslyricswallpaper.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio440268_track_titles);
        playlistIntent.putExtra("com.fenlatix.btslyricswallpaper.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio440268_track_descriptions);
        playlistIntent.putExtra("com.fenlatix.btslyricswallpaper.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio440268_track_types);
        playlistIntent.putExtra("com.fenlatix.btslyricswallpaper.PlaylistManager.extra.FILENAME", "Audio440268_playlist.json");
        playlistIntent.putExtra("com.fenlatix.btslyricswallpaper.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshSpinner();
    }

    private void refreshPlaylistView()
    {
        // Does nothing before the recycler view exists.
        if (this.recyclerView == null)
        {
            return;
        }

        // The adapter is created once with this activity as listener and menu populator; later
        // calls only swap its playlist.
        if (this.recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio440268);
            this.recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(this.playlist);
            }
        }
        // The saved scroll position is restored after each swap, so a reload does not jump to the
        // top.
        restoreListPosition();
        if ((this.playlist != null) && (this.audioService != null))
        {
            // A pending auto-play or refresh starts only when the service is stopped, or paused on
            // another playlist. An active track is not interrupted, yet the request is cleared
            // either way.
            if (autoPlayTrack >= 0)
            {
                boolean playingThisPlaylist = playlist.hasSameId(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused() && !playingThisPlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                refreshPending = false;
                autoPlayTrack = -1;
            }
            else
            {
                if (refreshPending)
                {
                    boolean playingThisPlaylist = playlist.hasSameId(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
                    {
                        playTrack(0);
                    }
                    refreshPending = false;
                }
            }
        }
    }

    private SharedPreferences getPlayerPreferences()
    {
        // Shared shuffle and repeat preferences under a fixed file name, separate from the
        // per-activity file used for the list position.
        return getSharedPreferences("com.fenlatix.btslyricswallpaper.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getEffectiveRepeatMode()
    {
        // A stored mode wins. The playlist's and then the service's mode are used only when
        // getSavedRepeatMode returns null, and since its lookup defaults to OFF's name, that
        // happens only when the preferences object is null.
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else
            {
                if (audioService != null)
                {
                    mode = audioService.getRepeatMode();
                }
                else
                {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getEffectiveShuffleMode()
    {
        // The same fallback order as the repeat mode: saved choice, then playlist, then service,
        // then SEQUENTIAL.
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else
            {
                if (audioService != null)
                {
                    mode = audioService.getShuffleMode();
                }
                else
                {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null)
        {
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
            // constant name; setRepeatMode only writes names from mode.name().
            String name = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null)
        {
            // Stored under "PLAYLIST_MODE" by setShuffleMode; valueOf throws for a name that is
            // not a ShuffleMode constant.
            String name = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        return mode;
    }

    private void loadPlaylist(long maxAgeMillis)
    {
        // Asks the manager to load the playlist file; the reply arrives as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
        Intent playlistIntent = new Intent("com.fenlatix.btslyricswallpaper.Audio440268.PlaylistManager.action.LOAD", null, this, Audio440268_PlaylistManager.class);
        playlistIntent.putExtra("com.fenlatix.btslyricswallpaper.PlaylistManager.extra.FILENAME", "Audio440268_playlist.json");
        playlistIntent.putExtra("com.fenlatix.btslyricswallpaper.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistIntent);
    }

    void onTrackInfoLoaded(final AudioItem item, final TrackMetadata metadata)
    {
        // May be called from a task callback. The fetch state is cleared at once, and the dialog
        // work is posted to the handler so it runs on the screen's thread.
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null)
        {
            this.handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // never stack.
                    Audio440268.this.removeDialog(3);
                    String trackInfo = "";
                    // null and TrackMetadata.empty() (compared by reference) both mean no
                    // metadata: the title alone is used and the stats section stays empty.
                    if ((metadata == null) || (metadata == TrackMetadata.empty()))
                    {
                        Audio440268.this.trackInfoTitle = item.title;
                    }
                    else
                    {
                        // With a song title, the display title is the item title, a blank line,
                        // then the song title.
                        String lineBreak = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0)
                        {
                            Audio440268.this.trackInfoTitle = item.title + lineBreak + lineBreak + metadata.getSongTitle();
                        }
                        else
                        {
                            Audio440268.this.trackInfoTitle = item.title;
                        }
                        int statusTextId = R.string.metadata_status_offline;
                        // A non-zero status shows as online, 0 as offline.
                        if (metadata.status != 0)
                        {
                            statusTextId = R.string.metadata_status_online;
                        }
                        // The stats block has one line each for status, current and unique
                        // listeners, peak listeners and maximum listeners, then the bitrate
                        // without a trailing line break.
                        trackInfo = trackInfo + getString(statusTextId) + lineBreak;
                        trackInfo = trackInfo + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineBreak;
                        trackInfo = trackInfo + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineBreak;
                        trackInfo = trackInfo + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineBreak;
                        trackInfo = trackInfo + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // The stats go in the stream section; artist, album and year are set to empty,
                    // so onPrepareDialog hides their sections.
                    Audio440268.this.trackInfoShoutcast = trackInfo;
                    Audio440268.this.trackInfoArtist = "";
                    Audio440268.this.trackInfoAlbum = "";
                    Audio440268.this.trackInfoYear = "";
                    Audio440268.this.trackInfoDescription = item.description;
                    Audio440268.this.trackInfoScrollY = 0;
                    // The flag is set before showDialog(2) so onPrepareDialog fills the view.
                    Audio440268.this.showingTrackInfo = true;
                    Audio440268.this.showDialog(2);
                }
            });
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        // SEQUENTIAL resets the drawable and uses the inactive colour, and SHUFFLE keeps the
        // current drawable in the active colour. Any other mode resets it with the inactive colour
        // and returns early.
        final ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            int color;
            switch (mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        // The local playlist takes the mode and is shuffled at once when SHUFFLE is chosen.
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null)
        {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's playlist is shuffled only when there is no local playlist or the
                // two orders differ, so a service list already in the local order keeps it instead
                // of being shuffled a second time.
                if ((this.playlist == null) || (!servicePlaylist.hasSameOrder(this.playlist)))
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        // The icon, the stored preference (committed synchronously) and the optional toast follow
        // the playlist changes; a null or empty message shows no toast.
        updateShuffleIcon(mode);
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        // OFF uses the plain repeat icon in the inactive colour, ONE_TRACK the repeat-one icon in
        // the active colour, and ALL_TRACKS the plain icon in the active colour. Any other mode
        // resets to the plain inactive icon and returns early.
        final ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            int color;
            switch (mode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // The service receives the mode first, then the local playlist, then the icon and stored
        // preference; a null or empty message shows no toast.
        if (this.audioService != null)
        {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null)
        {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        // Both OK and Cancel go to the same click listener, which tells them apart by the button
        // argument; a back-press or outside touch goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private void savePlaylistToFile()
    {
        // The playlist is placed in the manager's static slot before the SAVE intent is sent,
        // since the intent carries only the file name.
        Intent playlistIntent = new Intent("com.fenlatix.btslyricswallpaper.Audio440268.PlaylistManager.action.SAVE", null, this, Audio440268_PlaylistManager.class);
        playlistIntent.putExtra("com.fenlatix.btslyricswallpaper.PlaylistManager.extra.FILENAME", "Audio440268_playlist.json");
        Audio440268_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    private void restoreListPosition()
    {
        // Scrolls to the first fully visible row stored by saveListPosition, or to row 0 when
        // nothing was stored.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition()
    {
        if (this.layoutManager == null)
        {
            return;
        }
        // NO_POSITION when no row is fully visible, for example in an empty list, and stored as 0
        // instead.
        int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION)
        {
            listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt(PREF_LIST_INDEX, listIndex);
                // Player state and current track are stored only when a playlist exists; the list
                // index is stored in every case.
                if (this.playlist != null)
                {
                    editor.putString(PREF_PLAYER_STATE, this.playlist.playerState.name());
                    editor.putInt(PREF_CURRENT_TRACK, this.playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are on disk before onPause returns.
                editor.commit();
            }
        }
    }

    private void playTrack(int index)
    {
        if (this.playlist != null)
        {
            this.playlist.setCurrentIndex(index);
        }
        AudioItem track = null;
        // The track is taken from the adapter's copy at the same index; if the adapter has no item
        // there, nothing is sent to the service.
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if (adapter != null)
        {
            track = adapter.getItem(index);
        }
        if (track != null)
        {
            if (this.audioService != null)
            {
                // Ensure we're using the latest playlist
                audioService.setPlaylist(playlist);
                audioService.startOffset = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.fenlatix.btslyricswallpaper.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the cached title view makes updateControls replace the title with the
                // new track's now-playing text.
                this.trackTitleView = null;

                // If the connection is not up yet, the same intent is used to bind, and
                // onServiceConnected refreshes the controls; otherwise they are refreshed now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    // Adopts the service's current track and state for a newly loaded playlist, then hands it to the service
    private void adoptServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing without a service or a new playlist. A service without a playlist simply
        // receives the new one with a zero start offset.
        if (this.audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkConsistency();
                // When the service already holds an equal playlist, the index search is skipped
                // and only the state and hand-over below run.
                if (!servicePlaylist.equals(this.playlist))
                {
                    // A service playing another screen's playlist is left alone; the new playlist
                    // is not handed to it.
                    if (!servicePlaylist.hasSameId(newPlaylist))
                    {
                        return;
                    }
                    // Try to select the same track
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept when it still points at the item the service
                    // reports as current. Otherwise the item is searched in the new list, first by
                    // item and then by uri. For example, a reload that reorders tracks finds the
                    // playing track at its new row.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))
                    {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index that is not found or out of range leaves the new playlist's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state, so rows can show what is
                // playing or paused.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startOffset = 0;
        }
    }

    private boolean isCachedFilePresent(String fileName)
    {
        // True only with a bound cache service, a non-empty file name and an existing file at the
        // service's path for it.
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    private void startBlinking()
    {
        // Starts the blink cycle that makes the current time flash while paused.
        if (blinkRunner != null)
        {
            blinkRunner.start();
        }
    }

    private void stopBlinking()
    {
        // Stopping also makes the time view visible again, so it is not left hidden in the middle
        // of a blink.
        if ((blinkRunner != null) && (currentTimeView != null))
        {
            blinkRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // The play state only counts when the service is playing this playlist. Exactly one of
        // play and pause is visible: playing=true shows pause, anything else shows play.
        playing = playing && isPlayingCurrentPlaylist();
        if (this.playButton == null)
        {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            if (playing)
            {
                this.playButton.setVisibility(View.GONE);
            }
            else
            {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            if (playing)
            {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTime(String currentTime)
    {
        // The time view is looked up on first use and cached; setTotalTime and setTrackTitle work
        // the same way.
        if (this.currentTimeView == null)
        {
            this.currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null)
        {
            this.currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime)
    {
        if (this.totalTimeView == null)
        {
            this.totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null)
        {
            this.totalTimeView.setText(totalTime);
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    private void startRefreshSpinner()
    {
        // Expands the refresh item's action view when the menu exists. Otherwise progressWhenReady
        // is set so onCreateOptionsMenu starts the spinner later.
        boolean delay = true;
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            delay = false;
        }
        this.progressWhenReady = delay;
    }

    private void stopRefreshSpinner()
    {
        // Collapses the spinner if the item exists and clears the deferred request in every case.
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True only when the service is bound and its playlist has the same id as this screen's.
        return (audioService != null) && (playlist != null) && (playlist.hasSameId(audioService.getPlaylist()));
    }

    private boolean isDifferentFromLastBad(String uri)
    {
        // A null uri never counts as different.
        return (uri != null) && (!uri.equals(this.lastBadHtml));
    }

    private String getSoundTypeName(int type)
    {
        // Names the sound type for error toasts; any type other than alarm, notification or
        // ringtone throws IllegalArgumentException.
        int nameResId = -1;
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + Integer.toString(type));
        }
        return getString(nameResId);
    }

    private void requestWriteSettingsPermission(int requestCode, int position)
    {
        // Stores the pending group and row, then explains why write-settings access is needed. OK
        // opens the system screen with request code 50, and every other outcome clears the pending
        // state.
        pendingPermissionRequest = requestCode;
        pendingTrackPosition = position;
        String rationale = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dlg, int btn)
            {
                switch (btn)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Need to open a settings activity
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The data uri names this package, so the settings screen opens on this
                        // app's entry.
                        intent.setData(Uri.parse("package:com.fenlatix.btslyricswallpaper"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingTrackPosition = -1;
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dlg)
            {
                pendingPermissionRequest = -1;
                pendingTrackPosition = -1;
            }
        };
        showConfirmDialog(rationale, onClickListener, onCancelListener);
    }

    /**
     * Stores the pending group and row, then either sets the sound at once when storage permission
     * is already granted, shows a rationale first when Android asks for one, or requests the
     * permission directly.
     */
    private void requestWriteStoragePermission(int requestCode, int position)
    {
        pendingPermissionRequest = requestCode;
        pendingTrackPosition = position;
        boolean granted = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
        if (granted)
        {
            switch (requestCode)
            {
                case 1:
                    // Request codes 1, 2 and 3 map to the ringtone, notification and alarm sound
                    // types.
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The direct path finishes here, so the pending state is cleared at once.
            pendingPermissionRequest = -1;
            pendingTrackPosition = -1;
        }
        else
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                String rationale = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dlg, int btn)
                    {
                        switch (btn)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                String permissions[] = { "android.permission.WRITE_EXTERNAL_STORAGE" };
                                // The request code comes from pendingPermissionRequest, so the
                                // result reaches onRequestPermissionsResult under the same group.
                                ActivityCompat.requestPermissions(Audio440268.this, permissions, pendingPermissionRequest);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackPosition = -1;
                                return;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackPosition = -1;
                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dlg)
                    {
                        pendingPermissionRequest = -1;
                        pendingTrackPosition = -1;
                    }
                };
                showConfirmDialog(rationale, onClickListener, onCancelListener);
            }
            else
            {
                // Just make the request
                String permissions[] = { "android.permission.WRITE_EXTERNAL_STORAGE" };
                // With no rationale needed, the group id itself is the request code.
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        }
    }

    private void showToast(String text)
    {
        // Null or empty text shows nothing; otherwise the one Toast is reused with new text.
        if ((text != null) && (text.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTrackTitle(String text)
    {
        // The text is stored before the view is touched, so the saved status survives even when no
        // title view exists.
        this.statusText = text;
        if (this.trackTitleView == null)
        {
            this.trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null)
        {
            this.trackTitleView.setText(text);
        }
    }

    private void setRingtone(int listPosition, int type)
    {
        // Checks run in order: mounted external storage, a playlist, a valid row, not a live
        // stream, and telephony for the ringtone type. Each failure shows its own toast. Only when
        // all pass does SetRingtoneService receive the item, folder and type.
        if (isExternalStorageMounted())
        {
            if (this.playlist != null)
            {
                AudioItem item = null;
                if (this.playlist.isValidIndex(listPosition))
                {
                    item = this.playlist.getItem(listPosition);
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Without a phone radio only the ringtone type is refused; notification and
                    // alarm sounds are still set.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fenlatix.btslyricswallpaper.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.fenlatix.btslyricswallpaper.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.fenlatix.btslyricswallpaper.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts; its onReceive takes no
     * action on them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies service broadcasts to the controls, but only while the service is playing this
     * screen's playlist; every other broadcast is dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }
            if ("com.fenlatix.btslyricswallpaper.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.fenlatix.btslyricswallpaper.extra.STATE");
                // valueOf throws for an unknown or missing state name, so the service must send a
                // PlaybackState constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Preparing shows the new title, a reset bar and time and the pause button,
                    // and stops blinking.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // Playing refreshes every control, which also restarts the once-a-second
                        // progress updates.
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Paused shows the play button and starts the blinking time.
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        // Stopped resets the bar and time, shows play and stops blinking. A title
                        // other than no_track is blanked rather than replaced.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows, so the per-row state marks follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenlatix.btslyricswallpaper.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("com.fenlatix.btslyricswallpaper.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.fenlatix.btslyricswallpaper.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.fenlatix.btslyricswallpaper.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Text that arrives while the service is stopped is
                // blanked instead, unless no_track is already showing.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
                    {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.fenlatix.btslyricswallpaper.broadcast.ERROR".equals(action))
            {
                String errorText = intent.getStringExtra("com.fenlatix.btslyricswallpaper.extra.ERROR_MESSAGE");
                // Only a non-null error message replaces the title.
                if (errorText != null)
                {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Applies playlist manager results. Loaded and expanded playlists replace the screen's
     * playlist and are handed to the service, a missing file triggers an expansion, and an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean restartPlayer;
            String action = intent.getAction();
            if ("com.fenlatix.btslyricswallpaper.Audio440268.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // restartPlayer is computed against the old playlist before it is replaced: true
                // when the service has no playlist or plays one with the same id.
                restartPlayer = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().hasSameId(playlist)));
                // The effective modes are read before the swap, so the new playlist takes the
                // user's current choices rather than whatever it was saved with.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist pl = Audio440268_PlaylistManager.getCurrentPlaylist();
                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's current track and state are carried over before the list is
                    // redrawn, so the rows show the right playing item.
                    adoptServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());
                    // The loaded playlist, with its new modes, is written back to the file.
                    savePlaylistToFile();
                    if (restartPlayer)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                    updateControls();
                    if ((audioService != null) && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.fenlatix.btslyricswallpaper.Audio440268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable file exists, so the playlist is built again by expanding the
                // resources.
                expandPlaylist();
            }
            else if ("com.fenlatix.btslyricswallpaper.Audio440268.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as PLAYLIST_LOADED, except that the file is not saved here because
                // the expand request asked the manager to save after expanding. The spinner stops
                // even when no playlist came back.
                restartPlayer = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().hasSameId(playlist)));
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist pl = Audio440268_PlaylistManager.getCurrentPlaylist();
                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());
                    if (restartPlayer)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                }
                stopRefreshSpinner();
            }
            else if ("com.fenlatix.btslyricswallpaper.Audio440268.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do once the playlist is saved
            }
            else if ("com.fenlatix.btslyricswallpaper.Audio440268.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only an ERROR_EXPANDING status stops the spinner; other statuses and a missing
                // status are ignored. valueOf throws for a name that is not a PlaylistStatus
                // constant.
                String statusName = intent.getStringExtra("com.fenlatix.btslyricswallpaper.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
