package com.fenlatix.btslyricswallpaper;

/** How the audio screens play: through AudioService's MediaPlayer, which streams each source. */
public enum PlayerType {
	STREAM
}
