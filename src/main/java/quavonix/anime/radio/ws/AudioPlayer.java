package quavonix.anime.radio.ws;

import android.media.MediaPlayer;

/**
 * The MediaPlayer AudioService plays through. It also tells which controls the loaded source
 * supports: only a prepared source with a known length can seek (a live stream has none).
 */
public class AudioPlayer extends MediaPlayer {
    public enum PlayerFeature { SEEK_TO }

    /** Set by AudioService once the source is prepared; reset() clears it. */
    boolean prepared;

    public boolean isFeatureEnabled(PlayerFeature feature) {
        return prepared && (getDuration() > 0);
    }

    @Override
    public void reset() {
        prepared = false;
        super.reset();
    }
}
