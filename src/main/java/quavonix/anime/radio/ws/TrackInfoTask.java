package quavonix.anime.radio.ws;

import android.os.AsyncTask;

/**
 * Base of the track-info tasks (StreamInfoTask, and through TagTask AssetInfoTask and
 * MetadataTask), so a screen keeps the running one in one field and stops it with cancel(true).
 * A cancelled task hands no result to its listener.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
