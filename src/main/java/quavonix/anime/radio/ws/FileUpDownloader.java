/*
 * Copies an HTTP response body into a local file after checking its status and MIME type,
 * reporting progress to a caller-supplied callback. The callback is called in order: setTotalBytes
 * once, getProgressStep once, then onProgress during the copy, and a true return from onProgress
 * stops the copy quietly. Any copy that does not reach end of stream deletes the target file, and
 * the connection is disconnected on every path.
 */
package quavonix.anime.radio.ws;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/** Copies a remote file over HTTP into a local file, reporting progress to a callback. */
public class FileUpDownloader {
    public interface ProgressCallback {
        void setTotalBytes(long totalBytes);

        int getProgressStep();

        // Returns true to cancel the transfer.
        boolean onProgress(long progressBytes);
    }

    /**
     * Throws on an HTTP error status or a refused MIME type. A cancelled or failed transfer leaves
     * no partial file behind.
     */
    public static void download(String fromUri, File to, String acceptHeader, Collection<String> rejectMime, ProgressCallback cb) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();

        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }

            int code = connection.getResponseCode();

            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }

            String mime = connection.getContentType();

            // Parameters are stripped and case folded before the lookup, so "Text/HTML;
            // charset=UTF-8" is checked as "text/html"; rejectMime entries must therefore be
            // lowercase.
            if (mime != null && rejectMime != null && rejectMime.contains(mime.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable MIME type " + mime + ": " + fromUri);
            }

            cb.setTotalBytes(connection.getContentLength());
            long step = cb.getProgressStep();
            long bytes = 0;
            long nextReport = step;
            boolean complete = false;

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                byte[] buffer = new byte[8192];
                int n;

                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    bytes += n;

                    // The threshold moves one step per report, so a read crossing several
                    // thresholds reports only once; a step of 0 or less reports after every read.
                    if (bytes >= nextReport) {
                        nextReport += step;

                        if (cb.onProgress(bytes)) {
                            // Cancelling returns without an exception, but complete stays false,
                            // so the partial file is deleted.
                            return;
                        }
                    }
                }

                complete = true;
            } finally {
                if (!complete) {
                    to.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
