package com.fenlatix.btslyricswallpaper;

import android.content.Context;

/** The audio screens' player settings. */
public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/** There is one player, AudioService, so there is nothing to choose. */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
