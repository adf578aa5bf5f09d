/*
 * Checks Playlist when built from each screen's array resources and when built from generated
 * arrays. For the screens, every track must be a titled and described asset that opens from the
 * assets folder. The helper playlist() builds lists of generated asset tracks, which the remaining
 * tests use to pin down shuffle order, next and previous under each repeat mode, and the handling
 * of indexes outside the list.
 */
package com.fenlatix.btslyricswallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fenlatix.btslyricswallpaper.Playlist.RepeatMode;
import com.fenlatix.btslyricswallpaper.Playlist.TrackAdvance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void eachScreenBuildsItsListDirectlyFromArraysAndAssets() throws Exception {
		String[] names = { "Audio425169/playlist_82", "Audio425223/playlist_1", "Audio440268/playlist_92" };
		int[][] arrays = {
				{ R.array.Audio425169_track_files, R.array.Audio425169_track_titles, R.array.Audio425169_track_descriptions, R.array.Audio425169_track_types },
				{ R.array.Audio425223_track_files, R.array.Audio425223_track_titles, R.array.Audio425223_track_descriptions, R.array.Audio425223_track_types },
				{ R.array.Audio440268_track_files, R.array.Audio440268_track_titles, R.array.Audio440268_track_descriptions, R.array.Audio440268_track_types } };
		for (int s = 0; s < names.length; s++) {
			int[] a = arrays[s];
			// Index 3 holds the types array and index 0 the files array; none of these screen
			// lists is expected to need expansion.
			assertFalse(Playlist.isExpandable(context, a[3], a[0]));
			Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
			builder.name = names[s];
			Playlist playlist = builder.fromResources(context, a[0], a[1], a[2], a[3]).build();
			assertTrue(playlist.size() >= 2);
			for (int i = 0; i < playlist.size(); i++) {
				AudioItem item = playlist.getItem(i);
				assertTrue(item.isAsset() && !item.title.isEmpty() && !item.description.isEmpty());
				// The screens open an asset track as folder + "/" + uri (with openFd: the .wav is stored).
				context.getAssets().open(playlist.folder + "/" + item.uri).close();
			}
		}
	}

	/**
	 * Tracks are named t0.wav, t1.wav and so on, with titles T0, T1 and so on, empty descriptions
	 * and type ASSET, under id "id" and name "name".
	 */
	private static Playlist playlist(int size, RepeatMode repeatMode) {
		String[] files = new String[size], titles = new String[size], descriptions = new String[size], types = new String[size];
		for (int i = 0; i < size; i++) {
			files[i] = "t" + i + ".wav";
			titles[i] = "T" + i;
			descriptions[i] = "";
			types[i] = "ASSET";
		}
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
		builder.repeatMode = repeatMode;
		return builder.addTracks(files, titles, descriptions, types).build();
	}

	@Test
	public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
		Playlist p = playlist(6, RepeatMode.OFF);
		p.setCurrentIndex(3);
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.shuffle();
		Set<Integer> played = new HashSet<>();
		// The starting track is counted by hand because moveToNext only reports the tracks after
		// it.
		played.add(3);
		while (p.moveToNext(TrackAdvance.MANUAL))
			assertTrue(played.add(p.getCurrentIndex()));
		assertEquals(6, played.size());
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		Playlist off = playlist(3, RepeatMode.OFF);
		assertTrue(off.moveToNext(TrackAdvance.MANUAL));
		// On a new list, next lands on index 0, and previous from the first track fails when
		// repeat is OFF.
		assertEquals(0, off.getCurrentIndex());
		assertFalse(off.moveToPrevious());
		off.setCurrentIndex(2);
		// At the last index with repeat OFF, an automatic next fails and the index stays at 2.
		assertFalse(off.moveToNext(TrackAdvance.AUTOMATIC));
		assertEquals(2, off.getCurrentIndex());

		Playlist all = playlist(3, RepeatMode.ALL_TRACKS);
		all.setCurrentIndex(2);
		// ALL_TRACKS wraps both ways: from index 2 next goes to 0, and from 0 previous goes back
		// to 2.
		assertTrue(all.moveToNext(TrackAdvance.AUTOMATIC));
		assertEquals(0, all.getCurrentIndex());
		assertTrue(all.moveToPrevious());
		assertEquals(2, all.getCurrentIndex());

		Playlist one = playlist(3, RepeatMode.ONE_TRACK);
		one.setCurrentIndex(1);
		// ONE_TRACK replays the same index on an automatic advance, while a manual next still
		// moves on and does not wrap past the last track.
		assertTrue(one.moveToNext(TrackAdvance.AUTOMATIC));
		assertEquals(1, one.getCurrentIndex());
		assertTrue(one.moveToNext(TrackAdvance.MANUAL));
		assertEquals(2, one.getCurrentIndex());
		assertFalse(one.moveToNext(TrackAdvance.MANUAL));
	}

	@Test
	public void indexesOutsideTheListGiveNothing() {
		Playlist p = playlist(2, RepeatMode.OFF);
		assertNull(p.getItem(-1));
		assertNull(p.getUri(2));
		p.setCurrentIndex(5);
		// An out-of-range index is not clamped; the current index reads back as -1, with no
		// current item.
		assertEquals(-1, p.getCurrentIndex());
		assertNull(p.getCurrentItem());
		assertFalse(p.isCurrentIndex(-1));
		// Lookup by uri compares the stored file string, so "t1.wav" is found at index 1.
		assertEquals(1, p.indexOfUri("t1.wav"));
		assertEquals(-1, p.indexOf(AudioItem.empty()));
		assertFalse(p.hasSameId(null));
	}
}
