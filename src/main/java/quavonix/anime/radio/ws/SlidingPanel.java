/*
 * A LinearLayout that loads a fade animation with a duration set from XML, and sets itself to GONE
 * when that animation ends. It also defines a Parcelable SavedState that carries the panel's
 * visibility along with the base view state.
 */
package quavonix.anime.radio.ws;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    /**
     * Indicates how long the animation should take to complete
     */
    private int duration = 300;

    private boolean animating = false;

    /**
     * Animation used by the panel
     */
    private Animation slideAnimation;

    /**
     * Hides the panel once the animation ends.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationStart(Animation animation) {
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

        @Override
        public final void onAnimationEnd(Animation animation) {
            // GONE also takes the panel out of layout, not just out of sight.
            setVisibility(GONE);
        }
    };

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        slideAnimation = null;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // Reads the first attribute of the SlidingPanel styleable, and keeps 300 when it is
        // absent.
        duration = a.getInt(0, 300);
        a.recycle();

        // use default animation
        slideAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        // Replaces whatever duration the fade resource declares.
        slideAnimation.setDuration(duration);
        slideAnimation.setAnimationListener(animationListener);
    }

    /**
     * Writes the parent state first and then the visibility int; the constructor must read them
     * back in that same order.
     */
    static class SavedState extends View.BaseSavedState {
        int visibility;

        /**
         * Called by CREATOR.
         */
        private SavedState(Parcel in) {
            super(in);
            visibility = in.readInt();
        }

        /**
         * Write the view's state to the Parcel.
         */
        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        /**
         * Parcelable needs this static CREATOR field to rebuild SavedState from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
