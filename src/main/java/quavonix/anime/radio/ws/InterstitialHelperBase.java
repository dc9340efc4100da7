package quavonix.anime.radio.ws;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * A full-screen ad source. The static pause state is shared by all of them: while an ad is shown,
 * the receiver records the item the audio service reports as paused, so the close can resume it.
 */
public abstract class InterstitialHelperBase {
    static Context activeContext;
    static boolean audioServiceExists;
    static LocalBroadcastManager broadcastManager;
    static boolean pauseRequested;
    static AudioItem pausedAudioItem;

    private static final BroadcastReceiver pauseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the pause that show() asked for is recorded.
            if (pauseRequested) {
                pausedAudioItem = intent.getParcelableExtra("quavonix.anime.radio.ws.extra.AUDIO_ITEM");
                pauseRequested = false;
            }
        }
    };

    protected abstract int getAdType();

    protected abstract boolean isEnabled();

    protected abstract boolean load(Activity activity);

    protected abstract boolean show(Activity activity);

    protected abstract boolean isLoaded();

    protected abstract void release();

    /** Drops a stale ad so the next load starts afresh; the disabled helpers hold none. */
    protected void reset() {
    }

    protected void notifyAdClosed() {
        Log.d("InterstitialHelperBase", "Ad closed, network " + getAdType());
    }

    protected void notifyAdFailed() {
        Log.w("InterstitialHelperBase", "Ad failed to load, network " + getAdType());
    }

    static void registerPauseReceiver() {
        broadcastManager.registerReceiver(pauseReceiver, new IntentFilter("quavonix.anime.radio.ws.broadcast.PAUSED"));
    }

    static void unregisterPauseReceiver() {
        broadcastManager.unregisterReceiver(pauseReceiver);
    }
}
