package quavonix.anime.radio.ws;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live station's statistics: execute(streamUrl) asks <scheme>://<host>:<port>/7.html of
 * the stream's server for its SHOUTcast v1 status line "current,status,peak,max,unique,bitrate,
 * song title" and hands it over as a DownloadResult. When the page can't be read the listener
 * first gets onDownloadError(streamUrl, -1), when it makes no sense onDownloadError(streamUrl, -3),
 * then DownloadResult.empty().
 */
public class StreamInfoTask extends TrackInfoTask<String, DownloadResult> {

    /** Receives a StreamInfoTask's result on the main thread. */
    public interface DownloadListener {
        /** The status page of url's server could not be read (-1) or understood (-3). */
        default void onDownloadError(String url, int code) {
        }

        /** Called once with the statistics, or with DownloadResult.empty() on failure. */
        void onDownloadComplete(DownloadResult result);

        /** Called instead of onDownloadComplete when the task was cancelled. */
        default void onCancelled() {
        }
    }

    private final DownloadListener listener;
    private String url;
    private int errorCode;

    public StreamInfoTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                    stream.getHost(), stream.getPort(), "/7.html").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // SHOUTcast v1 servers send the status page to browsers only, a stream to the rest.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + connection.getResponseCode());
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) > 0)
                    body.write(buffer, 0, count);
                page = body.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = -1;
            return DownloadResult.empty();
        }
        DownloadResult result = parse(page);
        if (result == null) {
            errorCode = -3;
            return DownloadResult.empty();
        }
        return result;
    }

    /** The status line between <body> and </body>, or null when the page holds none. */
    static DownloadResult parse(String page) {
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start < 0 || end < start)
            return null;
        String[] fields = page.substring(start + 6, end).split(",", 7);
        if (fields.length < 7)
            return null;
        DownloadResult result = new DownloadResult();
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        result.songTitle = fields[6];
        return result;
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (errorCode != 0)
            listener.onDownloadError(url, errorCode);
        listener.onDownloadComplete(result);
    }

    @Override
    protected void onCancelled() {
        listener.onCancelled();
    }
}
