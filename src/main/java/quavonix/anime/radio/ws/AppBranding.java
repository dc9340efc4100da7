package quavonix.anime.radio.ws;

import android.content.Context;

/**
 * The app's brand colour and name, used in the "listening to" share text.
 */
public class AppBranding {
    // The theme's colorPrimary, -1 if the theme has none.
    public static int getThemeColor(Context context) {
        return ThemeAttrs.getColor(context, R.attr.colorPrimary);
    }

    // The app's name; the brand colour does not change it.
    public static String getAppName(Context context, int themeColor) {
        return context.getString(R.string.app_name);
    }
}
