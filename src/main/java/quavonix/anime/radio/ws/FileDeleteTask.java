package quavonix.anime.radio.ws;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the file at the given path off the main thread and reports the result there. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Listener {
        void onFileDeleted(boolean deleted);
    }

    private final Listener listener;

    public FileDeleteTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onFileDeleted(deleted);
    }
}
