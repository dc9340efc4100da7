/*
 * A no-op banner helper whose isEnabled, loadBanner and showBanner all return false and whose
 * getAdType returns 0, so no banner appears.
 */
package quavonix.anime.radio.ws;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NullBannerC extends BannerHelperBase {
    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final int getAdType() {
        return 0;
    }

    @Override
    protected final boolean showBanner(Activity activity, View ad) {
        return false;
    }

    @Override
    public final boolean loadBanner(Activity activity, ViewGroup vAdContainer, int adHeight) {
        return false;
    }
}
