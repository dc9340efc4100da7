/*
 * Checks the app's custom views and helpers, each built directly in Robolectric from attribute
 * sets made with buildAttributeSet. RecordingCanvas keeps the rectangles a view draws, so scrim
 * and divider drawing can be checked by position. FlagAdapter gives a RecyclerView one row per
 * boolean, and each row's holder answers DividerVisibility with its boolean. The other tests read
 * private fields through ReflectionHelpers to inspect an animation and Glide's settings, and place
 * views in a bare Activity when they need a window.
 */
package quavonix.anime.radio.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /** Keeps the rectangles drawn into it. */
    static class RecordingCanvas extends Canvas {
        /**
         * Each rectangle is stored as a new copy, so callers that reuse one Rect object do not
         * change what was recorded.
         */
        final List<Rect> rects = new ArrayList<>();

        @Override
        public void drawRect(Rect r, Paint paint) {
            rects.add(new Rect(r));
        }

        @Override
        public void drawRect(RectF r, Paint paint) {
            // Float edges are cast to int, which drops any fraction.
            rects.add(new Rect((int) r.left, (int) r.top, (int) r.right, (int) r.bottom));
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    private static int exactly(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    @Test
    public void aspectRatioImageViewMeasuresToTheDrawableRatio() {
        // fit set to "width|height" lets the view size both dimensions from the drawable's ratio.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "width|height").build();
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);

        int atMost300 = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST);
        view.measure(atMost300, atMost300);

        // A 200 by 100 drawable has a 2:1 ratio, so inside at most 300 by 300 the width is 300 and
        // the height is 300 × 100 / 200 = 150.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        // in a window, an id that names no ancestor ends the walk at the window's root
        attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "width|height")
                .addAttribute(R.attr.relativeTo, "@id/music_controls").addAttribute(R.attr.heightRatio, "0.5").build();
        view = new AspectRatioImageView(context, attrs);
        view.setImageDrawable(drawable);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        view.measure(atMost300, atMost300);

        // The walk up to the root still leaves the width at the 300 the spec allows.
        assertEquals(300, view.getMeasuredWidth());
    }

    @Test
    public void scrimInsetsLayoutsDrawTheScrimOverTheirInsets() {
        // #80000000 is a half-transparent black scrim, shared by all three layout types.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#80000000").build();
        ViewGroup[] layouts = {
                new ScrimInsetsFrameLayout(context, attrs),
                new ScrimInsetsLinearLayout(context, attrs),
                new ScrimInsetsRelativeLayout(context, attrs)};
        // as the window hands them over: the framework calls the layout's fitSystemWindows
        WindowInsets insets = new WindowInsets.Builder().setSystemWindowInsets(Insets.of(10, 20, 30, 40)).build();
        for (ViewGroup layout : layouts) {
            layout.measure(exactly(200), exactly(400));
            layout.layout(0, 0, 200, 400);
            layout.dispatchApplyWindowInsets(insets);
            RecordingCanvas canvas = new RecordingCanvas();
            layout.draw(canvas);

            // Four bands in a fixed order: top rows 0 to 20, bottom rows 400 − 40 = 360 to 400,
            // then the left 10 columns and the right columns 200 − 30 = 170 to 200, both spanning
            // only rows 20 to 360 so no corner is drawn twice.
            assertEquals(layout.getClass().getSimpleName(), 4, canvas.rects.size());
            assertEquals(new Rect(0, 0, 200, 20), canvas.rects.get(0));
            assertEquals(new Rect(0, 360, 200, 400), canvas.rects.get(1));
            assertEquals(new Rect(0, 20, 10, 360), canvas.rects.get(2));
            assertEquals(new Rect(170, 20, 200, 360), canvas.rects.get(3));
        }
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        // A single-row adapter, set before attaching, so the test can see it dropped.
        recycler.setAdapter(new FlagAdapter(true));
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        root.addView(recycler);
        assertNotNull(recycler.getAdapter());

        // Removing the view detaches it from the window, which is the moment it must release its
        // adapter.
        root.removeView(recycler);

        assertNull(recycler.getAdapter());
    }

    /** One item per flag; each holder's DividerVisibility answers its flag. */
    static class FlagAdapter extends RecyclerView.Adapter<FlagAdapter.Holder> {
        /**
         * Indexed by adapter position; its length is the item count.
         */
        final boolean[] flags;

        FlagAdapter(boolean... flags) {
            this.flags = flags;
        }

        static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerVisibility {
            boolean visible;

            Holder(View view) {
                super(view);
            }

            @Override
            public boolean isDividerVisible() {
                return visible;
            }
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = new View(parent.getContext());
            // Rows 50 px high, so all four fit in the 1000 px list and each gets a child view.
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
            return new Holder(view);
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            // Visibility is fixed at bind time from the flag at that position.
            holder.visible = flags[position];
        }

        @Override
        public int getItemCount() {
            return flags.length;
        }
    }

    @Test
    public void selectiveDividerDrawsOnlyWhereTheItemAsks() {
        // Built with null as its second argument and a vertical orientation.
        SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(context, null, LinearLayoutManager.VERTICAL);
        RecyclerView recycler = new RecyclerView(context);
        recycler.setLayoutManager(new LinearLayoutManager(context));
        recycler.addItemDecoration(decoration);
        recycler.setAdapter(new FlagAdapter(true, true, false, true));
        recycler.measure(exactly(100), exactly(1000));
        recycler.layout(0, 0, 100, 1000);

        RecordingCanvas canvas = new RecordingCanvas();
        // Called directly with a fresh State, so only this decoration's drawing is recorded.
        decoration.onDraw(canvas, recycler, new RecyclerView.State());

        // the first child never draws one; of the others, only those whose holder says so
        assertEquals(4, recycler.getChildCount());
        // With flags true, true, false and true, the first row is skipped and the third says no,
        // which leaves rows 1 and 3. Each divider's top equals the top of its row.
        assertEquals(2, canvas.rects.size());
        assertEquals(recycler.getChildAt(1).getTop(), canvas.rects.get(0).top);
        assertEquals(recycler.getChildAt(3).getTop(), canvas.rects.get(1).top);
    }

    @Test
    public void slidingPanelAnimatesForItsDurationThenHides() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build();
        SlidingPanel panel = new SlidingPanel(context, attrs);
        // The private slideAnimation field must carry the 500 ms read from the duration attribute.
        Animation animation = ReflectionHelpers.getField(panel, "slideAnimation");
        assertEquals(500, animation.getDuration());

        animation.setStartTime(0);
        // At 400 ms into a 500 ms run the animation is still going, so the panel stays visible.
        animation.getTransformation(400, new Transformation());
        assertEquals(View.VISIBLE, panel.getVisibility());
        // At 500 ms the animation reaches its end, and the panel must then be GONE.
        animation.getTransformation(500, new Transformation());

        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void glideIsBuiltWithGlideConfiguration() {
        // ManifestParser reads the GlideModule entries declared in the manifest; exactly one,
        // GlideConfiguration, must be there.
        List<GlideModule> modules = new ManifestParser(context).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);

        Glide glide = Glide.get(context);

        // Glide keeps the decode format in a private field, so it is read by reflection to confirm
        // ARGB_8888 was applied.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }
}
