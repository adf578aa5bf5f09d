/*
 * Robolectric tests for Audio425223, opened through the dashboard's second tile with every media
 * source reporting 61000 ms and an AudioService bound in place. deliver() hands queued
 * AudioService start intents to that service, consumes and ignores the other queued intents, and
 * then idles the main looper once. The tests check the screen's own two-track list and its
 * playback, its share text before and after playback, its two-item context menu, and its
 * track-info dialog with success and failure. They also check that auto-play happens only once,
 * even when the screen is recreated.
 */
package com.fenlatix.btslyricswallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Audio425223 opened from the dashboard tile, bound to a real AudioService. The transport buttons,
 * seek bar, shuffle/repeat rules and refresh are the same code as in Audio425169 and are tested in
 * Audio425169Test; here: its own list and playback, its share text, its share-only context menu and
 * its track-info dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio425223Test {

    private Application app;
    private AudioService service;
    private Audio425223 activity;
    private RecyclerView rows;

    @Before
    public void openFromTheDashboard() {
        app = RuntimeEnvironment.getApplication();
        // 61000 ms for every source shows the total as "1:01".
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(61000, 0);
            }
        });
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((RecyclerView) main.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView.performClick();
        // Started with the intent the second dashboard tile sent; the idle runs the work posted
        // during setup.
        activity = Robolectric.buildActivity(Audio425223.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        rows = (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the intents the screen started to the service, as Android would. */
    private void deliver() {
        // Drains the whole started-service queue; services started during the final idle stay
        // queued until the next call.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (next.getComponent().getClassName().equals(AudioService.class.getName())) {
                // Intents for other components are consumed without being handled.
                service.onStartCommand(next, 0, 1);
            }
        }
        idle();
    }

    private View row(int position) {
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns every item in menu order, so tests can check the count and the order of groups.
     */
    private List<MenuItem> contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            items.add(menu.getItem(i));
        }
        return items;
    }

    @Test
    public void tappedRowPlaysInTheServiceAndTheScreenFollows() {
        assertEquals(2, rows.getAdapter().getItemCount());
        // Row 0 is Tone C5 and row 1 Tone G5.
        assertEquals("Tone C5", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());

        row(1).performClick();
        deliver();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Tone G5", text(R.id.track_title));
        // The 61000 ms media info gives "1:01" as the total.
        assertEquals("1:01", text(R.id.time_total));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_now_playing).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        activity.findViewById(R.id.pause).performClick();
        deliver();
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        View elapsed = activity.findViewById(R.id.time_current);
        int before = elapsed.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Checks only that the paused elapsed time flips visibility after 500 ms, not in which
        // direction.
        assertTrue(before != elapsed.getVisibility());
    }

    @Test
    public void shareSendsTheCurrentTrackOrTheServicesNowPlayingText() {
        // The asset-only list is built in place, so there is nothing to refresh.
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
        // The bound service holds the screen's own playlist instance.
        AudioItem second = service.getPlaylist().getItem(1);
        // Changes the very item the screen lists, since the service holds the screen's playlist
        // instance.
        second.album = "Tones";
        second.genre = "Test";
        service.getPlaylist().setCurrentIndex(1);
        shadowOf(activity).clickMenuItem(R.id.share);
        // Before anything plays, the share text adds album and genre in parentheses after the
        // title.
        assertEquals(activity.getString(R.string.listening_to, "Tone G5 (Tones, Test)"),
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        row(1).performClick();
        deliver();
        shadowOf(activity).clickMenuItem(R.id.share);
        // Once the row has played through the service, the share text carries only the title.
        assertEquals(activity.getString(R.string.listening_to, "Tone G5"),
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contextMenuOffersTrackInfoAndShareOnly() {
        List<MenuItem> items = contextMenu(0);
        assertEquals(2, items.size());
        // Track info (group 6) comes first and share (group 4) second; no ringtone or alarm
        // entries appear.
        assertEquals(6, items.get(0).getGroupId());
        assertEquals(4, items.get(1).getGroupId());

        assertTrue(activity.onContextItemSelected(items.get(1)));
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(activity.getString(R.string.listening_to, "Tone C5"), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsProgressThenTheTrackDialog() throws Exception {
        // The first item of row 1's menu is track info.
        assertTrue(activity.onContextItemSelected(contextMenu(1).get(0)));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        activity.infoTask.get(10, TimeUnit.SECONDS);
        // The idle runs the finished lookup's result on the main thread, which removes the
        // progress dialog and shows the info dialog.
        idle();
        // Robolectric's removeDialog drops the managed dialog without dismissing it.
        assertNull(shadowOf(activity).getDialogById(3));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone G5", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("One second of a 784 Hz tone.",
                ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        // An asset track shows no SHOUTcast line.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void unreadableTrackInfoEndsInAToast() {
        // Pointing the item at a missing asset makes the lookup fail.
        service.getPlaylist().getItem(0).uri = "missing.wav";
        assertTrue(activity.onContextItemSelected(contextMenu(0).get(0)));
        idle();
        // After the failure the task reference is cleared and only the error toast remains.
        assertNull(activity.infoTask);
        assertEquals(activity.getString(R.string.error_getting_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoPlayTrackPlaysOnceAndNotAgainAfterARotation() {
        ActivityController<Audio425223> screen = Robolectric.buildActivity(Audio425223.class,
                new Intent(app, Audio425223.class).putExtra("AutoPlayTrack", 1)).setup();
        deliver();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // The AutoPlayTrack extra starts index 1 once its intent reaches the service.
        assertEquals(1, service.getPlaylist().getCurrentIndex());

        screen.get().findViewById(R.id.pause).performClick();
        deliver();
        screen.recreate();
        deliver();
        // After recreation the screen does not replay the track, so the service stays paused.
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
    }
}
