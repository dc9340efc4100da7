package quavonix.anime.radio.ws;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file: execute(uri). The listener gets null when the file
 * can't be read.
 */
public class MetadataTask extends TagTask<String> {
    public MetadataTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, String uri) {
        retriever.setDataSource(uri, new HashMap<String, String>());
    }
}
