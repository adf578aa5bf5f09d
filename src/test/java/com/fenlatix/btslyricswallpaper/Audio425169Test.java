/*
 * Robolectric tests for Audio425169 that drive the screen through its views, menus and context
 * menu, and check the results on the AudioService instance the screen binds to. The @Before step
 * makes every media source report 75000 ms and registers that service's binder. Each test then
 * calls start(), and after each interaction it calls run(). run() feeds every started-service
 * intent to the right handler: AudioService intents go to onStartCommand, playlist-manager intents
 * go to a fresh IntentService, and every other intent is collected in the started list. The state
 * shared by all helpers is the service, the activity and that list.
 */
package com.fenlatix.btslyricswallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Audio425169 under Robolectric, bound to a real AudioService; the jobs shared by the three screens are tested here. */
@RunWith(RobolectricTestRunner.class)
public class Audio425169Test {
    /**
     * Package prefix for preference file names and intent extra keys, e.g. P + "AudioActivity"
     * names the preferences holding REPEAT_MODE and PLAYLIST_MODE.
     */
    private static final String P = "com.fenlatix.btslyricswallpaper.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Intents for services other than AudioService and the playlist manager, in the order run()
     * found them, kept so tests can check extras such as those sent to SetRingtoneService.
     */
    private final List<Intent> started = new ArrayList<>();
    private AudioService service;
    private Audio425169 activity;

    @Before
    public void bindService() {
        // A 75000 ms duration for every source gives the total time "1:15" (75 s = 1 min 15 s),
        // and it leaves the 61000 ms seek target inside the track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(75000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        // The screen's bindService then connects to this same service object, so tests read
        // playback state straight from it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
    }

    private void start(Intent intent, Bundle saved) {
        // A null bundle gives a fresh screen; otherwise setup(saved) restores from the bundle, as
        // the options-menu test does.
        activity = (saved == null) ? Robolectric.buildActivity(Audio425169.class, intent).setup().get()
                : Robolectric.buildActivity(Audio425169.class, intent).setup(saved).get();
        // Delivers the service intents the screen sent while it was being created.
        run();
    }

