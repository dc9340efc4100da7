package quavonix.anime.radio.ws;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file: execute(uri). The listener gets null when the file
 * can't be read.
 */
public class MetadataTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public MetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }

    @Override
    protected void onCancelled() {
        listener.onCancelled();
    }
}
