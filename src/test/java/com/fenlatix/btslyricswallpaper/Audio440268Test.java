/*
 * Tests drive the Audio440268 screen in Robolectric while it is bound to a real AudioService
 * instance built before each test. The media player shadow reports every source as 75 s long, and
 * the application shadow answers binds for AudioService with that instance's binder, so the screen
 * and the test share one service. Robolectric only records startService calls, so deliver() drains
 * them into onStartCommand and then idles the main looper so the service's broadcasts reach the
 * screen. Each test opens the screen, clicks through tap(), and checks both the service state and
 * the screen's views.
 */
package com.fenlatix.btslyricswallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

/**
 * Audio440268's jobs through the real screen, bound to a real AudioService. The screen enables no
 * ringtone, notification, alarm or share entries; those and the repeat/shuffle rules are tested on
 * Audio425169.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio440268Test {
    /**
     * The Robolectric application, whose shadow records started services and holds the bind
     * mapping.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Rebuilt in bindService before every test, so no playback state carries over between tests.
     */
    private AudioService service;
    /**
     * Set by open(); it is null until a test calls open().
     */
    private Audio440268 screen;

    @Before
    public void bindService() {
        // Every data source reports a 75000 ms duration, which is why the total time later reads
        // "1:15" (75 s is 1 min 15 s).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(75000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        // This mapping must exist before open(), because the screen is expected to bind while it
        // is set up; without the mapping the screen would not reach this service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
    }

    private void open(Intent intent) {
        // setup() runs the whole create/start/resume sequence. A null intent opens the screen with
        // no extras.
        screen = Robolectric.buildActivity(Audio440268.class, intent).setup().get();
        // Runs whatever the screen posted while it was being set up.
        idle();
    }

    private static void idle() {
        // Runs every task queued on the paused main looper without moving the clock forward; the
        // timed checks use idleFor instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the commands the screen started to the service, as Android would. */
    private void deliver() {
        // Each call pops one recorded intent, so the loop ends when the queue is empty. Intents
        // for any other service are dropped.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(AudioService.class.getName())) {
                service.onStartCommand(i, 0, 1);
            }
        }
        // Lets the service's broadcasts update the screen before the caller asserts on it.
        idle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        // The click only records a start command. The deliver() call that follows is what makes
        // the service act on it.
        screen.findViewById(id).performClick();
        deliver();
    }

    @Test
    public void opensFromTheDashboardWithItsPlaylistAndATappedRowPlaysMarked() {
        // The dashboard tile at adapter position 2 starts this screen; its recorded intent is then
        // replayed through open().
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView tiles = (RecyclerView) main.findViewById(R.id.recycler);
        tiles.findViewHolderForAdapterPosition(2).itemView.performClick();
        open(shadowOf(main).getNextStartedActivity());
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        // The playlist from that tile has two rows, and row 1 is "Tone A5".
        assertEquals(2, rows.getAdapter().getItemCount());
        View row = rows.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Tone A5", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        row.performClick();
        // A row click sends a command like the buttons do, so it needs deliver() before the state
        // changes.
        deliver();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Tone A5", text(R.id.track_title));
        // The view holder is fetched again because the row may have been rebound after the
        // now-playing change, which would leave the earlier itemView stale.
        row = rows.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(View.VISIBLE, row.findViewById(R.id.row_now_playing).getVisibility());
    }

    @Test
    public void controlsDriveTheServiceAndTheScreenFollowsItsBroadcasts() {
        // With no intent the screen uses its own playlist, whose first track is "Tone D5".
        open(null);
        tap(R.id.play);
        assertEquals("Tone D5", text(R.id.track_title));
        assertEquals("1:15", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it. 61000 ms is
        // then shown as "1:01", and the service position must be within 100 ms of it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        idle();
        assertEquals(61000, service.getCurrentPosition(), 100);
        assertEquals("1:01", text(R.id.time_current));
        // next moves to "Tone A5" and prev returns to "Tone D5", so the title follows each
        // broadcast.
        tap(R.id.next);
        assertEquals("Tone A5", text(R.id.track_title));
        tap(R.id.prev);
        assertEquals("Tone D5", text(R.id.track_title));
        tap(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View elapsed = screen.findViewById(R.id.time_current);
        // While paused, the elapsed time blinks: it is hidden after 500 ms and shown again after
        // another 500 ms of advanced clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, elapsed.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, elapsed.getVisibility());
    }

    @Test
    public void shuffleAndRepeatButtonsAndSubmenusSetTheModesWithToastsIconsAndPreferences() {
        open(null);
        // The modes are stored as enum names under PLAYLIST_MODE and REPEAT_MODE, in the
        // preferences file named below.
        SharedPreferences prefs = app.getSharedPreferences("com.fenlatix.btslyricswallpaper.AudioActivity", 0);
        ImageButton shuffle = (ImageButton) screen.findViewById(R.id.indicator_shuffle);
        // The tint colour is read before the tap so its alpha can be compared with the tint shown
        // once shuffle is on.
        int off = ((PorterDuffColorFilter) shuffle.getColorFilter()).getColor();
        tap(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Off is plainly fainter than on: at most two thirds as opaque.
        assertTrue(Color.alpha(off) * 3 <= Color.alpha(((PorterDuffColorFilter) shuffle.getColorFilter()).getColor()) * 2);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // One tap on repeat goes to ONE_TRACK from the starting mode, with its own toast and icon.
        tap(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // clickMenuItem dispatches the options-item selection directly. The submenu choices are
        // then checked through the preferences and the repeat icon.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void optionsMenuStopsAndGoesToTheCurrentTrackWithoutShareOrRefresh() {
        open(null);
        // The PopupMenu only supplies an empty Menu for the screen to inflate into; it is never
        // shown, so its anchor can be null.
        Menu menu = new PopupMenu(screen, null).getMenu();
        screen.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(R.id.share));
        assertNull(menu.findItem(R.id.refresh));
        tap(R.id.play);
        // Stop is a menu item rather than a button, so deliver() is called separately.
        shadowOf(screen).clickMenuItem(R.id.stop);
        deliver();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // After stopping there is no current track, so going to it only shows a toast.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextMenuTrackInfoShowsProgressThenTheAssetsInfo() throws Exception {
        open(null);
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        // A long press opens a platform AlertDialog listing the row's context entries; only the
        // track-info entry is enabled here.
        rows.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, menu.getListView().getAdapter().getCount());
        // Choosing the entry first shows a ProgressDialog while trackInfoTask runs in the
        // background.
        shadowOf(menu).clickOnItem(0);
        assertEquals(screen.getString(R.string.getting_track_info),
                shadowOf((android.app.ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        // Waits up to 10 s for the background task. The idle() call then runs the result posted to
        // the main thread, which shows the info dialog from the support library.
        screen.trackInfoTask.get(10, TimeUnit.SECONDS);
        idle();
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Tone D5", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("One second of a 587 Hz tone.",
                ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        // The shoutcast line is hidden for this asset track.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }
}
