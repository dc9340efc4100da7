/*
 * Measures an ImageView so that its size follows the drawable's intrinsic width-to-height ratio.
 * The constructor reads fit flags, two ratios and an ancestor id from styled attributes. onMeasure
 * starts from the space the measure specs offer, minus padding. It may shrink that space to a
 * fraction of a chosen ancestor's size, then derives an exact width, height or both from the
 * drawable and hands those specs to ImageView. With no drawable, no fit flag or a non-positive
 * intrinsic size, the original specs pass through unchanged.
 */
package quavonix.anime.radio.ws;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/** ImageView that sizes itself from the drawable's intrinsic aspect ratio.
 * 
 * The available size can be limited by the size of an ancestor view (given by id),
 * scaled by a width and a height ratio.
 */
public class AspectRatioImageView extends ImageView
{
    private final double     widthRatio;       /// Aspect ratio width component
    private final double     heightRatio;      /// Aspect ratio height component
    private final boolean    fitWidth;         /// Use width to calculate aspect ratio
    private final boolean    fitHeight;        /// Use height to calculate aspect ratio
    private final int        relativeToId;     /// Id of view's ancestor to calculate relative aspect ratio

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        final TypedArray styled_attrs = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        
        // Attribute index 0 is read as a bit set: bit 1 turns on fitWidth and bit 2 turns on
        // fitHeight, so a value of 3 fits both ways and 0 fits neither.
        fitWidth     = (styled_attrs.getInt(0, 0)          & 1) == 1;
        fitHeight    = (styled_attrs.getInt(0, 0)          & 2) == 2;
        // A missing id gives -1, which onMeasure reads as having no ancestor limit.
        relativeToId = styled_attrs.getResourceId(2, -1);
        widthRatio   = styled_attrs.getFloat(3, 1.0f);
        heightRatio  = styled_attrs.getFloat(1, 1.0f);
        
        styled_attrs.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        final int    width_mode  = MeasureSpec.getMode(widthMeasureSpec);
        final int    height_mode = MeasureSpec.getMode(heightMeasureSpec);
        final int    width       = MeasureSpec.getSize(widthMeasureSpec);
        final int    height      = MeasureSpec.getSize(heightMeasureSpec);

        // Calculate horizontal and vertical padding
        final int    pad_h       = getPaddingLeft() + getPaddingRight();
        final int    pad_v       = getPaddingTop() + getPaddingBottom();
        
        // Space for the image itself, without padding; padding is added back when the exact specs
        // are built.
        double       isx         = MeasureSpec.getSize(widthMeasureSpec) - pad_h;
        double       isy         = MeasureSpec.getSize(heightMeasureSpec) - pad_v;

        // The ancestor is only looked up when a ratio differs from 1.0, so an id with both ratios
        // at 1.0 has no effect.
        if (relativeToId != -1 && (widthRatio != 1.0 || heightRatio != 1.0))
        {
            // Find the ancestor view with the configured id
            View        parent = getParent() instanceof View ? (View) getParent() : null;
            
            while (parent != null)
            {
                // Only the nearest ancestor with this id counts and the loop ends there; if none
                // matches, the space stays as the specs gave it.
                if (parent.getId() == relativeToId)
                {   // Found it, get parent's layout information
                    ViewGroup.LayoutParams  parent_layout = parent.getLayoutParams();
                    
                    if (parent_layout != null)
                    {
                        // A fixed layout width (greater than zero) is preferred, while
                        // MATCH_PARENT and WRAP_CONTENT are negative and fall back to the measured
                        // width. Example: layout width 800, widthRatio 0.5 and horizontal padding
                        // 20 give a limit of 380.
                        double      pext = parent_layout.width > 0 ? parent_layout.width : parent.getMeasuredWidth();
                        
                        pext *= widthRatio;
                        pext -= pad_h;
                        
                        double      pexty = parent_layout.height > 0 ? parent_layout.height * heightRatio : parent.getMeasuredHeight() * heightRatio;
                        
                        pexty -= pad_v;
                        
                        // The limit only shrinks the space: isx 500 with a limit of 380 becomes
                        // 380, but a non-positive limit, as from an ancestor measured at 0, leaves
                        // isx unchanged.
                        if (pext > 0 && isx > pext)
                            isx = pext;
                        
                        if (pexty > 0 && isy > pexty)
                            isy = pexty;
                    }
                    
                    break;                    
                }
                
                final ViewParent next = parent.getParent();
                parent = next instanceof View ? (View) next : null;
            }
        }
        
        //
        // Size the view from the drawable's intrinsic aspect ratio
        //
        final Drawable  d = getDrawable();

        if (d != null)
        {
            if (fitWidth && fitHeight)
            {
                final double    dw = d.getIntrinsicWidth(); 
                final double    dh = d.getIntrinsicHeight();
    
                if (dw > 0 && dh > 0)
                {
                    // With both flags the smaller factor is used so the image fits both ways.
                    // Example: space 300 by 400 and a 200 by 100 drawable give factors 1.5 and 4,
                    // so the view becomes 300 by 150 plus padding; adding .5 before the int cast
                    // rounds to nearest.
                    final double  sfx = Math.abs(isx / dw);
                    final double  sfy = Math.abs(isy / dh);
                    final double  sf = Math.min(sfx, sfy);
                    
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (.5 + dw * sf) + pad_h, MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec((int) (.5 + dh * sf) + pad_v, MeasureSpec.EXACTLY));
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else if (fitWidth)
            {
                final double    dw = d.getIntrinsicWidth(); 
                final double    dh = d.getIntrinsicHeight();
    
                if (dw > 0)
                {
                    // Height follows the width while the width spec passes through: 300 wide with
                    // a 200 by 100 drawable gives 150 plus vertical padding.
                    final double  scale_height = isx * dh / dw;
                    
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (.5 + scale_height) + pad_v, MeasureSpec.EXACTLY));
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else if (fitHeight)
            {
                final double    dw = d.getIntrinsicWidth(); 
                final double    dh = d.getIntrinsicHeight();
    
                if (dh > 0)
                {
                    // Width follows the height the same way: 400 high with a 200 by 100 drawable
                    // gives 800 plus horizontal padding.
                    final double  scale_width = isy * dw / dh;
                    
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (.5 + scale_width) + pad_h, MeasureSpec.EXACTLY), heightMeasureSpec);
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
// EOF
