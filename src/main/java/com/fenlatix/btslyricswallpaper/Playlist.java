package com.fenlatix.btslyricswallpaper;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of AudioItems with a current index and the shuffle and repeat modes that steer
 * next and previous. Shuffling leaves the list as shown and draws a separate play order.
 * Built with PlaylistBuilder; stored as JSON by PlaylistLoader.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum BuildMode { AUTOMATIC }

	/** MANUAL is the user's skip; AUTOMATIC is the end of a track, which ONE_TRACK repeats. */
	public enum TrackAdvance { AUTOMATIC, MANUAL }

	/** Stable identity: the owning screen's class name, kept through expand, save and load. */
	public String id;
	public String name;
	/** Asset folder that ASSET track URIs are relative to; the builder takes the name if unset. */
	public String folder;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public BuildMode buildMode = BuildMode.AUTOMATIC;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	// Descriptive fields the managers carry across an expansion.
	public String author, genre, description, artwork, version, link, source, cacheKey, sortOrder;
	public boolean expanded;
	public List<AudioItem> tracks = new ArrayList<>();

	private int currentIndex = -1;
	/** Play order under SHUFFLE: positions in tracks, each once. */
	private int[] order;

	public int size() {
		return tracks.size();
	}

	public boolean isValidIndex(int index) {
		return (index >= 0) && (index < size());
	}

	/** Null for an index outside the list. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? tracks.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return (item != null) ? item.uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/** An index outside the list clears the current track (-1). */
	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && (index == currentIndex);
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < size(); i++)
			if (tracks.get(i).isSameAs(item))
				return i;
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < size(); i++)
			if (TextUtils.equals(tracks.get(i).uri, uri))
				return i;
		return -1;
	}

	/** Null, or a playlist with another id, gives false. */
	public boolean hasSameId(Playlist other) {
		return (other != null) && TextUtils.equals(id, other.id);
	}

	/** Same tracks in the same play order. */
	public boolean hasSameOrder(Playlist other) {
		if ((other == null) || (other.size() != size()))
			return false;
		for (int pos = 0; pos < size(); pos++)
			if (!tracks.get(trackAt(pos)).isSameAs(other.tracks.get(other.trackAt(pos))))
				return false;
		return true;
	}

	/**
	 * Draws a new play order holding every track once, with the current track first so that the
	 * tracks after it are all still to come.
	 */
	public void shuffle() {
		int n = size();
		order = new int[n];
		for (int i = 0; i < n; i++)
			order[i] = i;
		Random random = new Random();
		for (int i = n - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int t = order[i];
			order[i] = order[j];
			order[j] = t;
		}
		int pos = positionOf(currentIndex);
		if (pos > 0) {
			order[pos] = order[0];
			order[0] = currentIndex;
		}
	}

	/**
	 * Steps to the next track of the play order. AUTOMATIC under ONE_TRACK stays on the track; past
	 * the end only ALL_TRACKS wraps. With no current track the first of the order is taken.
	 * Returns false when there is no track to go on to.
	 */
	public boolean moveToNext(TrackAdvance advance) {
		if ((advance == TrackAdvance.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex))
			return true;
		return move(1);
	}

	/** Steps back in the play order; before the first track only ALL_TRACKS wraps to the last. */
	public boolean moveToPrevious() {
		return move(-1);
	}

	private boolean move(int step) {
		int n = size();
		if (n == 0)
			return false;
		int pos = isValidIndex(currentIndex) ? positionOf(currentIndex) + step : 0;
		if ((pos < 0) || (pos >= n)) {
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return false;
			pos = (pos + n) % n;
		}
		currentIndex = trackAt(pos);
		return true;
	}

	private boolean shuffled() {
		return (shuffleMode == ShuffleMode.SHUFFLE) && (order != null) && (order.length == size());
	}

	private int trackAt(int pos) {
		return shuffled() ? order[pos] : pos;
	}

	private int positionOf(int index) {
		if (!shuffled())
			return index;
		for (int pos = 0; pos < order.length; pos++)
			if (order[pos] == index)
				return pos;
		return -1;
	}

	/**
	 * Called by the screens before they compare their list with the service's. Playlists share no
	 * state, so there is nothing to bring into line.
	 */
	public static void checkConsistency() {
	}

	/**
	 * True when a track lies outside the app (a file, a stream or a live stream): such a list is
	 * built by the playlist manager in the background and kept as JSON. A list of assets only is
	 * built directly.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesResId);
		String[] files = res.getStringArray(filesResId);
		for (int i = 0; (i < types.length) && (i < files.length); i++)
			if (AudioItem.TrackType.valueOf(types[i]) != AudioItem.TrackType.ASSET)
				return true;
		return false;
	}

	/**
	 * Collects a playlist's fields and tracks; build() makes the Playlist. The four track arrays
	 * are parallel: file, title, description and track type of each track.
	 */
	public static class PlaylistBuilder {
		public String id;
		public String name;
		public String folder;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public BuildMode buildMode = BuildMode.AUTOMATIC;
		public String author, genre, description, artwork, version, link, source, cacheKey, sortOrder;
		public boolean expanded;
		public List<AudioItem> tracks = new ArrayList<>();

		/** Read by the manager's thread while the main thread may cancel. */
		private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

		/** The screens set id and name on the fields. */
		public PlaylistBuilder(Context context) {
		}

		public PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int typesResId) {
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
					res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
		}

		/** Appends one track per file. Arrays of unequal length make build() return null. */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			setState(PlaylistLoader.State.RUNNING);
			if ((titles.length != files.length) || (descriptions.length != files.length) || (types.length != files.length)) {
				setState(PlaylistLoader.State.FAILED);
				return this;
			}
			List<AudioItem> list = new ArrayList<>(tracks);
			for (int i = 0; (i < files.length) && !isCancelled(); i++)
				list.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(types[i])));
			tracks = list;
			return this;
		}

		/** Null when cancelled or when the track arrays did not match. */
		public Playlist build() {
			if (isCancelled() || (state == PlaylistLoader.State.FAILED))
				return null;
			Playlist p = new Playlist();
			p.id = id;
			p.name = name;
			p.folder = (folder != null) ? folder : name;
			p.shuffleMode = shuffleMode;
			p.repeatMode = repeatMode;
			p.buildMode = buildMode;
			p.author = author; p.genre = genre; p.description = description; p.artwork = artwork;
			p.version = version; p.link = link; p.source = source; p.cacheKey = cacheKey;
			p.sortOrder = sortOrder; p.expanded = expanded;
			p.tracks = new ArrayList<>(tracks);
			if (shuffleMode == ShuffleMode.SHUFFLE)
				p.shuffle();
			setState(PlaylistLoader.State.DONE);
			return isCancelled() ? null : p;
		}

		/** May be called from another thread while build() runs. */
		public void cancel() {
			state = PlaylistLoader.State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.State.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistLoader.State.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.State.RUNNING;
		}

		private void setState(PlaylistLoader.State next) {
			if (!isCancelled())
				state = next;
		}
	}

	/**
	 * Reads and writes a playlist as a JSON file in app storage: id, name, the two modes, the
	 * tracks and the time it was written. Loading has two steps: load reads the file and its
	 * timestamp, so the caller can judge its age before buildPlaylist makes the Playlist.
	 */
	public static class PlaylistLoader {
		public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/** The managers set CANCELLED from the main thread. */
		public volatile State state = State.PENDING;
		/** When the file was written, in ms since the epoch; set by load. */
		public long timestamp;

		private final Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
			this(null);
		}

		/** For save. */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** A missing file throws FileNotFoundException; an unreadable one IOException. */
		public void load(Context context, String filename) throws IOException {
			setState(State.RUNNING);
			try {
				InputStream in = context.openFileInput(filename);
				try {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					for (int n; (n = in.read(buffer)) > 0; )
						bytes.write(buffer, 0, n);
					json = new JSONObject(bytes.toString("UTF-8"));
					timestamp = json.getLong("timestamp");
				} finally {
					in.close();
				}
			} catch (JSONException e) {
				throw fail(new IOException(e));
			} catch (IOException e) {
				throw fail(e);
			}
			setState(State.DONE);
		}

		public Playlist buildPlaylist(Context context) throws IOException {
			try {
				PlaylistBuilder builder = new PlaylistBuilder(json.getString("id"), json.getString("name"));
				builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject t = tracks.getJSONObject(i);
					builder.tracks.add(new AudioItem(t.optString("uri", null), t.optString("title", null),
							t.optString("description", null), AudioItem.TrackType.valueOf(t.getString("type"))));
				}
				return builder.build();
			} catch (JSONException | IllegalArgumentException e) {
				throw fail(new IOException(e));
			}
		}

		public void save(Context context, String filename) throws IOException {
			setState(State.RUNNING);
			try {
				JSONObject out = new JSONObject();
				out.put("timestamp", System.currentTimeMillis());
				out.put("id", playlist.id);
				out.put("name", playlist.name);
				out.put("shuffleMode", playlist.shuffleMode.name());
				out.put("repeatMode", playlist.repeatMode.name());
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.tracks)
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("type", item.type.name()));
				out.put("tracks", tracks);
				OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					stream.write(out.toString().getBytes("UTF-8"));
				} finally {
					stream.close();
				}
			} catch (JSONException e) {
				throw fail(new IOException(e));
			} catch (IOException e) {
				throw fail(e);
			}
			setState(State.DONE);
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean hasError() {
			return state == State.FAILED;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		private IOException fail(IOException e) {
			setState(State.FAILED);
			return e;
		}

		private void setState(State next) {
			if (!isCancelled())
				state = next;
		}
	}
}
