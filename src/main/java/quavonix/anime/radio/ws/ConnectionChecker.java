package quavonix.anime.radio.ws;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network and storage state for the cache. Callers pass no Context: AudioCacheService.onCreate
 * calls init with the application context first.
 */
public final class ConnectionChecker {
    private static Context context;

    public static void init(Context context) {
        ConnectionChecker.context = context.getApplicationContext();
    }

    private static NetworkInfo activeNetwork() {
        if (context == null) {
            return null;
        }

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    public static boolean isConnected() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected();
    }

    // Queued downloads are started again by the screens only on Wi-Fi.
    public static boolean canDownload() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    // Cached files can be checked only while the storage holding them is mounted.
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
