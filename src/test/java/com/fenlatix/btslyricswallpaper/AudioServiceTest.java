/*
 * Tests AudioService directly through onStartCommand, with no screen attached. Setup gives two
 * sources a 5000 ms duration and a third an IOException, builds the service, and records every
 * STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR broadcast in sent. last() reads the newest
 * value of an extra for one action. Each command is followed by idling the main looper so the
 * service's posted work and broadcasts run before the assertions. A fresh two-track playlist, one
 * file and one stream, is built for every test.
 */
package com.fenlatix.btslyricswallpaper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Package prefix shared by the actions, extras and broadcasts.
	 */
	private static final String P = "com.fenlatix.btslyricswallpaper.";
	/**
	 * Broadcasts in arrival order. The list is never cleared within a test, so last() always scans
	 * it to the end.
	 */
	private final List<Intent> sent = new ArrayList<>();
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		// Media info is keyed by the exact data source, so only these strings report a duration.
		for (String uri : new String[] { "/sdcard/a.mp3", "http://example.com/b.mp3" })
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(5000, 0));
		// Preparing this source throws, which drives the error path.
		ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/bad.mp3"), new IOException("unreadable"));
		service = Robolectric.buildService(AudioService.class).create().get();
		IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
		filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addAction(P + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver is registered on the service's own context, so it hears the service's local
		// broadcasts.
		LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				sent.add(intent);
			}
		}, filter);
		// A new playlist in every test, since trackEndFollowsRepeatMode changes repeatMode on it.
		playlist = build("/sdcard/a.mp3", "http://example.com/b.mp3");
	}

	private static Playlist build(String... uris) {
		// Titles, descriptions and types are index-aligned with uris, and only two titles are
		// given, so callers pass exactly two uris.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio425169", "Audio425169/playlist_82");
		builder.addTracks(uris, new String[] { "Track A", "Track B" }, new String[] { "", "" },
				new String[] { "FILE", "STREAM" });
		return builder.build();
	}

	private void send(String action, int index) {
		// The track index travels as an extra. Flags are 0 and the start id is 1.
		service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String last(String action, String extra) {
		String value = null;
		// The last match wins, so the result is the newest value, or null if no such broadcast was
		// sent.
		for (Intent intent : sent)
			if (intent.getAction().equals(P + "broadcast." + action))
				value = intent.getStringExtra(P + "extra." + extra);
		return value;
	}

	@Test
	public void playStartsTheTrackWithItsTitle() {
		service.setPlaylist(playlist);
		// Index 1 selects "Track B". Its 5000 ms duration and the foreground notification title
		// both come from that track.
		send(service.getPlayAction(), 1);
		assertEquals("Playing", last("STATE_CHANGED", "STATE"));
		assertEquals("Track B", last("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
		assertEquals(5000, service.getDuration());
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("Track B", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}

	@Test
	public void controlsMoveStateAndTrack() {
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 0);
		send(service.getPauseAction(), 0);
		assertEquals("Paused", last("STATE_CHANGED", "STATE"));
		send(service.getNextAction(), 0);
		assertEquals("Playing", last("STATE_CHANGED", "STATE"));
		assertEquals("Track B", service.getCurrentItem().title);
		send(service.getPreviousAction(), 0);
		assertEquals("Track A", last("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
		send(service.getStopAction(), 0);
		assertEquals("Stopped", last("STATE_CHANGED", "STATE"));
		// After stop, the position reads -1 rather than 0.
		assertEquals(-1, service.getCurrentPosition());
	}

	@Test
	public void trackEndFollowsRepeatMode() {
		// The repeat mode is set on the playlist itself before handing it to the service.
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 1);
		// Advancing 5001 ms passes the 5000 ms duration, so the track completes. With ALL_TRACKS
		// the last index, 1, wraps to 0 and playback continues.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5001));
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Playing, service.getState());

		// The same run with repeat OFF ends in Stopped instead of moving on.
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		send(service.getPlayAction(), 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5001));
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
	}

	@Test
	public void unplayableSourceEndsInError() {
		// The first track is the source that throws, so playing index 0 fails.
		service.setPlaylist(build("/sdcard/bad.mp3", "http://example.com/b.mp3"));
		send(service.getPlayAction(), 0);
		assertEquals("Stopped", last("STATE_CHANGED", "STATE"));
		// The error text is "Unable to play " followed by the track title.
		assertEquals("Unable to play Track A", last("ERROR", "ERROR_MESSAGE"));
	}

	@Test
	public void playIntentLoadsItsPlaylistThroughTheManager() {
		Intent load = Audio425169_PlaylistManager.createLoadIntent(service, "Audio425169_playlist.json");
		Intent play = new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 1)
				.putExtra(P + "extra.PLAYLIST_ID", "Audio425169")
				.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio425169_PlaylistManager.getKeyPrefix())
				.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(service, 1, load, 0));
		service.onStartCommand(play, 0, 1);
		// With a playlist id and a load intent, the service starts the manager's load instead of
		// playing at once.
		assertEquals(Audio425169_PlaylistManager.ACTION_LOAD, shadowOf(service.getApplication()).getNextStartedService().getAction());

		// The loaded playlist is handed over first; the PLAYLIST_LOADED broadcast with the
		// matching id then makes the service play TRACK_INDEX 1.
		AudioService.onPlaylistLoaded(playlist);
		LocalBroadcastManager.getInstance(service).sendBroadcast(new Intent(Audio425169_PlaylistManager.BROADCAST_PLAYLIST_LOADED)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra(Audio425169_PlaylistManager.EXTRA_PLAYLIST_ID, "Audio425169"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(playlist, service.getPlaylist());
		assertEquals("Playing", last("STATE_CHANGED", "STATE"));
		assertEquals("Track B", service.getCurrentItem().title);
	}
}
