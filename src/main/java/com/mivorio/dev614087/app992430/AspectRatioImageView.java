/*
 * Sizes an ImageView so its content keeps the drawable's intrinsic aspect ratio. The constructor
 * reads from XML which directions are free, an optional ancestor id and width/height ratios.
 * onMeasure first takes the available content box from the measure specs minus padding. It may
 * then shrink that box to a fraction of the named ancestor's size, derives a size from the
 * drawable's intrinsic dimensions, and hands exact specs to ImageView's own measurement. With no
 * drawable, no free direction, or non-positive intrinsic sizes, measurement falls back to
 * ImageView with the original specs.
 */
package com.mivorio.dev614087.app992430;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * Used when inflating from XML; delegates with no default style attribute.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Unset attributes fall back to the defaults below: no free direction, no ancestor, and
        // ratios of 1.0.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
                defStyle, 0);
        // freeDirections holds the free directions as flags: 1 = width, 2 = height
        widthDriven = (a.getInt(R.styleable.AspectRatioImageView_freeDirections, 0) & 1) == 1;
        heightDriven = (a.getInt(R.styleable.AspectRatioImageView_freeDirections, 0) & 2) == 2;
        // A value of -1 means no ancestor cap.
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // The TypedArray must be recycled once read; every field has been assigned by this point.
        a.recycle();
    }

    /**
     * Width-driven keeps the width spec and derives the height from it, and height-driven is the
     * reverse; with both set, the drawable is scaled to fit inside both bounds.
     */
    private final boolean widthDriven;
    private final boolean heightDriven;
    private final int parentId;
    /**
     * Fractions of the ancestor's size used as a cap; they are read as float and stored as double.
     */
    private final double widthRatio;
    private final double heightRatio;

    @Override
    protected void onMeasure(final int widthSpec, final int heightSpec) {
        final int widthMode = MeasureSpec.getMode(widthSpec);
        final int heightMode = MeasureSpec.getMode(heightSpec);
        final int widthSize = MeasureSpec.getSize(widthSpec);
        final int heightSize = MeasureSpec.getSize(heightSpec);

        final int paddingW = getPaddingLeft() + getPaddingRight();
        final int paddingH = getPaddingTop() + getPaddingBottom();

        // Bounds for the drawable itself, with padding excluded.
        double maxW = widthSize - paddingW;
        double maxH = heightSize - paddingH;
        // With both ratios at 1.0 the ancestor lookup is skipped entirely, even when parentId is
        // set.
        if(parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            double parentMaxW = 0.0;
            double parentMaxH = 0.0;
            // Walks up the parents and stops at the first one whose id equals parentId, or at the
            // window root, which is not a view.
            for(ViewParent parent = this.getParent(); parent instanceof View; parent = parent.getParent()) {
                View current = (View)parent;
                if(current.getId() == parentId) {
                    ViewGroup.LayoutParams layout = current.getLayoutParams();
                    if(layout != null) {
                        // An explicit pixel size in the layout params wins. MATCH_PARENT and
                        // WRAP_CONTENT are negative, so they fall through to the measured size,
                        // which may come from an earlier pass or be 0.
                        if(layout.width > 0) {
                            parentMaxW = layout.width * widthRatio - paddingW;
                        } else {
                            parentMaxW = current.getMeasuredWidth() * widthRatio - paddingW;
                        }
                        if(layout.height > 0) {
                            parentMaxH = layout.height * heightRatio - paddingH;
                        } else {
                            parentMaxH = current.getMeasuredHeight() * heightRatio - paddingH;
                        }
                        // A cap can only shrink a bound and is ignored when it is not positive.
                        // For example, an ancestor 1000 px wide with widthRatio 0.5 and padding 20
                        // gives 480, which replaces a maxW of 700.
                        if(parentMaxW > 0.0 && maxW > parentMaxW)
                            maxW = parentMaxW;
                        if(parentMaxH > 0.0 && maxH > parentMaxH)
                            maxH = parentMaxH;
                    }
                    break;
                }
            }
        }

        final Drawable drawable = getDrawable();
        if(drawable == null) {
            super.onMeasure(widthSpec, heightSpec);
            return;
        }

        if(widthDriven && heightDriven) {
            final double intrinsicW = drawable.getIntrinsicWidth();
            final double intrinsicH = drawable.getIntrinsicHeight();

            if(intrinsicW > 0 && intrinsicH > 0) {
                double wScale = Math.abs(maxW / intrinsicW);
                double hScale = Math.abs(maxH / intrinsicH);
                // An UNSPECIFIED direction (as the height in a vertical scroll) sets no bound, so
                // the other direction alone gives the scale; with neither bound it stays 1.
                if(widthMode == MeasureSpec.UNSPECIFIED)
                    wScale = heightMode == MeasureSpec.UNSPECIFIED ? 1.0 : hScale;
                if(heightMode == MeasureSpec.UNSPECIFIED)
                    hScale = wScale;
                // The smaller scale fits both bounds. For example, intrinsic 200x100 with maxW 400
                // and maxH 300 gives scales 2 and 3, so 2 is used and the content is 400x200
                // before padding.
                final double scale = Math.min(wScale, hScale);

                // Adding 0.5 before the int cast rounds the non-negative size to the nearest
                // pixel.
                final int desiredDrawableW = (int) (intrinsicW * scale + 0.5);
                final int desiredDrawableH = (int) (intrinsicH * scale + 0.5);

                super.onMeasure(
                        MeasureSpec.makeMeasureSpec(desiredDrawableW + paddingW, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(desiredDrawableH + paddingH, MeasureSpec.EXACTLY)
                );
            } else {
                super.onMeasure(widthSpec, heightSpec);
            }
        } else if(widthDriven) {
            final double intrinsicW = drawable.getIntrinsicWidth();

            if(intrinsicW > 0) {
                final double intrinsicH = drawable.getIntrinsicHeight();
                // The height follows the width bound at the drawable's ratio: maxW 300 with
                // intrinsic 200x100 gives 150, plus vertical padding, while the width spec passes
                // through unchanged.
                final double heightO = maxW * intrinsicH / intrinsicW;
                final int desiredH = (int) (heightO + 0.5);

                super.onMeasure(
                        widthSpec,
                        MeasureSpec.makeMeasureSpec(desiredH + paddingH, MeasureSpec.EXACTLY)
                );
            } else {
                super.onMeasure(widthSpec, heightSpec);
            }
        } else if(heightDriven) {
            final double intrinsicH = drawable.getIntrinsicHeight();

            if(intrinsicH > 0) {
                final double intrinsicW = drawable.getIntrinsicWidth();
                // This mirrors the width-driven case: the width comes from the height bound and
                // the height spec is kept.
                final double widthO = maxH * intrinsicW / intrinsicH;
                final int desiredW = (int) (widthO + 0.5);

                super.onMeasure(
                        MeasureSpec.makeMeasureSpec(desiredW + paddingW, MeasureSpec.EXACTLY),
                        heightSpec
                );
            } else {
                super.onMeasure(widthSpec, heightSpec);
            }
        } else {
            super.onMeasure(widthSpec, heightSpec);
        }
    }
}
