package quavonix.anime.radio.ws;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A banner ad source. AdHelper asks each enabled one to load a banner into a screen's ad container.
 */
public abstract class BannerHelperBase {
    protected abstract boolean isEnabled();

    protected abstract int getAdType();

    /** Puts a loaded ad view on screen; true when it is shown. */
    protected abstract boolean showBanner(Activity activity, View ad);

    /** Starts loading a banner into vAdContainer; true when a load was started. */
    public abstract boolean loadBanner(Activity activity, ViewGroup vAdContainer, int adHeight);
}
