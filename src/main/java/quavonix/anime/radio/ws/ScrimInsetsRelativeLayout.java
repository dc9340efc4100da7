/*
 * A RelativeLayout that stores the system window insets given to fitSystemWindows rather than
 * applying them as padding, then paints a scrim drawable over the four inset strips on top of its
 * children. Its drawable comes from the first attribute of the ScrimInsetsFrameLayout styleable,
 * and drawing stays off until insets arrive and a drawable exists. Attach and detach set and clear
 * the drawable's callback.
 */
package quavonix.anime.radio.ws;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {

    private Drawable scrimDrawable;

    private Rect insets;
    private Rect scrimRect = new Rect();
    private InsetsCallback insetsCallback;

    public interface InsetsCallback {

    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);

        if (a == null) {
            return;
        }

        // The first attribute of the styleable supplies the scrim. If it is not set the value is
        // null, and draw then paints nothing extra.
        scrimDrawable = a.getDrawable(0);
        a.recycle();

        // Drawing is off until fitSystemWindows supplies insets.
        setWillNotDraw(true);
    }

    /**
     * The scrim is painted after super.draw so it overlays the children, and translating by the
     * scroll offset pins it to the visible edges. Top and bottom strips take the full width, while
     * the sides fill only the gap between them. Example: height 1920 with top 63 and bottom 126
     * gives side strips from 63 to 1794.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int sc = canvas.save();
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimRect.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimRect);
            scrimDrawable.draw(canvas);

            // Bottom
            scrimRect.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimRect);
            scrimDrawable.draw(canvas);

            // Left
            scrimRect.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimRect);
            scrimDrawable.draw(canvas);

            // Right
            scrimRect.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimRect);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {

        // A copy is kept so that later edits to the passed Rect do not shift the strips. Returning
        // true without calling super consumes the insets without padding the children.
        this.insets = new Rect(insets);
        // Drawing is re-enabled only when a drawable exists.
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    /**
     * The view becomes the drawable's callback only while it is attached, so redraw requests reach
     * it, and clearing the callback on detach drops the drawable's reference to the view.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (scrimDrawable != null) {
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback listener) {
        insetsCallback = listener;
    }
}
