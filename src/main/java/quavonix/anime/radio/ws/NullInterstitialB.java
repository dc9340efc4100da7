/*
 * A no-op interstitial whose getAdType returns AdNetwork.NONE and whose isEnabled, load, show and
 * isLoaded all return false; release does nothing.
 */
package quavonix.anime.radio.ws;

import android.app.Activity;

public final class NullInterstitialB extends InterstitialHelperBase {
    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final boolean load(Activity activity) {
        return false;
    }

    @Override
    protected final int getAdType() {
        return AdNetwork.NONE;
    }

    @Override
    protected final boolean show(Activity activity) {
        return false;
    }

    @Override
    protected final boolean isLoaded() {
        return false;
    }

    @Override
    protected final void release() {
    }
}
