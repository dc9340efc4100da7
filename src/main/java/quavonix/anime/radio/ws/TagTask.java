/*
 * Runs a MediaMetadataRetriever on the task's worker thread. Subclasses only choose the source
 * through setSource. The result goes to the listener on the main thread, or onCancelled goes there
 * instead after cancellation.
 */
package quavonix.anime.radio.ws;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Base of AssetInfoTask and MetadataTask: reads title, artist, album and year of the file that
 * setSource points the retriever at. The listener gets null when the file can't be read.
 */
abstract class TagTask<Source> extends TrackInfoTask<Source, TrackInfo> {
    private final TrackInfoListener listener;

    TagTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    abstract void setSource(MediaMetadataRetriever retriever, Source source);

    @Override
    protected TrackInfo doInBackground(Source... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setSource(retriever, sources[0]);
            TrackInfo info = new TrackInfo();
            // extractMetadata returns null for a missing tag, so any field may be null while the
            // TrackInfo itself is not.
            info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // Frees the retriever on both the success and the failure path. Its IOException is
                // only logged, so the result is kept.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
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
