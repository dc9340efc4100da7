package quavonix.anime.radio.ws;

/**
 * Receives the tags read by AssetInfoTask or MetadataTask, on the main thread.
 */
public interface TrackInfoListener {
    /** Called once with the tags, or with null when the file could not be read. */
    void onTrackInfo(TrackInfo trackInfo);

    /** Called instead of onTrackInfo when the task was cancelled. */
    default void onCancelled() {
    }
}
