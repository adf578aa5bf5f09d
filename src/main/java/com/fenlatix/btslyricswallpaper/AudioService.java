package com.fenlatix.btslyricswallpaper;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The player service. For now only what the playlist code refers to: the playback state a
 * Playlist carries, and the hooks the playlist managers call from their worker thread.
 */
public class AudioService extends Service {

	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	/**
	 * A fresh playlist was read from its file. No player holds a playlist yet, so there is nothing
	 * to hand it to.
	 */
	static void onPlaylistLoaded(Playlist playlist) {
	}

	/** The given (pre-expansion) playlist was expanded. Nothing holds it yet, as above. */
	static void onPlaylistExpanded(Playlist playlist) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
