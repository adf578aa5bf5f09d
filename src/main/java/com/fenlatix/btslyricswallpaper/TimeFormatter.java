package com.fenlatix.btslyricswallpaper;

import java.util.Locale;

/**
 * Playback times as the audio screens show them.
 */
public class TimeFormatter {

    /** Milliseconds as minutes and seconds, m:ss, e.g. 75000 as "1:15". */
    public static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
