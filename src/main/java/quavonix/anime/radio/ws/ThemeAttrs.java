package quavonix.anime.radio.ws;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Theme look-ups the screens use to tint the toolbar and the playback controls.
 */
public class ThemeAttrs {
    // The resource id a theme attribute points at (e.g. R.attr.toolbar_theme), 0 if it has none.
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        return value.resourceId;
    }

    // The context seen through a theme overlay such as the toolbar's theme.
    public static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    // The primary text colour of a (themed) context.
    public static int getTextColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary);
    }

    // The secondary text colour of a (themed) context, or defaultColor if it has none.
    public static int getSecondaryColor(Context themed, int defaultColor) {
        return getColor(themed, android.R.attr.textColorSecondary, defaultColor);
    }

    // The colour a theme attribute names (a colour or a colour state list), -1 if it has none.
    public static int getColor(Context context, int attr) {
        return getColor(context, attr, -1);
    }

    private static int getColor(Context context, int attr, int defaultColor) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, defaultColor);
        } finally {
            a.recycle();
        }
    }
}
