/*
 * Shows one playlist of audio tracks with playback controls and keeps them in step with a bound
 * AudioService. The playlist is either built directly from resource arrays or, when expandable,
 * loaded, expanded and saved by a playlist manager service that hands the playlist over through
 * static setters and getters and reports back through local broadcasts. onStart binds the service
 * and registers receivers, and onStop undoes both. Service state reaches the seek bar, title and
 * play/pause buttons through broadcasts and a one-second polling runnable. Row context menus set
 * ringtones after permission prompts, share tracks, show a track-info dialog fed by background
 * metadata tasks, and drive AudioCacheService for offline copies.
 */
package com.fenlatix.btslyricswallpaper;

import android.Manifest;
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
 * PlaylistAdapter calls back into the activity through the two adapter interfaces: onTrackSelected
 * when a row is tapped, and populateContextMenu when a row is long-pressed. The
 * View.OnClickListener handles the control-bar buttons wired up in onCreate.
 */
public class Audio425223 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.OnTrackSelectedListener,
        PlaylistAdapter.ContextMenuPopulator
{
    ////////////////
    // Data Members
    ////////////////

    static final int DLG_TRACK_INFO = 2;
    /**
     * These ids drive the legacy showDialog, onCreateDialog and onPrepareDialog cycle. Id 2 is the
     * track-info dialog, and id 3 is the progress dialog that is shown while metadata is fetched.
     * onPrepareDialog for id 3 is what actually starts the fetch.
     */
    static final int DLG_GETTING_TRACK_INFO = 3;
    /**
     * Every load, save and expand request to the playlist manager carries this name, and so does
     * createLoadIntent. All of them therefore read and write the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio425223_playlist.json";

    private LocalBroadcastManager broadcastManager;
    private int barColor;
    /**
     * Placeholder tint used until applyThemeColors runs at the end of onCreate. That call replaces
     * it with the header or toolbar-theme color, which play, pause, skip, title and time views are
     * tinted with.
     */
    private int accentColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators. applyThemeColors sets it to the toolbar theme's
     * secondary color, or to accentColor when the theme attribute is missing.
     */
    private int iconColor = -536870913;
    /**
     * Track to start automatically, read from the launching intent's "AutoPlayTrack" extra, and
     * only on a fresh creation. It is -1 when there is none. It is consumed by whichever of
     * refreshList or onServiceConnected first has both a playlist and a service, and it is reset
     * to -1 afterwards.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * When true and no explicit index is pending, track 0 is played once both the playlist and the
     * service are available. refreshList and onServiceConnected clear it after acting on it.
     */
    private boolean autoPlayPending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's playlist. onServiceConnected can replace it with the service's own instance
     * when their ids match, after which both sides share one object. PlaylistManagerReceiver
     * replaces it whenever a load or expand completes.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    /**
     * Becomes true only in onServiceConnected and false in onServiceDisconnected or onStop. A bind
     * that is still waiting for its connection is tracked by serviceStarted instead.
     */
    private boolean serviceBound = false;
    /**
     * Marks that bindService was called, so onStart does not bind a second time while the
     * connection is pending. onStop unbinds whenever this or serviceBound is set, then clears
     * both.
     */
    private boolean serviceStarted = false;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean showRingtoneOption = false;
    private boolean showNotificationOption = false;
    private boolean showAlarmOption = false;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    /**
     * True while the track-info dialog should be on screen. It is saved and restored across
     * recreation, and cleared by the dialog's OK button or by cancelling it. When it was true at
     * save time, onCreate loads the playlist with a zero age limit.
     */
    boolean showingTrackInfo;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog's scroll view. onSaveInstanceState captures it, and
     * onPrepareDialog reapplies it after layout.
     */
    int trackInfoScrollY;
    /**
     * The track-info strings feed the dialog's sections. onPrepareDialog hides a section whose
     * string is null or empty. showTrackInfo blanks artist, album and year, so those sections only
     * appear if non-empty values were restored from saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched, set from context-menu group 6. It is saved as a
     * Parcelable, so a recreated activity that re-shows the progress dialog starts the fetch again
     * in onPrepareDialog. showTrackInfo clears it, and so does a failed asset open.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo when a result arrives.
     */
    MetadataTask infoTask;
    /**
     * Live-stream URI compared in isDifferentFromLastBad. When an item's URI equals it, no fetch
     * is made and empty metadata is shown at once. It is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Found in onCreateOptionsMenu only when needRefresh is set, and null otherwise. Until the
     * menu has been built it stays null, which is why startRefreshAnimation has to defer.
     */
    private MenuItem refreshMenuItem;
    /**
     * Keeps the refresh action in the options menu. It is set when the playlist is expandable, and
     * saved across recreation.
     */
    private boolean needRefresh;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays. It decides whether the
     * playlist goes through the manager service (load, expand, save, and reload on restart) or is
     * built directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * Last text passed to setTrackTitle. Several places compare it with the no_track placeholder
     * to tell whether a real title is showing. It is saved across recreation and reapplied in
     * onCreate.
     */
    private String statusText;
    /**
     * Taken from the binder's serviceRef on connect and nulled in onDestroy. It arrives
     * asynchronously after onStart, so nearly every use is guarded by a null check.
     */
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * Set by cacheConnection. Where it is null, the cache actions in onContextItemSelected fall
     * back to starting AudioCacheService with an intent, and CacheSyncTask does nothing.
     */
    private AudioCacheService audioCacheService;

    /**
     * Context-menu group (1 ringtone, 2 notification, 3 alarm) and row position, held while
     * permission dialogs or the system settings screen are open. A value of -1 means nothing is
     * pending. Every exit path of the permission flow resets both fields.
     */
    private int pendingGroup = -1;
    private int pendingPosition = -1;

    /**
     * Starts as STREAM and is overwritten from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused by showToast. Each message resets its text and shows
     * it again through the same object.
     */
    private Toast toast = null;

    private AudioCache audioCache;

    private CacheSyncTask cacheSyncTask;

    private static AndromoActivity.AccessChecker accessChecker = new AndromoActivity.AccessChecker();

    /**
     * Created while the activity is being constructed, so it posts to the main looper. Metadata
     * callbacks use it to touch dialogs and toasts from the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, recorded once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * From API 23 (M) the ability to write system settings must be checked at runtime with
     * Settings.System.canWrite. Earlier versions have no such check, so this returns true. Setting
     * a sound goes through the write-settings screen first when this returns false.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Only a device whose TelephonyManager reports PHONE_TYPE_NONE counts as having no phone. A
     * missing TelephonyManager is treated as supported. The result hides the ringtone menu entry
     * and rejects ringtone requests on devices without a phone.
     */
    private boolean isPhoneSupported() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        //noinspection RedundantIfStatement
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }

        return false;
    }

    /**
     * Only the exact MEDIA_MOUNTED state passes. A read-only mount reports MEDIA_MOUNTED_READ_ONLY
     * and returns false, so setAsSound refuses with the no-storage message.
     */
    private static boolean isExternalStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * True when a refresh animation was requested before refreshMenuItem existed.
     * onCreateOptionsMenu replays it once the item exists, and it is saved as
     * "StartProgressWhenActionReady".
     */
    private boolean refreshAnimating;

    /**
     * Expanding the refresh item's action view serves as the progress indicator. When the menu is
     * not built yet, the request is remembered in refreshAnimating. When it is expanded at once
     * the flag is cleared, so a later onCreateOptionsMenu does not start it again.
     */
    private void startRefreshAnimation() {
        boolean wait = false;

        // Get our refresh menuitem
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        else {
            // Action not available; wait until it is
            wait = true;
        }
        refreshAnimating = wait;
    }

    /**
     * Collapses the action view when it exists and always clears refreshAnimating, so any deferred
     * start is dropped as well.
     */
    private void stopRefreshAnimation() {
        // Get our refresh menuitem
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Rebuilds every playback control from the service. The seek bar is looked up again each time
     * because onStop nulls it. When the service is playing this playlist and is prepared, the max
     * becomes the duration and the progress the position. For example, a duration of 200000 ms and
     * a position of 65000 ms give max 200000 and progress 65000, with both texts formatted by
     * TimeFormatter. Otherwise the controls return to an idle state.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is only overwritten when no title view has been cached yet, when
                    // no status exists, or when the placeholder is showing. An error message set
                    // earlier by a broadcast therefore survives a UI refresh.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String desc;
                    int msec = audioService.getCurrentPosition();
                    // The service reports -1 when the position is unknown. The bar then shows 0
                    // and the text "0:00".
                    if (msec != -1) {
                        seekBar.setProgress(msec);
                        desc = TimeFormatter.format(msec);
                    } else {
                        seekBar.setProgress(0);
                        desc = "0:00";
                    }

                    setCurrentTimeText(desc);

                    msec = audioService.getDuration();
                    if(msec != -1) {
                        desc = TimeFormatter.format(msec);
                    }
                    else {
                        desc = "0:00";
                    }
                    setTotalTimeText(desc);

                    boolean playing = audioService.isPlaying();

                    // Starts the one-second update loop: progressRunnable posts itself again for
                    // as long as the service keeps playing.
                    if (playing) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on every call. Only user drags seek,
                // and only when the service plays this playlist. The time text follows the drag
                // whenever a service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {

                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            }
            else {
                // The idle branch covers a missing service or a service playing another playlist.
                // It resets the time and title, shows the play button, stops the pause blink, and
                // refreshes the rows so none shows as playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                String desc = "0:00";
                setCurrentTimeText(desc);
                setTotalTimeText(desc);
                setTrackTitle(getString(R.string.no_track));
                showProgressIndicator();

                // Refresh the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist object travels to the manager through the static setPlaylist, while the intent
     * only names the file. setPlaylist therefore has to run before startService, or the manager
     * would save whatever playlist it held before.
     */
    private void savePlaylist() {
        // Save current playlist to storage
        final Intent saveIntent = new Intent("com.fenlatix.btslyricswallpaper.Audio425223.PlaylistManager.action.SAVE", null, this,
                Audio425223_PlaylistManager.class);
        saveIntent.putExtra("com.fenlatix.btslyricswallpaper.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio425223_PlaylistManager.setPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Stops the pause blink and forces the current-time text visible, because the blink may have
     * left it hidden.
     */
    private void showProgressIndicator() {
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the share text for one item. With title "Song", album "A", no year and genre "Pop",
     * the text is "Song (A, Pop)", and a web URI is appended after a space. Without a title the
     * URI alone is used. A null item gives an empty description. The description is always wrapped
     * in the listening_to string, even when it is empty.
     */
    private String describeTrack(AudioItem item) {
        String desc = "";

        if (item != null) {
            String text = item.title;
            if (text != null && text.length() > 0) {
                String extra = "";
                String album = item.album;
                String year = item.year;
                String genre = item.genre;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;
                boolean hasExtra = hasAlbum || hasYear || hasGenre;
                // Inside the parentheses the album leads. Without an album the year leads. When
                // only the genre exists it stands alone, so no leading comma is ever produced.
                if (hasExtra) {
                    extra = text + " (";
                    if (hasAlbum) {
                        extra += album;
                        if (hasYear) {
                            extra += ", " + year;
                        }
                        if (hasGenre) {
                            extra += ", " + genre;
                        }
                    } else {
                        if (hasYear) {
                            extra += year;
                            if (hasGenre) {
                                extra += ", " + genre;
                            }
                        } else if (hasGenre) {
                            extra += genre;
                        }
                    }
                    extra += ")";
                    text = extra;
                }

                // Only items with a web URI get their URI appended, so local or asset paths are
                // not shared.
                if (item.hasWebUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
                desc = text;
            } else {
                text = item.uri;
                if (text != null && text.length() > 0) {
                    desc = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, desc);
    }

    /**
     * Asks the manager to load the saved playlist, passing maxAgeMillis as its age limit. onCreate
     * passes 0 when track info was showing or pending, and one day otherwise. onRestart passes one
     * day. The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Load the saved playlist
        final Intent loadIntent = new Intent("com.fenlatix.btslyricswallpaper.Audio425223.PlaylistManager.action.LOAD", null, this,
                Audio425223_PlaylistManager.class);
        loadIntent.putExtra("com.fenlatix.btslyricswallpaper.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.fenlatix.btslyricswallpaper.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Completion path of every metadata fetch. The task and pending item are cleared first, so a
     * recreation after this point does not restart the fetch. The dialog work is then posted
     * through handler so it runs on the main looper, whatever thread the callback came from.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DLG_GETTING_TRACK_INFO);

                    String extra = null;
                    // TrackMetadata.empty() is compared by reference. The shared empty instance,
                    // like null, takes the title-only branch. When a song title exists it goes
                    // under the item title after a blank line, as in "Radio X", a blank line, then
                    // "Song".
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String newline = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Any nonzero status is reported as online.
                        String status = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        // The status and the listener, peak, maximum and bitrate figures are
                        // joined with the platform line separator into one block, which becomes
                        // the shoutcast section of the dialog.
                        extra = status  + newline
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    if (extra == null) {
                        extra = "";
                    }

                    trackInfoShoutcast = extra;

                    // Artist, album and year are blanked so that onPrepareDialog hides those
                    // sections. The scroll position is reset to the top for the new content.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog triggers onPrepareDialog for DLG_TRACK_INFO, which copies these
                    // fields into the dialog's views.
                    showDialog(DLG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * SEQUENTIAL, and any unlisted mode, sets the shuffle drawable tinted with iconColor. SHUFFLE
     * only changes the tint to accentColor and keeps the drawable already set.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode playlistMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch(playlistMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode is applied to the local playlist, the service's playlist, the icon and the stored
     * preference. The local list is shuffled first so the service check can compare against the
     * new order. The service list is then reshuffled only when hasSameOrder says it does not
     * already match, which avoids shuffling one shared object twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            // When setting shuffle mode to SHUFFLE, immediately generate the playlist
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = mode;

                // When setting shuffle mode to SHUFFLE, immediately generate the playlist
                if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    boolean same = playlist != null ? servicePlaylist.hasSameOrder(playlist) : false;
                    if (!same) {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }

        updateShuffleIcon(mode);

        // commit writes synchronously. The PLAYLIST_MODE key read by getSavedShuffleMode takes
        // precedence over any playlist's own mode, so this value is what later screens and reloads
        // start from.
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        // The menu paths pass null, so only the indicator button shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat drawable tinted with iconColor. ONE_TRACK shows the repeat-one drawable
     * and ALL_TRACKS the repeat drawable, both tinted with accentColor. The accent tint marks the
     * active states.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch(repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatIcon.setColorFilter(color);
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is updated first so that it follows the new mode at once. Then the local
     * playlist, the icon and the REPEAT_MODE preference are updated, and that preference is what
     * getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share okHandler, which tells them apart through its which argument.
     * cancelHandler covers the back key and taps outside the dialog, which do not reach the button
     * listener.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener okHandler, DialogInterface.OnCancelListener cancelHandler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        AlertDialog dialog = builder.setMessage(msg)
                .setPositiveButton(android.R.string.ok, okHandler)
                .setNegativeButton(android.R.string.cancel, okHandler)
                .setOnCancelListener(cancelHandler)
                .create();
        dialog.show();
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when playing is true and the
     * service is playing this playlist; otherwise play shows. The buttons are looked up lazily in
     * case onCreate could not find them.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = true;
        if (playing && isPlayingThisPlaylist()) {
            show = false;
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (!show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null URI returns false, so a live stream without a URI skips the network fetch and gets
     * empty metadata.
     */
    private boolean isDifferentFromLastBad(String uri) {
        if (uri != null && !uri.equals(lastBadHtml)) {
            return true;
        }

        return false;
    }

    /**
     * Null or empty messages are ignored. Others reuse the single Toast, so a new message replaces
     * the text of one still on screen.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Receives the service's state, position, text, track and error broadcasts through
     * LocalBroadcastManager. All of them are dropped unless the service is playing this playlist,
     * so playback started from another screen leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.fenlatix.btslyricswallpaper.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("com.fenlatix.btslyricswallpaper.extra.STATE");
                // The extra must name a PlaybackState constant. Enum.valueOf throws on null or on
                // an unknown name.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
                switch(playerState) {
                    // While preparing, the pause button already shows and the bar and time reset
                    // to zero, so a new track never shows the previous track's position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showProgressIndicator();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        showProgressIndicator();
                        break;
                    // Paused keeps the current position and starts blinking the current-time text.
                    // The next Preparing, Playing or Stopped state stops the blink through
                    // showProgressIndicator.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;
                    // Stopped resets the position and shows play. A real title is blanked, but the
                    // no_track placeholder is left as it is.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showProgressIndicator();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Update currently playing track icon
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenlatix.btslyricswallpaper.broadcast.POSITION_CHANGED".equals(action)) {

                // A missing position extra reads as 0.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.fenlatix.btslyricswallpaper.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(progress);

                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.fenlatix.btslyricswallpaper.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows the no_track placeholder. While the service is
                // stopped and a real title is still shown, the incoming text is replaced with an
                // empty title instead.
                String text = intent.getStringExtra("com.fenlatix.btslyricswallpaper.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService
                            .PlaybackState.Stopped) {
                        // When stopped, clear a title that is still shown
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.fenlatix.btslyricswallpaper.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.fenlatix.btslyricswallpaper.broadcast.ERROR".equals(action)) {

                // The error text takes the title's place. A null message leaves the title
                // unchanged.
                String error = intent.getStringExtra("com.fenlatix.btslyricswallpaper.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the manager's results. On load or expand the new playlist replaces the local one,
     * keeps the current shuffle and repeat modes, is reconciled with the service, and is redrawn.
     * NOT_LOADED falls back to expanding from resources, and an expand error stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean synch = false;
            // synch is worked out before playlist is replaced, because hasSameId must compare the
            // service's list against the old local one. It is true when the service has no
            // playlist or is already playing this screen's list, and false when there is no
            // service.
            if ("com.fenlatix.btslyricswallpaper.Audio425223.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                synch = audioService != null ? audioService.getPlaylist() == null ||
                        audioService.getPlaylist().hasSameId(playlist) : false;
                // The modes are read before the swap so the saved or current choices carry over
                // onto the new list, rather than whatever the loaded file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();

                // The manager hands the loaded playlist over through its static getter; the
                // broadcast itself carries no playlist. A null result leaves everything unchanged.
                Playlist newlist = Audio425223_PlaylistManager.getPlaylist();
                if (newlist != null) {

                    playlist = newlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the freshly loaded list straight back through the manager.
                    savePlaylist();

                    // When the service has no list or holds this screen's list, it is given the
                    // new object with a zero start offset, on top of what syncServicePlaylist
                    // already did.
                    if (synch) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                    updatePlaybackUi();

                    // A service that was paused on this playlist before the reload resumes the
                    // blink that the UI refresh may have stopped.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState playerState = audioService.getState();
                        if (playerState == AudioService.PlaybackState.Paused) {
                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }
                        }
                    }
                }
            }
            else if ("com.fenlatix.btslyricswallpaper.Audio425223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays
                // instead.
                expandPlaylist();
            }
            else if ("com.fenlatix.btslyricswallpaper.Audio425223.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as a completed load, but not saved here, because expandPlaylist
                // already asked the manager to save after expanding. The refresh animation stops
                // even when the manager returned no playlist.
                synch = audioService != null ? audioService.getPlaylist() == null ||
                        audioService.getPlaylist().hasSameId(playlist) : false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();

                Playlist newlist = Audio425223_PlaylistManager.getPlaylist();
                if (newlist != null) {

                    playlist = newlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (synch) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.fenlatix.btslyricswallpaper.Audio425223.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.fenlatix.btslyricswallpaper.Audio425223.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Only ERROR_EXPANDING acts, by stopping the animation that expandPlaylist
                // started. Other statuses are ignored. valueOf throws if the extra is not a
                // PlaylistStatus name.
                String statusAction = intent.getStringExtra("com.fenlatix.btslyricswallpaper.PlaylistManager.extra.STATUS");
                if (statusAction != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusAction);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs every second while the service plays and stops posting itself once playback stops. It
     * also stops when the service or seek bar is null, so onStop, which nulls seekBar, ends the
     * loop.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int newMsec = audioService.getCurrentPosition();
                if (newMsec != -1) {
                    seekBar.setProgress(newMsec);

                    setCurrentTimeText(TimeFormatter.format(newMsec));
                } else {
                    // An unknown position (-1) is passed to the bar as it is, and the text resets
                    // to "0:00".
                    seekBar.setProgress(newMsec);
                    setCurrentTimeText("0:00");
                }

                boolean playing = audioService.isPlaying();

                if (playing) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * The view is looked up lazily. A layout without the view makes the call a no-op.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * The checks run in order: storage mounted, playlist present, index valid, item not a live
     * stream, and for ringtones a device with a phone. Only then is SetRingtoneService started
     * with the item, the playlist folder and the RingtoneManager type. Each failure shows its own
     * long toast. getSoundTypeName throws for any type other than ringtone, notification or alarm,
     * and every caller here passes one of those three.
     */
    private void setAsSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {

                AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (selectedItem != null) {
                    boolean valid = true;
                    if (selectedItem.type.isLiveStream()) {
                        // Live streams can't be set as sounds
                        String name = getSoundTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, name),
                                Toast.LENGTH_LONG).show();
                        valid = false;
                    }
                    else if (!isPhoneSupported() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Ringtone is not supported on Wi-Fi only devices
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        valid = false;
                    }
                    if (valid) {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.fenlatix.btslyricswallpaper.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.fenlatix.btslyricswallpaper.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.fenlatix.btslyricswallpaper.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily, and a missing view is ignored, like the total-time text.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * headerColor -1 means the accent is taken from the toolbar theme's text color. If the theme
     * attribute is missing (resource id 0) the previous accent stays. Any other value becomes the
     * accent directly. The icon color is then the theme's secondary color derived from the accent.
     * Play, pause, skip, title and both times get the accent, while shuffle and repeat get the
     * icon color.
     */
    private void applyThemeColors(int headerColor) {
        if (headerColor == -1) {
            int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                headerColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeResId));
                accentColor = headerColor;
            }
        } else {
            accentColor = headerColor;
        }

        iconColor = accentColor;
        int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarThemeResId), accentColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * statusText is stored even when the view is missing, so saved state and the placeholder
     * comparisons follow the last requested text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * On connect, the playback UI is rebuilt and the playlists are reconciled. A service with no
     * list or an empty list receives the local one. A service already holding a list with the same
     * id keeps its own, and the activity and adapter adopt it, which preserves the service's
     * current index and state. Any pending autoplay then runs, since the playlist may have been
     * ready before the service was.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder. serviceRef.get() can return null, which is why
            // the steps below check audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // If paused, start blinking
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState playerState = audioService.getState();
                if (playerState == AudioService.PlaybackState.Paused) {
                    if (blinkHandler != null) {
                        blinkHandler.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist remotePlaylist = audioService.getPlaylist();
                if (remotePlaylist == null || remotePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.hasSameId(remotePlaylist)) {
                    // If the contents are the same, we need to keep the remote service's state
                    playlist = remotePlaylist;
                    audioService.startOffset = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(remotePlaylist);
                    }
                }

                // An explicit index wins over the pending play-first flag, and both are cleared
                // afterwards.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else {
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }

            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // On connect, the cache service is pointed at the shared file "audio_cache.dat", and
        // mergeAndDelete is called with this screen's own file name.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");

            audioCacheService.mergeAndDelete("Audio425223_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The connection flag and audioCache are cleared, but audioCacheService keeps its
            // reference.
            cacheBound = false;

            // audioCache is dropped along with the connection.
            audioCache = null;
        }

    };
    /**
     * Each tick toggles the current-time text between visible and invisible. BlinkHandler decides
     * the tick timing. It is started on Paused and stopped by showProgressIndicator, which also
     * forces the text visible again.
     */
    private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {

        @Override
        public void run() {
            int visibility;
            if (currentTimeView != null) {
                visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);

                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Phase of the blink: the next tick applies this visibility and then flips it.
     */
    private boolean blinkVisible;

    ////////////////////////////////////
    // Protected / Overridden Properties
    ////////////////////////////////////

    int selectedIndex = -1;

    /**
     * Negative positions are ignored. Any other position is played through playTrack, which also
     * hands the playlist to the service.
     */
    @Override
    public void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
    }

    /**
     * An activeColor of -1 leaves the control bar's background alone. headerColor goes to
     * applyThemeColors, where -1 means the color is derived from the toolbar theme.
     */
    @Override
    protected void onThemeColorsChanged(int activeColor, int headerColor) {
        if (activeColor != -1) {
            barColor = activeColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(barColor);
            }
        }

        applyThemeColors(headerColor);
    }

    /**
     * The group id chosen here is what onContextItemSelected switches on, and the item id carries
     * the row position. The groups are 6 for track info, 1 for ringtone (phones only), 2 for
     * notification, 3 for alarm and 4 for share. An invalid position produces an empty menu. A
     * null item gets the generic header and no track-info entry.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {
            // Add the track info, sound and share items
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                int resId = R.string.audio_context_menu_track_info;
                int groupId = 6;
                menu.add(groupId, position, 0, resId);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneOption && isPhoneSupported()) {
                int groupId = 1;
                int resId = R.string.audio_context_menu_ringtone;
                menu.add(groupId, position, 0, resId);
            }
            if (showNotificationOption) {
                int groupId = 2;
                int resId = R.string.audio_context_menu_notification_sound;
                menu.add(groupId, position, 0, resId);
            }
            if (showAlarmOption) {
                int groupId = 3;
                int resId = R.string.audio_context_menu_alarm_sound;
                menu.add(groupId, position, 0, resId);
            }
            if (showShareOption) {
                int groupId = 4;
                int resId = R.string.audio_context_menu_share;
                menu.add(groupId, position, 0, resId);
            }
        }
    }

    @Override
    protected boolean isRootActivity() {
        return false;
    }

    @Override
    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityType() {
        return "Audio";
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Audio425223_activity_title);
    }

    @Override
    protected boolean isAccessAllowed() {
        // The shared static checker is asked with the key "none".
        return accessChecker.isAllowed(this, "none");
    }

    @Override
    protected void setupContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void reloadAds() {
        super.reloadAds();

        // Reloads the content ad slot after the base class's own reload.
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Request 50 is the write-settings screen opened by requestWriteSettingsPermission. The result
     * code is not consulted; the permission is checked again directly. If it is granted now, the
     * stored group and position continue into the storage-permission step; otherwise the pending
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingGroup != -1 && pendingPosition != -1) {
                        requestRingtonePermission(pendingGroup, pendingPosition);
                    }
                }
                else {
                    pendingGroup = -1;
                    pendingPosition = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            // Play hands the local playlist to the service and starts its play action at the local
            // current index, or 0 without a playlist, with player type 0.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;

                    Intent contentIntent = new Intent(audioService.getPlayAction(), null, this, audioService
                            .getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    contentIntent.putExtra("com.fenlatix.btslyricswallpaper.extra.TRACK_INDEX", trackIndex);
                    contentIntent.putExtra("com.fenlatix.btslyricswallpaper.extra.PLAYER_TYPE", 0);
                    startService(contentIntent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this playlist, skipping is delegated to the service.
                // Otherwise only the local index moves and the rows are redrawn, and nothing
                // starts playing.
                if (isPlayingThisPlaylist()) {
                    Intent skipIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(skipIntent);
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent skipIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(skipIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.moveToNext(Playlist.TrackAdvance.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The indicator toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // for each step.
                Playlist.RepeatMode mode = getRepeatMode();
                String message;
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(mode, message);
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(mode, message);
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(mode, message);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 carries no row position, so the base class handles it.
        if (item.getItemId() != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // For groups 1 to 3, the write-settings check comes first. When settings can be
                // written the storage-permission step starts at once; otherwise the write-settings
                // prompt is shown first, and onActivityResult resumes the flow with the stored
                // group and position.
                case 1: // Get the item and make it the ringtone
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(groupId, item.getItemId());
                        } else {
                            requestWriteSettingsPermission(groupId, item.getItemId());
                        }
                    }
                    break;
                case 2: // Get the item and make it the notification sound
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(groupId, item.getItemId());
                        } else {
                            requestWriteSettingsPermission(groupId, item.getItemId());
                        }
                    }
                    break;
                case 3: // Get the item and make it the alarm sound
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(groupId, item.getItemId());
                        } else {
                            requestWriteSettingsPermission(groupId, item.getItemId());
                        }
                    }
                    break;
                // The share text comes from describeTrack. The empty check falls back to
                // ListeningText's default for selectedIndex. The chooser is only started when an
                // item was found.
                case 4: // Share
                    if (showShareOption) {
                        Intent shareIntent = null;
                        Playlist playlist = this.playlist;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(item.getItemId());
                            if (audioItem != null) {
                                String text = describeTrack(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ListeningText.getDefaultText(this,
                                            selectedIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                // We were not able to get the selected item
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // There is no playlist
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            // Fire off the intent to share
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Only the item is stored and the progress dialog shown. onPrepareDialog for that
                // dialog starts the actual fetch.
                case 6: // Get track metadata
                {
                    Playlist playlist = this.playlist;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(item.getItemId());
                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            showDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                }
                    break;
                // Remote items that are not live streams are queued for download with autoplay.
                // The play request is wrapped in a PendingIntent that carries the track index,
                // playlist id, manager action prefix and title. It also carries a nested
                // PendingIntent that reloads this playlist, so the play can be fired later without
                // this activity.
                case 11: // Play offline
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(item.getItemId());
                        if (audioItem != null) {
                            // Only queue for URI items
                            if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                // Kick off the autoplay now
                                int requestCode = IdGenerator.nextId();
                                Playlist playlistCopy = playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.fenlatix.btslyricswallpaper.audio.action.PLAY", null, this,
                                        AudioService.class);
                                playIntent.putExtra("com.fenlatix.btslyricswallpaper.extra.TRACK_INDEX",
                                        item.getItemId());
                                playIntent.putExtra("com.fenlatix.btslyricswallpaper.extra.PLAYER_TYPE", 0);
                                if (playlistCopy != null) {
                                    playIntent.putExtra("com.fenlatix.btslyricswallpaper.extra.PLAYLIST_ID",
                                            playlistCopy.id);
                                }
                                playIntent.putExtra("com.fenlatix.btslyricswallpaper.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio425223_PlaylistManager.getActionPrefix());

                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.fenlatix.btslyricswallpaper.extra.TITLE", title);
                                }

                                Intent loadIntent = Audio425223_PlaylistManager.createLoadIntent(this,
                                        PLAYLIST_FILENAME);
                                playIntent.putExtra("com.fenlatix.btslyricswallpaper.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                                PendingIntent contentIntent = PendingIntent.getService(this,
                                        requestCode, playIntent, 0);

                                if (contentIntent != null) {
                                    // With the cache service bound it is called directly.
                                    // Otherwise a DOWNLOAD intent with the same URI and autoplay
                                    // intent starts AudioCacheService.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri, false,
                                                true, contentIntent);
                                    } else {
                                        Intent downloadIntent = new Intent(
                                                "com.fenlatix.btslyricswallpaper.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                                AudioCacheService.class);
                                        downloadIntent.putExtra("com.fenlatix.btslyricswallpaper.extra.FROM_URI",
                                                audioItem.uri);
                                        downloadIntent.putExtra("com.fenlatix.btslyricswallpaper.extra.AUTOPLAY",
                                                true);
                                        downloadIntent.putExtra("com.fenlatix.btslyricswallpaper.extra.AUTOPLAY_INTENT", contentIntent);
                                        startService(downloadIntent);
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                // Downloads remote, non-live items for offline use without autoplay, going
                // directly to the service when bound and by intent otherwise.
                case 12: // Cache for offline playback
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(item.getItemId());
                        if (audioItem != null) {
                            if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                Intent downloadIntent;
                                if (audioCacheService == null) {
                                    downloadIntent = new Intent("com.fenlatix.btslyricswallpaper.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.fenlatix.btslyricswallpaper.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra("com.fenlatix.btslyricswallpaper.extra.AUTOPLAY",
                                            false);
                                    startService(downloadIntent);
                                }
                                else {
                                    audioCacheService.downloadFile(audioItem.uri);
                                }
                            }
                        }

                    }
                    break;
                // Cancelling a download only happens when the cache service is bound; there is no
                // intent fallback.
                case 13: {  // Remove from offline storage
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(item.getItemId());
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
                case 14: // Play
                case 15: // Resume play
                    playTrack(item.getItemId());
                    break;
                // Pause and stop act only when the service holds this playlist and the row is its
                // current index, so a menu on another row cannot pause the playing track.
                case 16: // Pause
                    if (audioService != null && playlist != null) {
                        boolean valid = playlist.hasSameId(audioService.getPlaylist())
                                && playlist.isCurrentIndex(item.getItemId());
                        if (valid) {
                            audioService.startOffset = 0;
                            audioService.setAutoResume(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService
                                    .getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17: // Stop
                    if (audioService != null && playlist != null) {
                        boolean valid = playlist.hasSameId(audioService.getPlaylist())
                                && playlist.isCurrentIndex(item.getItemId());
                        if (valid) {
                            audioService.startOffset = 0;
                            audioService.setAutoResume(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService
                                    .getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                // When the row is the one playing, the service seeks to 0 and the cached progress
                // is reset. Other rows only have their cached progress reset, and only when the
                // cache service is bound. The rows are redrawn whenever something was reset.
                case 18: // Reset
                    boolean refresh = false;
                    if (audioService != null && playlist != null) {
                        boolean valid = playlist.hasSameId(audioService.getPlaylist())
                                && playlist.isCurrentIndex(item.getItemId());
                        if (valid) {
                            refresh = true;

                            audioService.startOffset = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(item.getItemId()), 0);
                            }
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(item.getItemId()), 0);
                                refresh = true;
                            }
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, through the bound service or otherwise through a DELETE
                // intent to AudioCacheService.
                case 19: // Delete media item
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(item.getItemId());
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.fenlatix.btslyricswallpaper.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.fenlatix.btslyricswallpaper.extra.FROM_URI",
                                        audioItem.uri);
                                startService(deleteIntent);
                            }
                            else {
                                audioCacheService.deleteCached(audioItem.uri);
                            }
                        }

                    }
                    break;
                default:

                    // Groups handled here return true. Unknown groups go to the base class.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Steps run in order: inflate the control bar, wire the buttons, set up the list, restore
     * saved state, read autoplay, obtain the playlist, then apply theme colors last so the newly
     * inflated controls get tinted. The playlist comes from a manager already at work, from a
     * manager load for expandable lists, or from a direct build for static ones.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio425223_activity_title);

        // Inflate controls and set listeners
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id the layout gives the inflated root; onThemeColorsChanged looks up
            // R.id.music_controls afterwards.
            musicControls.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden instead.
            View musicControlsView = musicControls.inflate();
            if (musicControlsView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        //Define a layout for the RecyclerView. Here it is a linear layout aligned vertically
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // True when the track-info dialog was showing or a fetch was pending at save time. It
        // forces a zero age limit when the playlist is loaded.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            // These keys must match the ones written in onSaveInstanceState, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // A recreated screen (after a rotation) has its saved state and does not autoplay again.
        if ((intent != null) && (savedInstanceState == null)) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }

        final int DAY = 86400000;
        autoPlayPending = false;
        // While the manager is still loading or expanding, no new request is sent; its broadcast
        // will deliver the result. Expandability is only worked out on a fresh start, since a
        // recreated screen restores it.
        if (Audio425223_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio425223_track_types, R.array.Audio425223_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio425223_PlaylistManager.isExpanding(this)) {
                // Kick off the refresh animation immediately
                startRefreshAnimation();
            }
        }
        else {
            // With the manager idle, an expandable playlist is loaded from storage through the
            // manager. A static one is built right away from the four resource arrays, using the
            // saved modes.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio425223_track_types,
                    R.array.Audio425223_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                // With no track info showing or pending, the age limit is DAY (86400000 ms, 24
                // hours); otherwise it is 0.
                long maxAgeMillis = (!showingTrackInfo &&
                        !trackInfoPending) ? DAY : 0;
                loadPlaylist(maxAgeMillis);
            }
            else {
                // Build the static playlist directly
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio425223/playlist_1";
                builder = builder.fromResources(this,
                        R.array.Audio425223_track_files,
                        R.array.Audio425223_track_titles,
                        R.array.Audio425223_track_descriptions,
                        R.array.Audio425223_track_types);

                builder.buildMode = Playlist.BuildMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // Using the class name as the id lets hasSameId recognise this screen's playlist
                // inside the service after a restart.
                builder.id = getClass().getName();

                playlist = builder.build();
                refreshList();
            }
        }

        // Volume key controls media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show ad
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Rotation is read once from the default display.
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * The framework calls this once per id and reuses the dialog until removeDialog discards it,
     * while onPrepareDialog runs before every show. The track-info view is kept in trackInfoView
     * so onPrepareDialog and onSaveInstanceState can reach its children. Both OK and cancel clear
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case DLG_TRACK_INFO: {
                LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;
            case DLG_GETTING_TRACK_INFO:
                // Cancelling the progress dialog cancels the task and drops the pending item.
                // removeDialog makes the next request build a fresh dialog and start a fresh
                // fetch.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                }
                );
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is either pinned as an always-visible action or removed. Refresh stays only while
     * needRefresh holds, and a start deferred by startRefreshAnimation is replayed now that
     * refreshMenuItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        /* Inflate the menu items for use in the action bar */
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            // When we don't need it anymore, remove the action view
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // The task is cancelled, and audioService is nulled so the null checks elsewhere treat the
        // service as gone.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = true;
        switch (item.getItemId()) {
            // The scroll position is saved before expanding, so refreshList can return to it when
            // the expanded list arrives.
            case R.id.refresh:
                saveScrollPosition();

                // Start loading playlist in background
                expandPlaylist();
                break;
            case R.id.share: {  // Share clickable element
                String shareText = "";
                // A prepared service supplies the now-playing text, and the no_track placeholder
                // is never shared. The web URI of the current item is appended. Without a prepared
                // service the local current item is described instead, and an empty result falls
                // back to ListeningText's default.
                boolean prepared = audioService != null ? audioService.isPrepared() : false;
                if (prepared) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, text);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasWebUri()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += currentItem.uri;
                        }
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ListeningText.getDefaultText(this,
                            selectedIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
            }
            break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            // Shuffle items set the mode and then report unhandled, so the base class also sees
            // them.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
            }
            break;
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
            }
            break;
            // Repeat items are handled only when a playlist exists; otherwise they pass to the
            // base class.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
            }
            break;
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;
            default:
                handled = false;
                break;
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and the playlist's state are saved whenever the screen leaves the
        // foreground.
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * For track info, each section shows its heading, divider and value only when the value is
     * non-empty, and is hidden otherwise. For the progress dialog, a fetcher is chosen by item
     * type: PreviewTask for live streams, ArtworkTask on an AssetFileDescriptor for assets, and
     * FileMetadataTask for everything else. Each reports through showTrackInfo or an error toast.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case DLG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // An empty or missing title shows the track_has_no_title text.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text.setText(trackInfoTitle);
                        }
                        else {
                            text.setText(R.string.track_has_no_title);
                        }
                    }
                    View headView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView valueView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headView != null) {
                            headView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoArtist);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headView != null) {
                            headView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                    headView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    valueView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headView != null) {
                            headView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoAlbum);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headView != null) {
                            headView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                    headView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    valueView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headView != null) {
                            headView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoYear);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headView != null) {
                            headView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                    headView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    valueView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headView != null) {
                            headView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoShoutcast);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headView != null) {
                            headView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                    headView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    valueView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headView != null) {
                            headView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoDescription);
                            valueView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the description has been laid
                            // out. Scrolling before layout would leave the view at the top.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (headView != null) {
                            headView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                }
                break;
            case DLG_GETTING_TRACK_INFO:
                if (pendingTrackInfoItem != null) {
                    final AudioItem item = pendingTrackInfoItem;
                    // For live streams the network fetch is skipped when the URI matches
                    // lastBadHtml, or when it is null, and empty metadata is shown instead.
                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLastBad(item.uri)) {
                            MetadataTaskCallback callback = new MetadataTaskCallback() {

                                @Override
                                public void onCompleted(TrackMetadata content) {
                                    showTrackInfo(item, content);
                                }

                                @Override
                                public void onError(Throwable e) {
                                    if (handler != null) {
                                        handler.post(new Runnable() {

                                            @Override
                                            public void run() {
                                                removeDialog(DLG_GETTING_TRACK_INFO);

                                                showToast(getString(R.string.error_getting_track_info));
                                            }
                                        });
                                    }
                                }
                            };

                            // infoTask is assigned before execute, so a cancel of the dialog can
                            // reach the running task.
                            PreviewTask task = new PreviewTask(callback);
                            infoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        MetadataTaskCallback callback =
                                new MetadataTaskCallback() {
                                    @Override
                                    public void onCompleted(TrackMetadata content) {
                                        showTrackInfo(item, content);
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        if (handler != null) {
                                            handler.post(new Runnable() {

                                                @Override
                                                public void run() {
                                                    removeDialog(DLG_GETTING_TRACK_INFO);

                                                    showToast(getString(R.string.error_getting_track_info));
                                                }
                                            });
                                        }
                                    }
                                };

                        if (item.isAsset()) {
                            ArtworkTask task = new ArtworkTask(callback);
                            infoTask = task;
                            try {
                                String uri = item.uri;
                                String folder = playlist.folder;
                                // Assets live under the playlist folder. With folder "audio" and
                                // URI "a.mp3", the opened path is "audio/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                // openFd throws IOException when the asset is missing or stored
                                // compressed, which leads to the catch below.
                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                // On failure the task and pending item are cleared, and the dialog
                                // removal and error toast are posted to the main looper.
                                infoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(DLG_GETTING_TRACK_INFO);

                                            showToast(getString(R.string.error_getting_track_info));
                                        }
                                    });
                                }
                            }
                        } else {
                            FileMetadataTask task = new FileMetadataTask(callback);
                            infoTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else {
                    // With nothing pending, for example after a restart where the item was already
                    // cleared, the dialog is removed. Posting defers that removal until showDialog
                    // has finished.
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(DLG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            default:
                // Do nothing
                break;
        }
    }

    /**
     * Checks the submenu entries that match the current modes. The modes are read from preferences
     * first, so they follow changes made through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle mode submenu
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item != null) {
            SubMenu submenu = item.getSubMenu();
            if(submenu != null) {
                int selectedModeId = R.id.shuffle_mode_off;
                Playlist.ShuffleMode mode = getShuffleMode();
                switch(mode) {
                    case SEQUENTIAL:
                        selectedModeId = R.id.shuffle_mode_off;
                        break;
                    case SHUFFLE:
                        selectedModeId = R.id.shuffle_mode_on;
                        break;
                }
                MenuItem modeItem = submenu.findItem(selectedModeId);
                if(modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        // Repeat mode submenu
        item = menu.findItem(R.id.repeat_mode);
        if(item != null) {
            SubMenu submenu = item.getSubMenu();
            if(submenu != null) {
                int selectedModeId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch(mode) {
                    case OFF:
                        selectedModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedModeId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem modeItem = submenu.findItem(selectedModeId);
                if(modeItem != null) {
                    modeItem.setChecked(true);

                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Records the pending group and position, then asks for confirmation. OK opens the system
     * write-settings screen for this app's package with request code 50, which onActivityResult
     * handles. Cancel and the negative button clear the pending request.
     */
    private void requestWriteSettingsPermission(final int group, final int position) {
        pendingGroup = group;
        pendingPosition = position;

        DialogInterface.OnClickListener okHandler = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingGroup = -1;
                        pendingPosition = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI must name this app's package, or the settings screen
                        // would open for a different app.
                        intent.setData(Uri.parse("package:com.fenlatix.btslyricswallpaper"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingGroup = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingGroup = -1;
                pendingPosition = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                okHandler,
                cancelHandler);
    }

    /**
     * Storage permission step for groups 1 to 3. When the permission is missing, a rationale is
     * shown when the system asks for one, and then the permission is requested with the group as
     * request code. onRequestPermissionsResult maps codes 1 to 3 back to ringtone, notification
     * and alarm. When it is already granted the sound is set immediately and the pending request
     * cleared.
     */
    private void requestRingtonePermission(final int group, final int position) {
        pendingGroup = group;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener okHandler = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingGroup = -1;
                                pendingPosition = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio425223.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingGroup);
                                break;
                            default:
                                pendingGroup = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingGroup = -1;
                        pendingPosition = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        okHandler,
                        cancelHandler);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        group);
            }
        }
        else {
            // We have permission
            switch (pendingGroup) {
                case 1:
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;

            }
            pendingGroup = -1;
            pendingPosition = -1;
        }
    }

    /**
     * The request code is the context-menu group, so codes 1 to 3 choose the sound type. A
     * cancelled request gives empty results and nothing is set. The pending group and position are
     * cleared for every code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingGroup = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists act here. The manager's stored status decides the next step:
        // an EXPANDED playlist is expanded again, and a SAVED one is reloaded with a one-day age
        // limit. Other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio425223_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                int DAY = 86400000;
                loadPlaylist(DAY);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here mirror the reads in onCreate. The dialog's scroll offset is only
     * captured while it is showing and its view exists; otherwise the key is absent and onCreate
     * falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read again on every start, so preference changes take effect when the
        // user returns.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Binds with BIND_AUTO_CREATE, which creates the service when needed. serviceStarted
        // blocks a second bind while the first connection is pending.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent bindIntent = new Intent("com.fenlatix.btslyricswallpaper.audio.action.START", null, this, AudioService
                    .class);
            bindIntent.putExtra("com.fenlatix.btslyricswallpaper.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per start, because onStop unregisters and nulls it.
        // Registering twice would deliver each broadcast twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenlatix.btslyricswallpaper.broadcast.STATE_CHANGED");
            filter.addAction("com.fenlatix.btslyricswallpaper.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenlatix.btslyricswallpaper.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenlatix.btslyricswallpaper.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenlatix.btslyricswallpaper.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.fenlatix.btslyricswallpaper.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.fenlatix.btslyricswallpaper.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenlatix.btslyricswallpaper.Audio425223.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenlatix.btslyricswallpaper.Audio425223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenlatix.btslyricswallpaper.Audio425223.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenlatix.btslyricswallpaper.Audio425223.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenlatix.btslyricswallpaper.Audio425223.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The controls are drawn from whatever is known before the service connects;
        // onServiceConnected redraws them.
        updatePlaybackUi();
    }

    /**
     * Builds an empty playlist shell with this screen's name, id and modes, and hands it to the
     * manager statically. The manager fills it from the four resource arrays and saves it after
     * expanding. The result arrives as PLAYLIST_EXPANDED or ERROR, and the refresh animation runs
     * until then.
     */
    private void expandPlaylist() {
        // Start loading playlist in background
        Intent intent = new Intent("com.fenlatix.btslyricswallpaper.Audio425223.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio425223_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio425223/playlist_1";
        builder.buildMode = Playlist.BuildMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Playlist playlist = builder.build();

        Audio425223_PlaylistManager.setPlaylist(playlist);

        intent.putExtra("com.fenlatix.btslyricswallpaper.PlaylistManager.extra.FILES_RES_ID", R.array.Audio425223_track_files);
        intent.putExtra("com.fenlatix.btslyricswallpaper.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio425223_track_titles);
        intent.putExtra("com.fenlatix.btslyricswallpaper.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio425223_track_descriptions);
        intent.putExtra("com.fenlatix.btslyricswallpaper.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio425223_track_types);
        intent.putExtra("com.fenlatix.btslyricswallpaper.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.fenlatix.btslyricswallpaper.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show a progress icon
        startRefreshAnimation();
    }

    /**
     * The adapter is created once and afterwards only given the new playlist, which keeps the
     * RecyclerView's adapter instance. The saved scroll position is then restored. Autoplay runs
     * only once both a playlist and the service are available.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist, // The playlist is the data
                    R.layout.audio_list_row_audio425223 // layout for each row
            );
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            boolean playingThisPlaylist;
            boolean playThis;
            if (autoPlayTrackIndex >= 0) {
                playingThisPlaylist = playlist.hasSameId(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on another playlist.
                // A service paused on this same playlist is left alone, so returning to the screen
                // does not restart a paused track.
                playThis = audioService.isStopped() ||
                        (audioService.isPaused() && !playingThisPlaylist);
                if (playThis) {
                    playTrack(autoPlayTrackIndex);
                }
                // The explicit index is cleared whether or not it was played. The pending flag is
                // cleared below in both branches.
                autoPlayTrackIndex = -1;
            }
            else if (autoPlayPending) {
                playingThisPlaylist = playlist.hasSameId(audioService.getPlaylist());
                playThis = audioService.isStopped() ||
                        (audioService.isPaused() && !playingThisPlaylist);
                if (playThis) {
                    playTrack(0);
                }
            }
            else return;

            autoPlayPending = false;
        }
    }

    /**
     * The local current index is set first. The item is then looked up through the adapter, so
     * without an adapter or with an invalid index nothing plays. Otherwise the playlist goes to
     * the service and its play action is started. trackTitleView is nulled so the next
     * setTrackTitle looks the view up again. A service that is not bound yet is bound with the
     * same intent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = adapter != null ?
                adapter.getItem(trackIndex) : null;
        if (trackItem != null) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startOffset = 0;
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService
                        .getClass());
                intent.putExtra("com.fenlatix.btslyricswallpaper.extra.TRACK_INDEX", trackIndex);

                startService(intent);

                trackTitleView = null;
                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for
     * anything else.
     */
    private String getSoundTypeName(int type) {
        int resId = 0;
        switch(type) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * Without a saved index the list scrolls to row 0.
     */
    private void restoreScrollPosition() {
        // getPreferences(MODE_PRIVATE) is this activity's private file; listIndex is written by
        // saveScrollPosition.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    /**
     * Stores the first fully visible row, or 0 when none is fully visible. It also stores the
     * playlist's player state and current track in the same private preferences.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Both the service and the playlist must exist. Their playlists are compared by id, not by
     * object, so a reloaded copy of the same playlist still counts.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null ? playlist.hasSameId(audioService.getPlaylist()) :
                false;
    }

    // Whether the cached file with the given name exists on storage
    private boolean hasCachedFile(String fileName) {
        // An empty or null name, or an unbound cache service, returns false without touching
        // storage.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands the new playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newlist) {
        // A service with no list simply receives the new one. A service list that equals the local
        // one keeps its index unchanged. A list with another id is left in place and nothing is
        // handed over. Otherwise the service's current index is kept if the item there is still
        // the one playing; if not, the playing item is looked up in the new list by item and then
        // by URI. For example, a track playing at index 1 that sits at index 3 in the new list
        // becomes index 3.
        if (audioService != null && newlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.hasSameId(newlist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();

                    boolean reset = true;
                    if (currentIndex != -1) {
                        AudioItem indexedItem = servicePlaylist.getItem(currentIndex);

                        AudioItem playingItem = audioService.getCurrentItem();
                        if (AudioItem.areSame(indexedItem, playingItem)) {
                            reset = false;
                        }
                    }

                    if (reset) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newlist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index that is not found (-1) or out of range leaves the new list's own
                    // current index.
                    if (newlist.isValidIndex(currentIndex)) {
                        newlist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's playback state before being handed over.
                newlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newlist);
            audioService.startOffset = 0;
        }
    }

    @Override
    public void onStop() {
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding. The service is then unbound, even if the bind was still pending, and the
        // receivers are unregistered. Cached views are nulled so the next start looks them up
        // again, which also ends the progress loop.
        super.onStop();

        if (playlistExpandable && !Audio425223_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel the cache sync task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * The stored preference wins. getSavedRepeatMode returns OFF when nothing is stored, so the
     * playlist and service fallbacks are only reached when getPlayerPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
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
     * Works like getRepeatMode: the PLAYLIST_MODE preference wins, and SEQUENTIAL is the default
     * when nothing is stored.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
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

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            // valueOf throws if the stored string is not a RepeatMode constant name.
            String savedMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(savedMode);
        }

        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            String savedMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws if the stored string is not a ShuffleMode constant name.
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }

        return mode;
    }

    /**
     * Named by a fixed string rather than by this activity class, unlike
     * getPreferences(MODE_PRIVATE).
     */
    private SharedPreferences getPlayerPreferences() {
        // Holds the REPEAT_MODE and PLAYLIST_MODE keys. Any activity opening the same name shares
        // these settings, which scroll and track state kept in getPreferences do not.
        return getSharedPreferences("com.fenlatix.btslyricswallpaper.AudioActivity",
                MODE_PRIVATE);
    }

    ///////////////
    // Inner types
    ///////////////

    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Every step reads through this activity reference, which doInBackground dereferences
         * without a check, so it has to be set before execute.
         */
        Audio425223 owner;

        /**
         * Reconciles each playlist item's cache entry with storage and playback. A saved entry
         * whose file is missing, or whose storage is not ready, becomes unsaved. A downloaded,
         * unsaved entry becomes saved when its file exists and resets to NONE otherwise. Queued
         * remote items start downloading when the device is connected. The loop stops early once
         * the task is cancelled. The return value says whether anything changed.
         */
        @Override
        protected Boolean doInBackground(Void... unused) {
            boolean changedQueue = false;

            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean storageReady = ConnectivityChecker.isStorageReady();
                boolean connected = ConnectivityChecker.isConnected();

                if (owner.audioService != null) {
                    boolean samePlaylist = owner.playlist.hasSameId(owner.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current item, and samePlaylist is false as well.
                    AudioItem currentItem = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String mediaUrl = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (owner.audioCacheService.hasItem(mediaUrl)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(mediaUrl);
                                if (cacheItem.saved) {
                                    // Verify whether the file actually exists
                                    if (!(storageReady && owner.hasCachedFile(cacheItem.fileName))) {
                                        owner.audioCacheService.setSaved(mediaUrl, false);
                                        changedQueue = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded entry not marked available becomes available when
                                    // storage is ready and its file is present; otherwise it goes back
                                    // to NONE.
                                    if (storageReady && owner.hasCachedFile(cacheItem.fileName)) {
                                        owner.audioCacheService.setSaved(mediaUrl, true);
                                    } else {
                                        owner.audioCacheService
                                                .setStatus(mediaUrl, CacheItem.CacheState.NONE);
                                    }

                                    changedQueue = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    // Begin caching an item that is queued for offline use
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    owner.audioCacheService
                                            .setStatus(mediaUrl, CacheItem.CacheState.STOPPED);
                                    changedQueue = true;
                                }
                            }

                            // The current item's entry follows the service: STREAMING or PLAYING
                            // while it plays, and PAUSED while it is paused. A stopped service
                            // leaves the entry unchanged.
                            if (samePlaylist && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(mediaUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(mediaUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    changedQueue = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(mediaUrl, CacheItem.CacheState.PAUSED);
                                    changedQueue = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the storage checks run; no downloads start and no
                    // playback states change.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String mediaUrl = item.uri;
                            if (owner.audioCacheService.hasItem(mediaUrl)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(mediaUrl);
                                if (cacheItem.saved) {
                                    // Verify whether the file actually exists
                                    if (!(storageReady && owner.hasCachedFile(cacheItem.fileName))) {
                                        owner.audioCacheService.setSaved(mediaUrl, false);
                                        changedQueue = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && owner.hasCachedFile(cacheItem.fileName)) {
                                        owner.audioCacheService.setSaved(mediaUrl, true);
                                    } else {
                                        owner.audioCacheService
                                                .setStatus(mediaUrl, CacheItem.CacheState.NONE);
                                    }

                                    changedQueue = true;
                                }
                            }
                        }
                    }
                }
            }
            return changedQueue;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changedQueue) {
            // The rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changedQueue) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
