/*
 * Drives the five playlist IntentServices through their LOAD, SAVE, EXPAND and CANCEL actions and
 * checks the local broadcasts each one sends. Actions and broadcasts are namespaced by each
 * manager's tag under P, while extras share the X prefix. run() registers a receiver for the five
 * broadcast names, builds the service, hands it any earlier actions through onStartCommand, then
 * calls handleIntent and idles the main looper. Playlists pass between steps through each
 * manager's static setter and getter, so state carries over between run() calls within one test.
 */
package com.fenlatix.btslyricswallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String P = "com.fenlatix.btslyricswallpaper.";
	/**
	 * Prefix shared by every extra, such as X + "FILENAME".
	 */
	private static final String X = P + "PlaylistManager.extra.";
	private final Application context = RuntimeEnvironment.getApplication();
	/**
	 * Pairs of service class and tag; the tag is placed between P and ".PlaylistManager" to build
	 * that manager's action and broadcast names.
	 */
	private static final Object[][] MANAGERS = { { Audio425162_PlaylistManager.class, "Audio425162" },
			{ Audio425169_PlaylistManager.class, "Audio425169" }, { Audio425223_PlaylistManager.class, "Audio425223" },
			{ Audio440268_PlaylistManager.class, "Audio440268" },
			{ Audioplayer_1610933590_45172856e3_PlaylistManager.class, "Audioplayer_1610933590_45172856e3" } };

	/**
	 * Runs the manager's own onHandleIntent, after handing the same instance the actions in first
	 * as onStartCommand requests, and returns the broadcasts it sent, as NAME[:STATUS].
	 */
	private List<String> run(Class<? extends IntentService> manager, String tag, String action, Intent intent, String... first) {
		final List<String> received = new ArrayList<>();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				String status = i.getStringExtra(X + "STATUS");
				// Keeps the last dotted segment of the action, plus ":STATUS" when the status
				// extra is present: a PLAYLIST_NOT_LOADED broadcast with status STALE is recorded
				// as "PLAYLIST_NOT_LOADED:STALE".
				received.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1) + ((status != null) ? ":" + status : ""));
			}
		};
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
			filter.addAction(P + tag + ".PlaylistManager.broadcast." + name);
		// An intent filter must list every category an incoming intent carries, so this lets
		// broadcasts tagged CATEGORY_DEFAULT match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);
		broadcasts.registerReceiver(receiver, filter);
		intent.setAction(P + tag + ".PlaylistManager.action." + action);
		// create() runs onCreate only; the built intent is not handled until handleIntent below.
		IntentServiceController<? extends IntentService> service = Robolectric.buildIntentService(manager, intent).create();
		for (String earlier : first)
			service.get().onStartCommand(new Intent(P + tag + ".PlaylistManager.action." + earlier), 0, 1);
		// Calls onHandleIntent on the same instance with the intent given to buildIntentService.
		service.handleIntent();
		// LocalBroadcastManager delivers sendBroadcast through the main looper, so idling is
		// needed before unregistering or nothing is recorded.
		shadowOf(Looper.getMainLooper()).idle();
		broadcasts.unregisterReceiver(receiver);
		return received;
	}

	/** An EXPAND request with Audio425169's four track arrays. */
	private static Intent expandIntent() {
		// Extras carry the resource IDs of the four arrays, not their contents.
		return new Intent()
				.putExtra(X + "FILES_RES_ID", R.array.Audio425169_track_files)
				.putExtra(X + "TITLES_RES_ID", R.array.Audio425169_track_titles)
				.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio425169_track_descriptions)
				.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio425169_track_types);
	}

	@Test
	public void expandThenSaveThenLoadThroughTheManager() {
		Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(context);
		seed.name = "Audio425169/playlist_82";
		seed.id = P + "Audio425169";
		// The seed has only a name and id; EXPAND must fill its tracks from the arrays.
		Audio425169_PlaylistManager.setCurrentPlaylist(seed.build());
		Intent expand = expandIntent();
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), run(Audio425169_PlaylistManager.class, "Audio425169", "EXPAND", expand));
		Playlist expanded = Audio425169_PlaylistManager.getCurrentPlaylist();
		assertEquals(P + "Audio425169", expanded.id);
		// Audio425169's arrays give two tracks.
		assertEquals(2, expanded.size());
		// The screens apply their modes to the expanded list and save it at once.
		expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;

		Intent file = new Intent().putExtra(X + "FILENAME", "Audio425169_playlist.json");
		assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(Audio425169_PlaylistManager.class, "Audio425169", "SAVE", file));
		// Clearing the current playlist makes LOAD rebuild it from the saved file instead of
		// reusing the object in memory.
		Audio425169_PlaylistManager.setCurrentPlaylist(null);
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(Audio425169_PlaylistManager.class, "Audio425169", "LOAD", file));

		Playlist loaded = Audio425169_PlaylistManager.getCurrentPlaylist();
		// Id, track order, repeat mode and folder all survive the save and load round trip, and
		// the stored status reads back as FRESH.
		assertTrue(loaded.hasSameId(expanded) && loaded.hasSameOrder(expanded));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(expanded.folder, loaded.folder);
		assertEquals(PlaylistStatus.FRESH, Audio425169_PlaylistManager.readStatus(context));
	}

	@Test
	public void audio425162ExpandGivesTheArraysTracksOnce() {
		Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(context);
		seed.id = P + "Audio425162";
		Audio425162_PlaylistManager.setLoadedPlaylist(seed.build());
		Intent expand = expandIntent();
		run(Audio425162_PlaylistManager.class, "Audio425162", "EXPAND", expand);
		// A second EXPAND on the same playlist still reports PLAYLIST_EXPANDED, yet the size stays
		// at two, so expanding again adds no duplicate tracks.
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), run(Audio425162_PlaylistManager.class, "Audio425162", "EXPAND", expand));
		assertEquals(2, Audio425162_PlaylistManager.getLoadedPlaylist().size());
	}

	@Test
	public void everyManagerReportsAMissingStaleOrBrokenFileAsNotLoaded() throws Exception {
		// Each case is file content and expected status: null leaves no file (NOT_FOUND), a
		// timestamp of 0 counts as STALE, and unparsable text gives ERROR_LOADING.
		String[][] cases = { { null, "NOT_FOUND" }, { "{\"timestamp\":0}", "STALE" }, { "not json", "ERROR_LOADING" } };
		for (Object[] m : MANAGERS) {
			@SuppressWarnings("unchecked")
			Class<? extends IntentService> manager = (Class<? extends IntentService>) m[0];
			for (String[] c : cases) {
				// Removes the previous case's file so the null case really finds nothing.
				context.deleteFile("p.json");
				if (c[0] != null) {
					FileOutputStream out = context.openFileOutput("p.json", Context.MODE_PRIVATE);
					out.write(c[0].getBytes("UTF-8"));
					out.close();
				}
				Intent load = new Intent().putExtra(X + "FILENAME", "p.json");
				// The assertion message names the manager and the case, so a failure shows which
				// pair broke.
				assertEquals(m[1] + " " + c[1], Arrays.asList("PLAYLIST_NOT_LOADED:" + c[1]), run(manager, (String) m[1], "LOAD", load));
			}
		}
	}

	@Test
	public void everyManagerReportsAnExpandAfterACancelOnceAsCancelled() {
		Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(context);
		seed.id = P + "Audio425169";
		Playlist current = seed.build();
		Audio425162_PlaylistManager.setLoadedPlaylist(current);
		Audio425169_PlaylistManager.setCurrentPlaylist(current);
		Audio425223_PlaylistManager.setPlaylist(current);
		Audio440268_PlaylistManager.setCurrentPlaylist(current);
		// Each manager takes the same seed through its own setter, so every manager has a playlist
		// to expand.
		Audioplayer_1610933590_45172856e3_PlaylistManager.setCurrentPlaylist(current);
		for (Object[] m : MANAGERS) {
			@SuppressWarnings("unchecked")
			Class<? extends IntentService> manager = (Class<? extends IntentService>) m[0];
			// CANCEL is handed in through onStartCommand before EXPAND is handled, and each
			// manager must answer with a single ERROR broadcast with status CANCELLED_EXPANDING
			// and no PLAYLIST_EXPANDED.
			assertEquals((String) m[1], Arrays.asList("ERROR:CANCELLED_EXPANDING"), run(manager, (String) m[1], "EXPAND", expandIntent(), "CANCEL"));
		}
	}
}
