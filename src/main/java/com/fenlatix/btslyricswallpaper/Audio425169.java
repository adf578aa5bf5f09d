/*
 * Runs an audio playlist screen. It lists the tracks, drives a bound AudioService through intents
 * for play, pause, stop, seek and track changes, and mirrors the service's state back into a seek
 * bar, time labels, play and pause buttons and a title line. The playlist comes either straight
 * from resource arrays or from Audio425169_PlaylistManager, which loads, expands and saves it as a
 * JSON file and answers through local broadcasts. Shuffle and repeat modes are stored in shared
 * preferences and pushed to both the local playlist and the service's copy. Context menu actions
 * set a track as a sound after the needed permissions, share it, show its metadata in a dialog, or
 * manage its cached download. Binding and receiver registration happen in onStart and are undone
 * in onStop, so the screen only reacts to the service while it is started.
 */
package com.fenlatix.btslyricswallpaper;

import android.Manifest;
import android.app.AlarmManager;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Handles clicks on the player controls itself and serves PlaylistAdapter as both the
 * track-selection listener and the source of each row's context menu, which is why the adapter is
 * built with this activity passed three times.
 */
public class Audio425169 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener,
        PlaylistAdapter.ContextMenuPopulator {

    private static boolean sEnabled = true;

    /**
     * Static, so one checker is shared by every instance of the screen; isAccessAllowed asks it
     * about this activity with the key none.
     */
    private static AndromoActivity.AccessChecker accessChecker = new AndromoActivity.AccessChecker();

    /**
     * Stays -1 in the code shown; it is passed to ListeningText.getDefaultText whenever the share
     * text would otherwise be empty.
     */
    int currentIndex = -1;

    protected LinearLayoutManager layoutManager;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; it is null before the
     * first connection, so callers check it before use.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; onServiceDisconnected
     * clears only this flag and leaves audioService as it was.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so onStart does not bind a second time while the first
     * connection is still pending; onStop unbinds when either this or serviceBound is set, then
     * clears both.
     */
    private boolean bindRequested = false;
    /**
     * Filled by cacheConnection; when it is null, cache actions are sent to AudioCacheService as
     * intents instead of direct calls.
     */
    private AudioCacheService cacheService;
    private AudioCache audioCache;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;
    private Playlist playlist;
    protected RecyclerView recyclerView;

    private View trackInfoView;
    private boolean retainingInstance;
    /**
     * True when Playlist.isExpandable reports that the resource track list must be expanded by the
     * playlist manager; it decides whether the playlist is loaded, saved and reloaded through the
     * manager or built directly.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the service are ready;
     * refreshPlaylistView and onServiceConnected read and clear it, and onCreate resets it to
     * false.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * True while the track info dialog (id 2) should be on screen; it is saved across recreation,
     * and together with the trackInfo fields below it lets the dialog come back with the same
     * texts.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose metadata lookup is running or about to run; it is saved across recreation so
     * onPrepareDialog for the progress dialog (id 3) can start the lookup again.
     */
    AudioItem pendingInfoItem;
    /**
     * Vertical scroll offset of the info dialog, read from the live view in onSaveInstanceState
     * and applied again in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The refresh menu item whose action view is expanded while the playlist is being expanded;
     * null before the menu exists or when the refresh item has been removed.
     */
    private MenuItem refreshItem;
    /**
     * Keeps the refresh item in the options menu; it is set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a progress request made before the options menu existed, so onCreateOptionsMenu
     * can start it once the refresh item is found.
     */
    private boolean progressWhenReady;
    /**
     * The running metadata lookup, kept so cancelling the progress dialog or destroying the
     * activity can cancel it; cleared as soon as a result is handled.
     */
    MetadataTask infoTask;
    /**
     * URI of the last stream whose lookup gave no metadata; further info requests for that URI
     * skip the network lookup. Volatile, so a write made on one thread is seen by the others.
     */
    volatile String lastBadHtml;
    /**
     * Sound kind waiting for a permission answer (1 ringtone, 2 notification, 3 alarm, as mapped
     * in requestRingtonePermission) together with the track index below; -1 in either means
     * nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Text last given to setTrackTitle, stored even when the title view is missing, so later
     * comparisons against the no-track text work and the text survives recreation.
     */
    private String statusText;
    /**
     * Drives the blinking elapsed-time label shown while playback is paused; started on a pause
     * and stopped by resetBlinkingTime.
     */
    private BlinkHandler blinkHelper;
    private boolean blinkVisible;
    /**
     * Tint for the main controls and texts; applyThemeColors replaces the constructor default.
     */
    private int primaryColor;
    /**
     * Tint for the shuffle and repeat indicators while they are off; equals primaryColor unless
     * the toolbar theme supplies a secondary color.
     */
    private int accentColor;
    /**
     * Background of the controls bar, changed only by onThemeColorsChanged.
     */
    private int controlsColor;
    /**
     * One Toast reused by showToast, so each call replaces the text of the same toast.
     */
    private Toast toast = null;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Rotation of the default display recorded in onCreate; -1 until then.
     */
    private int displayRotation;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, played once the playlist and
     * the service are both available; -1 means none, and it is reset to -1 after use so it plays
     * only once.
     */
    private int autoPlayTrack;
    /**
     * Created in the constructor, so it posts to the thread that created the activity; metadata
     * results are moved through it before touching dialogs or fields the UI reads.
     */
    private final Handler mainHandler;
    /**
     * These five flags all start true; they gate the ringtone, notification, alarm and share
     * entries of the context menu, the share action in the options menu, and the matching actions.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareItemEnabled = true;
    private boolean shareMenuEnabled = true;

    // Updates the seek bar and elapsed time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getCurrentPosition();
                    // The service reports -1 when it has no position yet; the label then shows
                    // 0:00 instead of a formatted time.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    }
                    else {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }
                    // The runnable re-posts itself only while the service is playing, so a pause
                    // or stop ends the loop; refreshPlayerUi starts it again when playback
                    // resumes.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Sets the defaults that other code checks: both colors start at a fixed ARGB value until
     * applyThemeColors runs, and -1 marks the display rotation and the autoplay track as unknown.
     */
    public Audio425169() {
        primaryColor = 0xdfffffff;
        accentColor = 0xdfffffff;
        blinkVisible = false;
        // Each tick flips currentTimeView between visible and invisible. blinkVisible starts
        // false, so the first tick hides the label, the second shows it, and so on until
        // BlinkHandler is stopped.
        blinkHelper = new BlinkHandler(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        // The handler is tied to the creating thread's looper, which is where later posts run.
        mainHandler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;
    }

    /**
     * Before API 23 there is no WRITE_SETTINGS grant to ask for, so this returns true; from API 23
     * on, Settings.System.canWrite decides.
     */
    private boolean canWriteSystemSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? true : Settings.System.canWrite(this);
    }

    /**
     * Treats the device as able to make calls unless a TelephonyManager exists and reports
     * PHONE_TYPE_NONE; a missing manager counts as capable. The ringtone menu entry and
     * setTrackAsSound both depend on it.
     */
    private boolean isVoiceCapable() {
        boolean voiceCapable = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            voiceCapable = false;
        }
        return voiceCapable;
    }

    /**
     * Setting a track as a sound is refused unless external storage reports MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Called whenever an expansion starts; hideRefreshProgress undoes it, both when the expansion
     * finishes and in onStop.
     */
    private void showRefreshProgress() {
        // If the menu item is present, show the progress in the menu item.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            // Menu isn't created yet; set the flag so we can start the progress in onCreateOptionsMenu()
            progressWhenReady = true;
        }
    }

    /**
     * Also drops any deferred request, so a menu built later does not start progress for an
     * expansion that has already ended.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Rebuilds the player controls from the service. It looks the seek bar up again on every call
     * because onStop clears the cached one, returns early when the layout has no seek bar, and
     * falls back to an idle state when no service is bound or the service is playing a different
     * playlist.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        // Idle state: disabled bar at zero, play button shown, both times at 0:00, the no-track
        // title and a steady time label.
        if ((audioService == null) || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlinkingTime();

            // Rows are redrawn so the list reflects the idle state as well.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
        else {
            seekBar.setEnabled(true);

            // Duration and position are read only once the service reports it is prepared; until
            // then the bar is enabled but sits at 0.
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when no view was cached, nothing was shown yet, or
                // the no-track text is shown, so an error message or a title set from a broadcast
                // is kept.
                if ((trackTitleView == null) ||
                        (statusText == null) ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                String timeText;
                int seekPos = audioService.getCurrentPosition();
                // -1 from getCurrentPosition means no position; bar and label fall back to zero.
                // The same -1 rule applies to the duration just below.
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    timeText = TimeFormatter.format(seekPos);
                }
                else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTimeText(timeText);
                int max = audioService.getDuration();
                if (max != -1)
                    timeText = TimeFormatter.format(max);
                else
                    timeText = "0:00";
                setTotalTimeText(timeText);
                // Starts the once-a-second progressUpdater loop, which keeps running only while
                // playback continues.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            // A new listener is installed on every refresh. Only changes made by the user act;
            // they seek the service only while it plays this playlist, but the elapsed label
            // follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public final void onProgressChanged(SeekBar bar,
                                                            int progress, boolean fromUser) {
                            if ((fromUser) && (audioService != null)) {
                                if (isPlayingThisPlaylist())
                                    audioService.seekTo(progress);
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar bar) {
                        }

                        @Override
                        public final void onStopTrackingTouch(SeekBar bar) {
                        }
                    });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE request is started, so
     * the request carries only the action and the file name; the file name matches the one used by
     * loading and expanding.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.fenlatix.btslyricswallpaper.Audio425169.PlaylistManager.action.SAVE",
                null, this, Audio425169_PlaylistManager.class);
        intent.putExtra("com.fenlatix.btslyricswallpaper.PlaylistManager.extra.FILENAME",
                "Audio425169_playlist.json");
        Audio425169_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blinking and forces the elapsed label visible, because the blink may have stopped
     * on its hidden phase.
     */
    private void resetBlinkingTime() {
        if ((blinkHelper != null) && (currentTimeView != null)) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds share text for one track. With a title, whichever of composer, performer and
     * conductor are non-empty follow in that order inside parentheses, separated by commas, and a
     * web URI follows after a space; without a title the URI alone is used. For title Song,
     * composer A and conductor C, the text is Song (A, C). The result always goes through the
     * listening_to format string, even when the text is empty.
     */
    private String describeNowPlaying(AudioItem currentTrack) {
        String playingText = "";

        if (currentTrack != null) {
            String title = currentTrack.title;
            if ((title != null) && (title.length() > 0)) {
                String composer = currentTrack.composer;
                String performer = currentTrack.performer;
                String conductor = currentTrack.conductor;
                boolean hasComposer = (composer != null) && (composer.length() > 0);
                boolean hasPerformer = (performer != null) && (performer.length() > 0);
                boolean hasConductor = (conductor != null) && (conductor.length() > 0);
                if (hasComposer || hasPerformer || hasConductor) {
                    title += " (";
                    if (hasComposer) {
                        title += composer;
                        if (hasPerformer) {
                            title += ", " + performer;
                            if (hasConductor)
                                title += ", " + conductor;
                        }
                        else if (hasConductor)
                            title += ", " + conductor;
                    }
                    else if (hasPerformer) {
                        title += performer;
                        if (hasConductor)
                            title += ", " + conductor;
                    }
                    else if (hasConductor)
                        title += conductor;
                    title += ")";
                }
                if (currentTrack.hasWebUri()) {
                    if (title.length() > 0)
                        title += " ";
                    title += currentTrack.uri;
                }
                playingText = title;
            }
            else {
                String sourceUri = currentTrack.uri;
                if ((sourceUri != null) && (sourceUri.length() > 0))
                    playingText = currentTrack.uri;
            }
        }

        return getString(R.string.listening_to, playingText);
    }

    /**
     * duration goes out as the MAX_AGE_MILLISECS extra; callers pass 24 hours or 0.
     */
    private void requestPlaylistLoad(long duration) {
        // The JSON file name must match savePlaylistState and expandPlaylist, so that all three
        // work on the same stored playlist.
        Intent intent = new Intent("com.fenlatix.btslyricswallpaper.Audio425169.PlaylistManager.action.LOAD",
                null, this, Audio425169_PlaylistManager.class);
        intent.putExtra("com.fenlatix.btslyricswallpaper.PlaylistManager.extra.FILENAME",
                "Audio425169_playlist.json");
        intent.putExtra("com.fenlatix.btslyricswallpaper.PlaylistManager.extra.MAX_AGE_MILLISECS", duration);
        startService(intent);
    }

    /**
     * Turns a stream metadata result into the track info dialog. It clears the pending lookup
     * first, so onSaveInstanceState no longer stores a request that has finished, then posts the
     * dialog work to mainHandler whichever thread calls it.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        pendingInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(
                    new Runnable() {
                        @Override
                        public final void run() {
                            // The progress dialog (id 3) is removed before the info dialog (id 2)
                            // is shown.
                            removeDialog(3);
                            String title;
                            String shoutcast;
                            // TrackMetadata.empty() is compared by reference, so only that
                            // instance or null counts as no result and marks the URI in
                            // lastBadHtml.
                            if ((metadata != null) && (metadata != TrackMetadata.empty())) {
                                String lineSeparator = System.getProperty("line.separator");
                                // With a song title the dialog title becomes the item title, two
                                // line separators and the song title; otherwise it is the item
                                // title alone.
                                title = (metadata.getSongTitle().length() > 0)
                                        ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                                        : item.title;
                                // A status of 0 reads as offline and any other value as online;
                                // listener counts, peak, maximum and bitrate follow, each on its
                                // own line.
                                shoutcast = (metadata.status != 0)
                                        ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline);
                                shoutcast += lineSeparator + getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners);
                                shoutcast += lineSeparator + getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners);
                                shoutcast += lineSeparator + getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners);
                                shoutcast += lineSeparator + getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                            }
                            else {
                                // A lookup that gave nothing marks the URI, so the next one is skipped.
                                lastBadHtml = item.uri;
                                title = item.title;
                                shoutcast = "";
                            }
                            // Stream results have no artist, album or year, so those fields are
                            // blanked and onPrepareDialog hides their sections.
                            trackInfoTitle = title;
                            trackInfoShoutcast = shoutcast;
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    });
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, the service's playlist, the shuffle icon and
     * the stored preference, in that order, then shows the toast text if any is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // The local playlist is reshuffled on every switch to SHUFFLE, even if it was already
            // shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service playlist is reshuffled only when there is no local playlist or
            // hasSameOrder reports a different play order.
            if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
                    ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);
        // commit writes synchronously, so getCurrentShuffleMode sees the new mode as soon as this
        // returns.
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * SEQUENTIAL and any other mode get the shuffle drawable tinted with accentColor; SHUFFLE
     * keeps the current drawable and takes primaryColor, marking the mode as on.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat drawable in accentColor; ONE_TRACK shows the repeat-one drawable
     * and ALL_TRACKS the plain one, both in primaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike setShuffleMode, the service gets the mode through its own setter, and the local
     * playlist's field is set separately; the mode is then stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; the cancel
     * listener covers dismissing the dialog with back or a touch outside.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder alertBuilder =
                new AlertDialog.Builder(this);
        alertBuilder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows play or pause, never both. Pause appears only when the service plays and its playlist
     * is this screen's; a service playing another playlist leaves play visible here. Both button
     * views are looked up once and then cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility((isPlaying) ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility((isPlaying) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml, so a null URI never starts a
     * lookup.
     */
    private boolean isDifferentFromLastBad(String uri) {
        return (uri != null) && (!uri.equals(lastBadHtml));
    }

    /**
     * Storage step of setting a track as a sound. The kind (1, 2 or 3) doubles as the permission
     * request code, and onRequestPermissionsResult maps it back; the pending fields carry the
     * choice across the asynchronous answer.
     */
    private void requestRingtonePermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        int result = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, the user first confirms in a dialog; declining
            // or cancelling it clears the pending choice.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The pending field is read here rather than the parameter
                                    // because the dialog answers later; it still holds the same
                                    // kind unless another request has replaced it.
                                    ActivityCompat.requestPermissions(Audio425169.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRingtoneType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
        else {
            // Permission already held, so the sound is set at once: 1 maps to TYPE_RINGTONE, 2 to
            // TYPE_NOTIFICATION and 3 to TYPE_ALARM; any other value does nothing. The pending
            // choice is then cleared.
            switch (ringtoneType) {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One Toast is created on first use and reused with new text each time; null or empty text
     * shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Settings step, used when the app may not write system settings. On OK it opens the system
     * screen for this package with request code 50, and onActivityResult continues with the
     * storage step if access was granted; declining or cancelling drops the choice.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.fenlatix.btslyricswallpaper"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and not a ringtone on a device without voice. Each failure shows a long toast and
     * stops there. Otherwise SetRingtoneService is started with the item, the playlist folder and
     * the RingtoneManager type.
     */
    private void setTrackAsSound(int position, int kind) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An invalid index gives a null item, which ends in the
                // could-not-get-selected-item toast below.
                AudioItem item =
                        playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio425169.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(kind)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if ((!isVoiceCapable()) && (kind == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(Audio425169.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(Audio425169.this,
                            SetRingtoneService.class);
                    intent.putExtra("com.fenlatix.btslyricswallpaper.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.fenlatix.btslyricswallpaper.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.fenlatix.btslyricswallpaper.SetRingtoneService.RINGTONE_TYPE", kind);
                    startService(intent);
                    return;
                }
                Toast.makeText(Audio425169.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText(Audio425169.this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Audio425169.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(kind)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Picks text and icon colors. The value 0xffffffff means derive from the theme: primaryColor
     * becomes the contrast of the toolbar theme's text color, or keeps its previous value when no
     * toolbar theme is set. onCreate passes -1, which is the same int as 0xffffffff, so it takes
     * this path; any other value is used as is.
     */
    private void applyThemeColors(int foregroundColor) {
        if (foregroundColor == 0xffffffff) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                this.primaryColor = ThemeUtils.contrastColor(textColor);
            }
        }
        else {
            this.primaryColor = foregroundColor;
        }

        // accentColor starts equal to primaryColor and becomes the toolbar theme's secondary color
        // when that theme exists.
        this.accentColor = this.primaryColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.primaryColor);
        }

        // Play, pause, previous, next, the title and both time labels take primaryColor; the
        // shuffle and repeat indicators take accentColor until their mode icons retint them.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.primaryColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.primaryColor);
        }
    }

    /**
     * statusText is stored even when the view cannot be found, so later checks and saved state
     * still see the text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Starts playback at a list position. The local playlist's current index is set even when
     * playback cannot start; the service only receives the playlist when the adapter has an item
     * at that position and the service is known.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentItem = (adapter != null) ? adapter.getItem(position) : null;
        if ((currentItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startOffset = 0;
            audioService.setAutoResume(false);
            // The play intent carries the index, so the service starts the right track even though
            // it also holds the playlist.
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.fenlatix.btslyricswallpaper.extra.TRACK_INDEX", position);
            startService(intent);
            // Clears the cached title view so the next setTrackTitle looks it up again.
            trackTitleView = null;
            // If the service is not connected, binding now lets onServiceConnected run
            // refreshPlayerUi; otherwise the controls are refreshed directly.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers pass only the three types.
     */
    private String getSoundTypeName(int kind) {
        int resId;

        switch (kind) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + kind);
        }

        return getString(resId);
    }

    /**
     * Connection for AudioService. On connect it refreshes the controls, restarts the pause blink,
     * reconciles the local and service playlists, and starts any pending track.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service is taken from the binder's serviceRef; the checks below allow for it
            // being null.
            audioService =
                    (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            // A service paused on this playlist restarts the blinking elapsed label that signals
            // pause.
            if ((audioService != null) && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null)
                        blinkHelper.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Reconciles the two playlists: a missing or empty service playlist receives the
                // local one; one with the same id replaces the local object, so the screen, its
                // adapter and the service all share one instance and its current track.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.hasSameId(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startOffset = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                // A pending autoplay track from the launch intent wins over a pending refresh;
                // both flags are cleared after use, so only one track starts.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlaylistRefresh = false;
                }
                else if (pendingPlaylistRefresh) {
                    playTrackAt(0);
                    pendingPlaylistRefresh = false;
                }
            }

            // Icons follow the preference-backed getters, which may differ from the modes the
            // service playlist carried.
            updateShuffleIcon(getCurrentShuffleMode());
            updateRepeatIcon(getCurrentRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last value until the next
        // connection or onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays for files,
     * titles, descriptions and track types. A playlist built from name, modes and id alone goes
     * into the manager's static slot, SAVE_AFTER_EXPANDING has the result stored in the same JSON
     * file, and the refresh indicator runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
     * hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenlatix.btslyricswallpaper.Audio425169.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio425169_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio425169/playlist_82";
        builder.buildMode = Playlist.BuildMode.AUTOMATIC;
        builder.shuffleMode = getCurrentShuffleMode();
        builder.repeatMode = getCurrentRepeatMode();
        // The class name is the id, as in the playlist onCreate builds from resources, so both
        // paths give the same id.
        builder.id = getClass().getName();
        Audio425169_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.fenlatix.btslyricswallpaper.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio425169_track_files);
        intent.putExtra("com.fenlatix.btslyricswallpaper.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio425169_track_titles);
        intent.putExtra("com.fenlatix.btslyricswallpaper.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio425169_track_descriptions);
        intent.putExtra("com.fenlatix.btslyricswallpaper.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio425169_track_types);
        intent.putExtra("com.fenlatix.btslyricswallpaper.PlaylistManager.extra.FILENAME",
                "Audio425169_playlist.json");
        intent.putExtra("com.fenlatix.btslyricswallpaper.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Shows the current playlist, creating the adapter the first time and swapping its playlist
     * afterwards, then restores the saved scroll position. With a service bound it may also start
     * the autoplay track or track 0.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio425169));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());
                // && binds tighter than ||: the track plays when the service is stopped, or when
                // it is paused on a different playlist. A service that is playing anything, or
                // paused on this playlist, is left alone, and the autoplay request is still
                // consumed.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // No autoplay and no pending refresh: there is nothing to start, and the flag
                // keeps its false value.
                if (!pendingPlaylistRefresh) {
                    return;
                }
                boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            pendingPlaylistRefresh = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this fixed-name file;
     * getPreferences(Context.MODE_PRIVATE) holds the per-activity list state.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.fenlatix.btslyricswallpaper.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Preferences win. Their default of OFF means the playlist and service fallbacks are reached
     * only when getPlayerPreferences returns null.
     */
    private Playlist.RepeatMode getCurrentRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Preferences win. Their default of SEQUENTIAL means the playlist and service fallbacks are
     * reached only when getPlayerPreferences returns null.
     */
    private Playlist.ShuffleMode getCurrentShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Converts the stored name with valueOf, with OFF when nothing is stored; a stored string that
     * is not a RepeatMode name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPlayerPreferences();
        return (prefs != null)
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Same rule for the shuffle mode under PLAYLIST_MODE, with SEQUENTIAL when nothing is stored.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPlayerPreferences();
        return (prefs != null)
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the row saved by saveListState, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible), plus the player state and
     * current track, in this activity's own preferences, separate from the mode file used by
     * getPlayerPreferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is known, a local playlist exists and the service's playlist has
     * the same id; most service-driven updates on this screen are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.hasSameId(audioService.getPlaylist());
    }

    // Hands the newly loaded playlist to the service, keeping its current track when it is the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // When equals matches the service playlist to the local one, the track is not
                // re-matched. Otherwise a service playlist whose id differs from the new one is
                // left untouched and the method returns.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.hasSameId(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept only when its item matches the service's
                    // current item; otherwise the current item is looked up in the new playlist,
                    // first as an item and then by URI. For example, with a service index of -1
                    // and the playing item at position 4 of the new list, indexOf gives 4.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if ((trackIndex == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem otherItem = audioService.getCurrentItem();
                        if (otherItem != null) {
                            trackIndex = newPlaylist.indexOf(otherItem);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUri(otherItem.uri);
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // A result of -1 or any other invalid index leaves the new playlist's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                // The new playlist takes over the service's playback state before it is handed to
                // the service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startOffset = 0;
        }
    }

    /**
     * Connection for AudioCacheService; while it is connected, cache actions call the service
     * directly instead of sending intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService =
                    (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared cache file is made current before mergeAndDelete is given this screen's
            // own cache file name.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio425169_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A disconnect also drops audioCache.
            audioCache = null;
        }
    };

    /**
     * Negative positions are ignored; any other position goes to playTrackAt.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0)
            return;
        playTrackAt(position);
    }

    @Override
    protected final void onThemeColorsChanged(int controlsColor, int textColor) {
        // The white value leaves the stored controlsColor and the controls background unchanged;
        // textColor is applied either way.
        if (controlsColor != 0xffffffff) {
            this.controlsColor = controlsColor;

            LinearLayout controls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.controlsColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * Menu item ids carry the list position and group ids the action, and onContextItemSelected
     * reads both back. The ringtone entry also needs a voice-capable device, as setTrackAsSound
     * does. A null item still gets the sound and share entries under a generic header; an invalid
     * position gets no entries.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if (playlist == null)
            return;
        if (playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if ((ringtoneEnabled) && (isVoiceCapable()))
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareItemEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected final boolean isRootActivity() {
        return false;
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio425169_activity_title);
    }

    @Override
    protected final boolean isAccessAllowed() {
        return accessChecker.isAllowed(this, "none");
    }

    @Override
    protected final void setupContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reloads the base class's ads, then loads one into this screen's content ad slot as onCreate
     * does.
     */
    @Override
    public final void reloadAds() {
        super.reloadAds();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    /**
     * Request code 50 returns from the write-settings screen opened by
     * requestWriteSettingsPermission. With access granted and a choice pending, the storage step
     * follows; without access the choice is dropped. Every result, this one included, is also
     * passed to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSystemSettings()) {
                    if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1))
                        requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
                }
                else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Each control maps to one action; views with other ids, or a null view, do nothing.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int id = view.getId();
        // Play hands the local playlist to the service and starts at its current index, or 0
        // without a playlist, with player type 0 as in onStart.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startOffset = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.fenlatix.btslyricswallpaper.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.fenlatix.btslyricswallpaper.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        }
        else if (id == R.id.pause) {
            // Pause and stop go to the service whatever playlist it is playing.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // While the service plays this playlist, previous goes to the service; otherwise only
            // the local cursor moves and the rows are redrawn, and nothing starts playing. Next
            // below follows the same rule.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.moveToNext(Playlist.TrackAdvance.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on the mode getCurrentShuffleMode
            // returns.
            Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                String toastText = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastText);
            }
            else {
                String toastText = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastText);
            }
        }
        else if (id == R.id.indicator_repeat) {
            String toastText;
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
            // mode.
            Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
            switch (repeatMode) {
                case OFF:
                    toastText = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastText);
                    break;
                case ONE_TRACK:
                    toastText = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastText);
                    break;
                case ALL_TRACKS:
                    toastText = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, toastText);
                    break;
            }
        }
    }

    /**
     * The item id is the track index and the group id the action, as populateContextMenu sets
     * them. An id of -1 and unknown groups go to the base class; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        boolean progressReset = false;

        Intent intent;
        switch (item.getGroupId()) {
            // Track info: stores the item and shows progress dialog 3, whose onPrepareDialog
            // starts the lookup.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        pendingInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // The three sound groups share one path: write-settings access first when it is
            // missing, then the storage permission, then setTrackAsSound.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSystemSettings())
                        requestRingtonePermission(1, trackIndex);
                    else
                        requestWriteSettingsPermission(1, trackIndex);
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSystemSettings())
                        requestRingtonePermission(2, trackIndex);
                    else
                        requestWriteSettingsPermission(2, trackIndex);
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSystemSettings())
                        requestRingtonePermission(3, trackIndex);
                    else
                        requestWriteSettingsPermission(3, trackIndex);
                }
                break;
            }
            // Share: builds text with describeNowPlaying, with a default listening text if that
            // came back empty, and sends it as plain text; without a playlist or an item a toast
            // tells which was missing.
            case 4: {
                if (shareItemEnabled) {
                    Intent shareIntent = null;
                    int errorResId = 0;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String playingText =
                                    describeNowPlaying(audioItem);
                            if (playingText.length() == 0) {
                                playingText = getString(R.string.listening_to,
                                        ListeningText.getDefaultText(this, currentIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, playingText);
                        }
                        else {
                            errorResId = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else {
                        errorResId = R.string.error_no_playlist;
                    }
                    if (shareIntent != null)
                        startActivity(shareIntent);
                    else
                        Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Download then play, only for remote tracks that are not live streams. A PLAY intent
            // for AudioService with the index, player type, playlist id, manager key prefix, title
            // and a pending load intent is wrapped in a PendingIntent and given to the download
            // request, to be used once the download is ready.
            case 11: {
                AudioItem audioItem =
                        (playlist != null) ? playlist.getItem(trackIndex) : null;
                if ((audioItem != null) && (audioItem.isRemote()) &&
                        (!audioItem.type.isLiveStream())) {
                    // Fresh request codes from IdGenerator keep each PendingIntent distinct, since
                    // PendingIntent returns an existing one when the request code and intent
                    // match.
                    int requestCode = IdGenerator.nextId();
                    String streamUri = audioItem.uri;
                    Playlist workingPlaylist = playlist;
                    String playTitle = audioItem.title;
                    intent = new Intent("com.fenlatix.btslyricswallpaper.audio.action.PLAY", null, this,
                            AudioService.class);
                    intent.putExtra("com.fenlatix.btslyricswallpaper.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.fenlatix.btslyricswallpaper.extra.PLAYER_TYPE", 0);
                    if (workingPlaylist != null)
                        intent.putExtra("com.fenlatix.btslyricswallpaper.extra.PLAYLIST_ID", workingPlaylist.id);
                    intent.putExtra("com.fenlatix.btslyricswallpaper.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio425169_PlaylistManager.getKeyPrefix());
                    if ((playTitle != null) && (!playTitle.isEmpty()))
                        intent.putExtra("com.fenlatix.btslyricswallpaper.extra.TITLE", playTitle);
                    // The manager's load intent for the same JSON file travels inside the play
                    // intent as its own PendingIntent.
                    Intent loadIntent = Audio425169_PlaylistManager.createLoadIntent(this,
                            "Audio425169_playlist.json");
                    intent.putExtra("com.fenlatix.btslyricswallpaper.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.nextId(),
                                    loadIntent, 0));
                    PendingIntent pIntent = PendingIntent.getService(this, requestCode,
                            intent, 0);
                    if (pIntent != null) {
                        // With the cache service bound it is called directly; otherwise the same
                        // request goes through a DOWNLOAD intent with AUTOPLAY set to true.
                        if (cacheService != null) {
                            cacheService.startDownload(streamUri, false, true, pIntent);
                        }
                        else {
                            intent = new Intent("com.fenlatix.btslyricswallpaper.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.fenlatix.btslyricswallpaper.extra.FROM_URI", streamUri);
                            intent.putExtra("com.fenlatix.btslyricswallpaper.extra.AUTOPLAY", true);
                            intent.putExtra("com.fenlatix.btslyricswallpaper.extra.AUTOPLAY_INTENT", pIntent);
                            startService(intent);
                        }
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            // Download only: the same track filter, with AUTOPLAY false and no play intent.
            case 12: {
                AudioItem audioItem =
                        (playlist != null) ? playlist.getItem(trackIndex) : null;
                if ((audioItem != null) && (audioItem.isRemote()) &&
                        (!audioItem.type.isLiveStream())) {
                    if (cacheService == null) {
                        intent = new Intent("com.fenlatix.btslyricswallpaper.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.fenlatix.btslyricswallpaper.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.fenlatix.btslyricswallpaper.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                    else
                        cacheService.downloadFile(audioItem.uri);
                }
                break;
            }
            // Cancelling a download needs a bound cache service; without one nothing happens.
            case 13: {
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                            cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15: {
                playTrackAt(trackIndex);
                break;
            }
            // Pause only when the service plays this playlist and the chosen row is its current
            // track; stop below uses the same test.
            case 16: {
                boolean validTrack;
                if ((audioService != null) &&
                        (playlist != null)) {
                    validTrack = playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                }
                else {
                    validTrack = false;
                }
                if (validTrack) {
                    audioService.startOffset = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {
                boolean validTrack;
                if ((audioService != null) &&
                        (playlist != null)) {
                    validTrack = playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                }
                else {
                    validTrack = false;
                }
                if (validTrack) {
                    audioService.startOffset = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Restart from the beginning: for the current track of this playlist it seeks to 0 and
            // resets the cached progress; for any other track only the cached progress is reset,
            // which needs a bound cache service. Rows are redrawn when something was reset.
            case 18: {
                if ((audioService != null) &&
                        (playlist != null)) {
                    boolean validTrack = playlist.hasSameId(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex);
                    if (validTrack) {
                        audioService.startOffset = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        progressReset = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        progressReset = true;
                    }
                    if (progressReset) {
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Deletes the cached copy, directly or through a DELETE intent when the cache service
            // is not bound.
            case 19: {
                AudioItem audioItem =
                        (playlist != null) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (cacheService == null) {
                        Intent deleteIntent =
                                new Intent("com.fenlatix.btslyricswallpaper.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                        deleteIntent.putExtra("com.fenlatix.btslyricswallpaper.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    }
                    else
                        cacheService.deleteCached(audioItem.uri);
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up views and restores saved state, then gets a playlist in one of three ways: a load
     * request through the manager for expandable playlists, a direct build from resource arrays
     * otherwise, or nothing when the manager is already busy, in which case its broadcast delivers
     * one later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio425169_activity_title);

        // The controls live in a ViewStub that must be inflated before the buttons below can be
        // found; NO_ID keeps the inflated layout's own id.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflatedView = musicControls.inflate();
            // An inflate that yields no view hides the stub.
            if (inflatedView == null)
                musicControls.setVisibility(View.GONE);
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // layoutManager is kept in a field because saveListState and restoreListPosition use it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo = false;
        // Restores the dialog, lookup and menu state saved by onSaveInstanceState under the same
        // keys. A pending info item also counts as restoring track info.
        if (savedInstanceState != null) {
            restoringTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before any service data arrives.
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent extraIntent = getIntent();
        // A recreated screen (after a rotation) has its saved state and does not autoplay again.
        if ((extraIntent != null) && (savedInstanceState == null)) {
            autoPlayTrack = extraIntent.getIntExtra("AutoPlayTrack", -1);
        }

        pendingPlaylistRefresh = false;
        // Only when the manager is neither loading nor expanding does this screen start playlist
        // work of its own.
        if (!Audio425169_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio425169_track_types,
                            R.array.Audio425169_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is one day, or 0 when a track-info dialog or a pending info
                // request is being restored.
                requestPlaylistLoad((!showingTrackInfo && (!restoringTrackInfo)) ?
                        AlarmManager.INTERVAL_DAY : 0L);
            }
            else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // with the stored modes, then shown right away.
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                builder.name = "Audio425169/playlist_82";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio425169_track_files,
                        R.array.Audio425169_track_titles, R.array.Audio425169_track_descriptions,
                        R.array.Audio425169_track_types);
                trackBuilder.buildMode = Playlist.BuildMode.AUTOMATIC;
                trackBuilder.shuffleMode = getCurrentShuffleMode();
                trackBuilder.repeatMode = getCurrentRepeatMode();
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            // While the manager is busy, a fresh start still works out whether the refresh action
            // is needed; a recreated screen has already restored that flag.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio425169_track_types,
                                R.array.Audio425169_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio425169_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        WindowManager windowManager =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // -1 makes applyThemeColors derive its colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 a spinner while it is fetched. The info view is kept
     * in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can read its scroll
     * position.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: {
                LayoutInflater dialogInflater =
                        LayoutInflater.from(this);
                trackInfoView =
                        dialogInflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dialogBuilder =
                        new AlertDialog.Builder(this);
                dialog = dialogBuilder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // OK and cancel both clear showingTrackInfo, so a recreated screen
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog =
                        new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                // Cancelling the spinner cancels the running lookup, drops the
                                // pending item and removes the dialog; with no task running only
                                // the dialog's own cancel applies.
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                return dialog;
            }
        }

        return dialog;
    }

    /**
     * With sharing enabled, the share item is always shown as an action with its icon. The refresh
     * item stays only when needRefreshAction is set, and a progress request made before the menu
     * existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels a running lookup and drops the references to the pending item and the service before
     * the base class finishes.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * handled starts true; items that set it false, and unknown ids, also go to the base class.
     * The shuffle items always do so after changing the mode here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            // The repeat items need a playlist; without one the base class gets them instead.
            case R.id.repeat_mode_off: {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // Share text comes from the service when it is prepared: its now-playing text unless
            // that is the no-track text, then a web URI of its current item. Otherwise it comes
            // from the local playlist's current item, and a default listening text fills in when
            // nothing was found.
            case R.id.share: {
                Intent intent;

                StringBuilder sb = new StringBuilder();
                if ((audioService != null) && (audioService.isPrepared())) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0) &&
                            (!nowPlayingText.equals(getString(R.string.no_track)))) {
                        sb.append(getString(R.string.listening_to,
                                nowPlayingText));
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();
                    if ((currentTrack != null) && (currentTrack.hasWebUri())) {
                        if (sb.length() > 0)
                            sb.append(" ");
                        sb.append(currentTrack.uri);
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    sb.append(describeNowPlaying(playlist.getCurrentItem()));
                }
                String playingText = sb.toString();
                if (playingText.length() == 0) {
                    playingText = getString(R.string.listening_to,
                            ListeningText.getDefaultText(this, currentIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, playingText);
                startActivity(intent);

                break;
            }

            // The scroll position is saved before expanding so it can be restored when the new
            // playlist is shown.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            }

            default: {
                handled = false;
                break;
            }
        }

        if (!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    /**
     * Saves the list position and current track each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * For dialog 2 it fills each section from the trackInfo fields; for dialog 3 it starts the
     * lookup for pendingInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title text instead.
                    titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section, artist here and then album, year, stream details and
                // description, is a heading, a divider line and a text, shown together when its
                // text is non-empty and all gone otherwise.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Scrolling is posted so it runs after the dialog is laid out, restoring
                        // the offset saved in onSaveInstanceState.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem trackItem = pendingInfoItem;
            if (trackItem != null) {
                // Live streams use PreviewTask for stream metadata unless their URI is the last
                // one that gave nothing, in which case the dialog opens straight away with empty
                // metadata.
                if (trackItem.type.isLiveStream()) {
                    if (isDifferentFromLastBad(trackItem.uri)) {
                        PreviewTask previewTask =
                                new PreviewTask(new PreviewTask.Listener() {
                                    @Override
                                    public void onMetadataLoaded(TrackMetadata metadata) {
                                        showTrackInfoDialog(trackItem, metadata);
                                    }
                                });
                        infoTask = previewTask;
                        previewTask.execute(trackItem.uri);
                    }
                    else {
                        showTrackInfoDialog(trackItem, TrackMetadata.empty());
                    }
                }
                else {
                    // Results for files and assets come back through this callback and are posted
                    // to mainHandler; an empty title falls back to the item's title and the stream
                    // section is cleared.
                    MetadataTask.Listener callback =
                            new MetadataTask.Listener() {
                                @Override
                                public void onMetadataLoaded(final String title, final String album,
                                                             final String artist, final String year) {
                                    mainHandler.post(
                                            new Runnable() {
                                                @Override
                                                public final void run() {
                                                    infoTask = null;
                                                    pendingInfoItem = null;
                                                    removeDialog(3);
                                                    trackInfoTitle = ((title != null) && (title.length() > 0))
                                                            ? title : trackItem.title;
                                                    trackInfoAlbum = album;
                                                    trackInfoArtist = artist;
                                                    trackInfoYear = year;
                                                    trackInfoShoutcast = "";
                                                    trackInfoDescription = trackItem.description;
                                                    trackInfoScrollY = 0;
                                                    showingTrackInfo = true;
                                                    showDialog(2);
                                                }
                                            });
                                }
                            };

                    String trackUri = trackItem.uri;

                    // Assets are opened as a file descriptor under the playlist folder when one is
                    // set; folder audio and uri a.mp3 give audio/a.mp3.
                    if (trackItem.isAsset()) {
                        ArtworkTask artworkTask = new ArtworkTask(callback);
                        infoTask = artworkTask;
                        try {
                            String assetPath = trackUri;
                            String assetsFolder = playlist.folder;
                            if ((assetsFolder != null) && ((assetsFolder.length() > 0))) {
                                assetPath = assetsFolder + "/" + assetPath;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(assetPath);
                            artworkTask.execute(fd);
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the dialog still appears, with empty
                            // metadata.
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(
                                        new Runnable() {
                                            @Override
                                            public final void run() {
                                                showTrackInfoDialog(trackItem, TrackMetadata.empty());
                                            }
                                        });
                            }
                        }
                    }
                    else {
                        // Other tracks are read by FileMetadataTask from their URI.
                        FileMetadataTask fileTask = new FileMetadataTask(callback);
                        infoTask = fileTask;
                        fileTask.execute(trackUri);
                    }
                }
            }
            else {
                // No pending item, so there is nothing to fetch and the spinner is removed.
                if (mainHandler != null) {
                    mainHandler.post(
                            new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                }
                            });
                }
            }
        }
    }

    /**
     * Checks the submenu entry that matches the current shuffle and repeat modes each time the
     * menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
            if (shuffleMenu != null) {
                int selectedItem;
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                selectedItem = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = shuffleMenu.findItem(selectedItem);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatMenu = repeatModeItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode;
                int selectedItem = R.id.repeat_mode_off;
                repeatMode = getCurrentRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        selectedItem = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedItem = R.id.repeat_mode_all;
                        break;
                }
                MenuItem modeItem = repeatMenu.findItem(selectedItem);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the sound kinds passed by requestRingtonePermission; a granted
     * first result sets the pending track as that sound. The pending choice is cleared afterwards
     * whatever the answer.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // An EXPANDED status triggers a new expansion; SAVED reloads with a 24-hour max age.
        if (playlistExpandable) {
            AdHelper.refresh();
            // Any other status leaves the current playlist as it is.
            PlaylistStatus status =
                    Audio425169_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(AlarmManager.INTERVAL_DAY);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is kept across a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog, lookup and menu state under the keys onCreate reads. The info dialog's scroll
     * offset is read from the live view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service once, registers the three local broadcast receivers, then refreshes
     * the controls with whatever state is already known.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested blocks a second bind while the first one is still connecting.
        if ((!serviceBound) && (!bindRequested)) {
            bindRequested = true;
            Intent intent = new Intent("com.fenlatix.btslyricswallpaper.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.fenlatix.btslyricswallpaper.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created and registered only after onStop has cleared them, so each one is
        // registered at most once at a time.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenlatix.btslyricswallpaper.broadcast.STATE_CHANGED");
            filter.addAction("com.fenlatix.btslyricswallpaper.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenlatix.btslyricswallpaper.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenlatix.btslyricswallpaper.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenlatix.btslyricswallpaper.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenlatix.btslyricswallpaper.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenlatix.btslyricswallpaper.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.fenlatix.btslyricswallpaper.Audio425169.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenlatix.btslyricswallpaper.Audio425169.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenlatix.btslyricswallpaper.Audio425169.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenlatix.btslyricswallpaper.Audio425169.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenlatix.btslyricswallpaper.Audio425169.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        refreshPlayerUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is busy with it, cancels the
     * cache sync, unbinds and unregisters, and forgets cached views so they are looked up again
     * next time.
     */
    @Override
    public void onStop() {
        super.onStop();
        if ((playlistExpandable) &&
                (!Audio425169_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylistState();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The refresh indicator is hidden because its broadcasts can no longer arrive once the
        // receivers are gone.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenlatix.btslyricswallpaper.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.fenlatix.btslyricswallpaper.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's broadcasts: a loaded or expanded playlist replaces the local one, a
     * missing one starts an expansion, and an expansion error stops the progress indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenlatix.btslyricswallpaper.Audio425169.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist before it is replaced: the service gets the new
                // playlist afterwards only if it had none or held this screen's playlist.
                boolean playerPlaylistRematched = false;
                // Modes are read before the replacement and written into the new playlist, so the
                // stored preferences override whatever the file held.
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                if ((audioService != null) && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().hasSameId(playlist)))) {
                    playerPlaylistRematched = true;
                }
                Playlist newPlaylist = Audio425169_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getCurrentShuffleMode());
                    updateRepeatIcon(getCurrentRepeatMode());

                    // The loaded playlist is saved back right away under the same file name.
                    savePlaylistState();
                    if (playerPlaylistRematched) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                    refreshPlayerUi();
                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null)
                                blinkHelper.start();
                        }
                    }
                }
            } else if ("com.fenlatix.btslyricswallpaper.Audio425169.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing was stored to load, so the playlist is built from resources through an
                // expansion.
                expandPlaylist();
            } else if ("com.fenlatix.btslyricswallpaper.Audio425169.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playerPlaylistRematched = false;
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                if ((audioService != null) && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().hasSameId(playlist)))) {
                    playerPlaylistRematched = true;
                }
                Playlist newPlaylist = Audio425169_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getCurrentShuffleMode());
                    updateRepeatIcon(getCurrentRepeatMode());

                    if (playerPlaylistRematched) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                }
                // The indicator stops even when no playlist arrived.
                hideRefreshProgress();
            } else if ("com.fenlatix.btslyricswallpaper.Audio425169.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fenlatix.btslyricswallpaper.Audio425169.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant; only ERROR_EXPANDING is acted
                // on.
                String statusValue = intent.getStringExtra("com.fenlatix.btslyricswallpaper.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts into the controls, ignoring all of them while the service plays a
     * different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            if ("com.fenlatix.btslyricswallpaper.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.fenlatix.btslyricswallpaper.extra.STATE");

                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateValue);
                switch (state) {
                    // Stopped resets the bar and time, shows play, stops the blink and blanks the
                    // title unless it shows the no-track text.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlinkingTime();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                            setTrackTitle("");
                        break;
                    }
                    // Preparing shows the new track's text and the pause button before playback
                    // begins.
                    case Preparing: {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        resetBlinkingTime();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Playing rebuilds the controls, which also restarts the once-a-second
                    // progress loop.
                    case Playing: {
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        resetBlinkingTime();
                        break;
                    }
                    // Paused shows play and starts the blinking elapsed label.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null)
                            blinkHelper.start();
                        break;
                    }
                }

                // Rows are redrawn after any state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.fenlatix.btslyricswallpaper.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.fenlatix.btslyricswallpaper.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.fenlatix.btslyricswallpaper.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.fenlatix.btslyricswallpaper.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track text. A real text arriving while the service
                // is stopped becomes empty when a title other than no-track is shown, so after a
                // stop the title stays blank instead of repeating the old track.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                    nowPlayingText = getString(R.string.no_track);
                else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                    nowPlayingText = "";
                setTrackTitle(nowPlayingText);
            } else if ("com.fenlatix.btslyricswallpaper.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fenlatix.btslyricswallpaper.broadcast.ERROR".equals(action)) {
                // An error message replaces the title line.
                String errorMessage = intent.getStringExtra("com.fenlatix.btslyricswallpaper.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and with what the player
     * is doing, then redraws the list if any record changed. It reads the playlist and both
     * services through its activity field.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio425169 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if ((activity.playlist == null) || (activity.cacheService == null)) {
                if (activity.playlist != null) {
                    AudioCacheService service =
                            activity.cacheService;
                }
            }
            else {
                // Storage and connectivity are read once for the whole pass.
                boolean storageReady = ConnectivityChecker.isStorageReady();
                boolean connected = ConnectivityChecker.isConnected();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.hasSameId(activity.audioService.getPlaylist());

                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current item, so no row counts as current.
                    AudioItem currentItem = (playingThisPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    boolean updated = false;
                    int count = activity.playlist.size();
                    int index = 0;
                    String uri;
                    while (index < count) {
                        // Checked for each item, so a cancel ends the pass early.
                        if (isCancelled())
                            break;
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (null != audioItem) {
                            uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A record marked saved whose storage is not ready or whose file
                                // is gone loses the saved flag.
                                if (cacheItem.saved) {
                                    if ((!storageReady) || (null == activity.cacheService) || (cacheItem.fileName == null)
                                            || (cacheItem.fileName.length() == 0)
                                            || (!new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists())) {
                                        activity.cacheService.setSaved(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded record is marked saved when its file exists,
                                    // and reset to NONE otherwise.
                                    if ((storageReady) && (null != activity.cacheService) && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() != 0)
                                            && (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()))
                                        activity.cacheService.setSaved(uri, true);
                                    else
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    updated = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Connected with a QUEUED record: remote items that are not live
                                // streams are downloaded. Otherwise a PLAYING or STREAMING record
                                // that is not the current item of this playlist is set to STOPPED.
                                if ((!connected) || (cacheState != CacheItem.CacheState.QUEUED)) {
                                    if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                        if ((!playingThisPlaylist) || (!isCurrent)) {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            updated = true;
                                        }
                                    }
                                }
                                else if (audioItem.isRemote()) {
                                    if (!audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                }
                            }
                            // The current item's record then follows the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if ((playingThisPlaylist) && (isCurrent)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    updated = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                        ++index;
                    }
                    changed = updated;
                }
                else {
                    // Without a player only the saved and downloaded checks run; continue skips
                    // the update flag for records that need no change.
                    boolean updated = false;
                    int count = activity.playlist.size();
                    for (int index = 0; index < count; ++index) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(index);
                        if (null != item) {
                            String fromUri = item.uri;
                            if (activity.cacheService.hasItem(fromUri)) {
                                CacheItem itemState =
                                        activity.cacheService.getItem(fromUri);
                                if (itemState.saved) {
                                    if ((storageReady) && (null != activity.cacheService) && (itemState.fileName != null)
                                            && (itemState.fileName.length() != 0)
                                            && (new File(activity.cacheService.getFilePath(itemState.fileName)).exists())) {
                                        continue;
                                    }
                                    activity.cacheService.setSaved(fromUri, false);
                                }
                                else if (itemState.state == CacheItem.CacheState.DOWNLOADED) {
                                    if ((storageReady) && (null != activity.cacheService) && (itemState.fileName != null)
                                            && (itemState.fileName.length() != 0)
                                            && (new File(activity.cacheService.getFilePath(itemState.fileName)).exists()))
                                        activity.cacheService.setSaved(fromUri, true);
                                    else
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                else
                                    continue;
                                updated = true;
                            }
                        }
                    }
                    changed = updated;
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if ((changed.booleanValue()) &&
                        (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
