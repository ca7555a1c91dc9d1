/*
 * An ImageView that sizes itself to keep its drawable's intrinsic aspect ratio. The constructor
 * reads the styled attributes once into final fields. onMeasure takes the available content box
 * from the measure specs minus padding. It may shrink that box to a fraction of a chosen
 * ancestor's size. Then it derives the missing dimension, or both, and hands EXACTLY specs to
 * ImageView's own measurement. When there is no drawable, no driving flag or no positive intrinsic
 * size, the parent's specs are passed through unchanged.
 */
package com.nordeto.hyunamusicofalbum;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean widthDriven;
    private final boolean heightDriven;
    private final int sourceViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // drivenBy is read as a bit mask: 1 gives width-driven only, 2 gives height-driven only, 3
        // gives both, and the default 0 gives neither, so onMeasure then defers to ImageView.
        widthDriven = ((attributes.getInt(R.styleable.AspectRatioImageView_drivenBy, 0) & 1) == 1);
        heightDriven = ((attributes.getInt(R.styleable.AspectRatioImageView_drivenBy, 0) & 2) == 2);
        // NO_ID means no ancestor; the fraction cap below is skipped then.
        sourceViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_sourceViewId, View.NO_ID);
        // Both ratios default to 1.0; when both stay 1.0 the ancestor search in onMeasure is
        // skipped even if an id is set.
        widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        attributes.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int paddingWidth = getPaddingLeft() + getPaddingRight();
        final int paddingHeight = getPaddingTop() + getPaddingBottom();
        // The spec size is used whatever the spec mode is; padding is taken off here so the ratio
        // math works on the content area, and it is added back when the final specs are built.
        double theoreticalWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double theoreticalHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
        
        // Limit the available size by a fraction of the ancestor view with the configured id
        if (sourceViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)){
            ViewParent parent = getParent();
            // The walk stops at the first ancestor whose id matches, or at the view root, which is
            // not a View, when none matches.
            while (parent instanceof View) {
            	View v = (View) parent;
				if (v.getId() == sourceViewId) {
				    ViewGroup.LayoutParams params = v.getLayoutParams();
				    if (params != null) {
					// A positive explicit layout size wins; MATCH_PARENT, WRAP_CONTENT or 0 fall
					// back to the ancestor's last measured size.
					double paramWidth = params.width > 0 ? params.width : v.getMeasuredWidth();
					double paramHeight = params.height > 0 ? params.height : v.getMeasuredHeight();
					// Example: an ancestor 1000 px wide with widthRatio 0.5 and 20 px of
					// horizontal padding gives a cap of 480.
					double compWidth = paramWidth * widthRatio - paddingWidth;
					double compHeight = paramHeight * heightRatio - paddingHeight;
	            	// The cap can only shrink the available size, never grow it, and a
	            	// non-positive cap is ignored.
	            	if ((compWidth > 0) && (theoreticalWidth > compWidth)) theoreticalWidth = compWidth;
            		if ((compHeight > 0) && (theoreticalHeight > compHeight)) theoreticalHeight = compHeight;
				    }
                    // The walk ends at the first match even when that ancestor has no layout
                    // params.
                    break;
                }
                parent = v.getParent();
            }
        }

        final Drawable drawable = getDrawable();

        if (drawable != null) {
            if (widthDriven && heightDriven) {
                final double intrinsicWidth = drawable.getIntrinsicWidth();
                final double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                	// The smaller scale fits the drawable inside the box: a 300x300 box and a
                	// 600x400 drawable give scales 0.5 and 0.75, so 0.5 is used and the result is
                	// 300x200 plus padding. abs keeps the scale non-negative if padding exceeded
                	// the spec size.
                	final double ratio = Math.min(Math.abs(theoreticalWidth / intrinsicWidth),
                								  Math.abs(theoreticalHeight / intrinsicHeight));
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int)((intrinsicWidth * ratio) + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int)((intrinsicHeight * ratio) + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
                } else {
                    // Drawables without an intrinsic size report -1, so they are measured
                    // normally.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (widthDriven) {
                final double intrinsicWidth = drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    // The width spec passes through unchanged and the height follows from it: an
                    // available width of 400 with a 200x100 drawable gives a height of 200 plus
                    // vertical padding.
                    super.onMeasure(
                        widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec((int) (0.5 + (theoreticalWidth * drawable.getIntrinsicHeight())
                            / intrinsicWidth) + paddingHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (heightDriven) {
                final double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    // This mirrors the width-driven case: the width is derived from the available
                    // height times intrinsic width over intrinsic height.
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int) (0.5 + (theoreticalHeight * drawable.getIntrinsicWidth())
                                / intrinsicHeight) + paddingWidth, MeasureSpec.EXACTLY),
                                        heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
