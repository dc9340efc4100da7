package quavonix.anime.radio.ws;

/**
 * How the screens play their tracks; the screens read it from PodcastPreferences when they start.
 */
public enum PlaybackMode {
    STREAM
}