    /** Hands the started services their intents, as Android would, until nothing more is started. */
    private void run() {
        // Each pass takes one started-service intent and then idles the main looper, so broadcasts
        // and posted work caused by that intent run and can start more services; the loop ends
        // only when none is queued.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            String name = i.getComponent().getClassName();
            if (name.equals(AudioService.class.getName()))
                service.onStartCommand(i, 0, 0);
            else if (name.equals(Audio425169_PlaylistManager.class.getName()))
                Robolectric.buildIntentService(Audio425169_PlaylistManager.class, i).create().handleIntent();
            else
                started.add(i);
        }
        // This idle also runs posted work when no service was started at all.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        run();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        // The tests only ask for rows 0 and 1 of two-row lists, which are laid out; for a row not
        // laid out the holder lookup gives null.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Builds a row's context menu as a long press does. */
    private ContextMenuBuilder contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Runs the row's context-menu creation into the builder, giving the same items a long
        // press would.
        row(position).createContextMenu(menu);
        return menu;
    }

    /** Selects the menu's item of the group, as the context menu does. */
    private boolean select(ContextMenuBuilder menu, int group) {
        // Takes the first item whose group id matches; in these tests group 6 is track info, 1
        // ringtone, 3 alarm sound and 4 share. A false result shows the group is absent.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
                return true;
            }
        return false;
    }

    /**
     * Depth-first search for a shown view whose class is exactly the type (subclasses do not
     * match); used to see whether the refresh progress bar is on screen.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (view.getClass() == type && view.isShown())
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void opensFromTheDashboardWithItsTracksAndMarksTheOnePlaying() {
        Activity dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((RecyclerView) dashboard.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performClick();
        // Uses the intent the dashboard tile started, so the screen opens exactly as it does from
        // the dashboard.
        start(shadowOf(dashboard).getNextStartedActivity(), null);
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Tone E5", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());

        row(1).performClick();
        // The row click sends a start intent to the service; run() delivers it.
        run();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Tone E5", service.getCurrentItem().title);
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_now_playing).getVisibility());
        // Only the playing row shows the marker; the other is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.row_now_playing).getVisibility());
    }

    @Test
    public void controlsDriveTheServiceAndFollowItsBroadcasts() {
        start(null, null);
        // With no intent and nothing playing, the title shows the no_track text.
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Tone A4", text(R.id.track_title));
        // The 75000 ms media info gives "1:15"; the play button is GONE while pause stands in its
        // place.
        assertEquals("1:15", text(R.id.time_total));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; 61000 ms becomes 61 s
        // in the service and "1:01" on screen.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(61, service.getCurrentPosition() / 1000);
        assertEquals("1:01", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        View elapsed = activity.findViewById(R.id.time_current);
        // While paused, the elapsed time blinks every 500 ms: hidden after the first half second
        // and shown again after the second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, elapsed.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, elapsed.getVisibility());

        click(R.id.next);
        assertEquals("Tone E5", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone A4", text(R.id.track_title));
    }

    @Test
    public void repeatCyclesAndShuffleTogglesFromButtonsAndSubmenus() {
        start(null, null);
        ImageButton repeat = activity.findViewById(R.id.indicator_repeat);
        // The arrays are indexed by press count: three presses walk through ONE_TRACK, ALL_TRACKS,
        // OFF, and OFF keeps the same plain repeat icon as ALL_TRACKS.
        int[] icons = { R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp };
        String[] modes = { "ONE_TRACK", "ALL_TRACKS", "OFF" };
        int[] toasts = { R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off };
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
            // Each press is stored at once in the AudioActivity preferences.
            assertEquals(modes[i], app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
        }
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Shuffle on is stored as SHUFFLE under PLAYLIST_MODE, and a second press turns it off
        // again.
        assertEquals("SHUFFLE", app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        // Rebuilding the options menu after idling makes the checked items reflect the modes those
        // menu items just set.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals("ALL_TRACKS", app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
    }

    @Test
    public void optionsMenuSharesRefreshesStopsAndGoesToTheCurrentTrack() {
        Bundle saved = new Bundle();
        // The refresh step at the end of this test runs on a screen restored from a bundle with
        // this flag set.
        saved.putBoolean("NeedRefreshAction", true);
        start(null, saved);
        click(R.id.play);
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone A4", share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // Even while a track plays, this menu item answers here with the no_current_track toast.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        shadowOf(activity).clickMenuItem(R.id.stop);
        run();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // Stopping clears the title to an empty string, not to the no_track text.
        assertEquals("", text(R.id.track_title));

        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The progress bar shows until run() has handled the playlist manager's intent, and the
        // list still holds two rows afterwards.
        assertNotNull(find(activity.getWindow().getDecorView(), ProgressBar.class));
        run();
        assertNull(find(activity.getWindow().getDecorView(), ProgressBar.class));
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void trackInfoShowsProgressThenTheInfoDialog() throws Exception {
        start(null, null);
        assertTrue(select(contextMenu(0), 6));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Waits up to 10 s for the background lookup; the idle that follows runs its result on the
        // main thread, replacing the progress dialog with the info AlertDialog.
        activity.infoTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info instanceof AlertDialog && info.isShowing());
        assertEquals("Tone A4", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("One second of a 440 Hz tone.", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void setAsRingtoneAsksForSettingsThenStorageThenStartsTheService() {
        // Mounted storage lets the storage check pass, so the prompts come first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        start(null, null);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // An errored WRITE_SETTINGS op makes the screen ask first; the dialog's positive button
        // starts the settings screen for a result.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertTrue(select(contextMenu(0), 1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The op is allowed before the result comes back, so the screen goes on to ask for storage
        // with request code 1.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        // Granting storage starts SetRingtoneService; run() puts that intent in started because it
        // handles neither service type itself.
        run();
        Intent set = started.get(0);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        // The folder extra carries the playlist id the screen uses.
        assertEquals("Audio425169/playlist_82", set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
    }

    @Test
    public void shareTrackSendsItsText() {
        start(null, null);
        // Group 4 on row 1 shares the second track.
        assertTrue(select(contextMenu(1), 4));
        run();
        assertEquals("Listening to Tone E5", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setAsSoundRefusesWithoutStorageForLiveStreamsAndRingtonesWithoutTelephony() {
        // The screen adopts a service playlist with its own id; this one starts with a live stream.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(P + "Audio425169", "Audio425169/playlist_82");
        builder.addTracks(new String[] { "http://example.com/live", "tone_a4.wav" }, new String[] { "Live", "Tone A4" },
                new String[] { "", "" }, new String[] { "LIVE_STREAM", "ASSET" });
        service.setPlaylist(builder.build());
        // With the permission already held, only the storage state and the track type decide the
        // outcome.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start(null, null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // On the asset row with storage unmounted, the alarm option refuses with a toast.
        select(contextMenu(1), 3);
        assertEquals("Unable to set the alarm sound: external storage is not available.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Once storage is mounted again, the live stream row is still refused.
        select(contextMenu(0), 3);
        assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());

        // Built before the phone type becomes NONE, this menu still has group 1, while a menu
        // built afterwards lacks it. Selecting the stale item shows the
        // unable_to_set_ringtone_on_wifi toast.
        ContextMenuBuilder menu = contextMenu(1);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(select(contextMenu(1), 1));
        select(menu, 1);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        run();
        // The refused ringtone request started no service.
        assertTrue(started.isEmpty());
    }
}
