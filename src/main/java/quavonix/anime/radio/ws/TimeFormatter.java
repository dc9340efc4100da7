package quavonix.anime.radio.ws;

/**
 * Formats a playback position for the time labels.
 */
public class TimeFormatter {
    // Milliseconds to "m:ss", e.g. 0 gives "0:00" and 75000 gives "1:15".
    public static String format(int ms) {
        int seconds = ms / 1000;
        int minutes = seconds / 60;
        seconds = seconds % 60;
        return minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
    }
}
