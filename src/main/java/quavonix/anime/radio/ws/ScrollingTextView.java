/*
 * A TextView that always reports itself focused and drops focus-loss events. TextView behaviour
 * that depends on focus, such as marquee scrolling, therefore keeps running while other views hold
 * focus.
 */
package quavonix.anime.radio.ws;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {


    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returning true unconditionally makes TextView treat this view as focused even when another
     * view has focus.
     */
    @Override
    public boolean isFocused() {
        return true;
    }

    /**
     * Losses of window focus are swallowed, so TextView never sees the window lose focus.
     */
    @Override
    public void onWindowFocusChanged(boolean focused) {
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }

    /**
     * Only focus gains reach TextView; losses are dropped, so its focused state is never turned
     * off.
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

}
