/*
 * Reserves space for, and draws, a divider before each RecyclerView item whose view holder asks
 * for one through DividerVisibility. Holders that do not implement it use drawByDefault, which
 * defaults to false. getItemOffsets and onDraw both ask shouldDrawDivider, so the space they
 * reserve and the line they draw are for the same items. getItemOffsets also adds edgePadding
 * before the first content item and after the last item. The orientation is checked once in the
 * constructor and picks the vertical or horizontal branch of both methods.
 */
package quavonix.anime.radio.ws;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * Each list item implementing DividerVisibility decides whether to draw decorator or not.
 * <p>Orientation: LinearLayoutManager.VERTICAL or LinearLayoutManager.HORIZONTAL</p>
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;
    private int orientation;
    private boolean hasHeader;
    private boolean drawByDefault;
    private int basePadding;
    private int edgePadding;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // Reads the theme's listDivider drawable, and the array is recycled right after.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();

        // Only the two LinearLayoutManager constants are valid, because every later branch tests
        // against VERTICAL and treats anything else as horizontal.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }


        this.orientation = orientation;

        // With a header, position 0 is the header, so the first content item is position 1.
        hasHeader = true;

        Resources resources = context.getResources();
        basePadding = resources.getDimensionPixelOffset(R.dimen.material_padding);
        // The outer padding at the list ends starts equal to the spacing between items.
        edgePadding = basePadding;
    }

    /**
     * The holder's own answer wins; any other holder type gets drawByDefault.
     */
    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);

        if (holder instanceof DividerVisibility) {
            return ((DividerVisibility) holder).isDividerVisible();
        }

        return drawByDefault;
    }

    public interface DividerVisibility {
        boolean isDividerVisible();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);
        parent.getAdapter().getItemCount();
        // Index of the first content item: 1 with a header, 0 without.
        int first = hasHeader ? 1 : 0;

        int top = 0;
        int bottom = 0;

        // The else-if means an item that is both first and last, for example position 1 in a list
        // of 2 with a header, gets only the top edge padding.
        if (position == first) {
            top = edgePadding;
        } else if (position == parent.getAdapter().getItemCount() - 1) {
            bottom = edgePadding;
        }


        // Position 0 never gets divider space. With a 2 px divider, basePadding 16 and edgePadding
        // 16, position 1 gets a top inset of 2 + 16 + 16 = 34.
        if (position > 0 && shouldDrawDivider(view, parent)) {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, divider.getIntrinsicHeight() + basePadding + top, 0, bottom);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                // In horizontal mode the leading space goes on the left and the trailing edge
                // padding on the right.
                outRect.set(divider.getIntrinsicWidth() + basePadding + top, 0, bottom, 0);
            }
        } else {
            // Items without a divider still keep any edge padding.
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, top, 0, bottom);
            } else {
                outRect.set(top, 0, bottom, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            // draw divider horizontally
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();
            int childCount = parent.getChildCount();

            int diw = divider.getIntrinsicHeight();
            // Starts at child index 1, so the first attached child gets no line, whatever adapter
            // position it holds.
            for (int i = 1; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // The line starts at the child's top edge minus its top margin, plus its
                    // translation rounded to the nearest pixel, so it moves with item animations.
                    int divTop = child.getTop() - params.topMargin + (int)(child.getTranslationY() + 0.5f);

                    divider.setBounds(left, divTop, right, divTop + diw);
                    divider.draw(canvas);
                }
            }
        } else {
            // draw divider vertically
            int top = parent.getPaddingTop();
            int bottom = parent.getHeight() - parent.getPaddingBottom();
            int childCount = parent.getChildCount();

            int diw = divider.getIntrinsicWidth();
            for (int i = 1; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Same as the vertical case, but along the x axis, using the left margin and
                    // the translation on x.
                    int divLeft = child.getLeft() - params.leftMargin + (int)(child.getTranslationX() + 0.5f);

                    divider.setBounds(divLeft, top, divLeft + diw, bottom);
                    divider.draw(canvas);
                }
            }
        }
    }
}
