/*
 * An ImageView that, during measurement, sizes itself so its drawable keeps its own
 * width-to-height proportion. The constructor reads four settings from XML attributes: an
 * adjust-mode bit field, an optional ancestor view id, and width and height ratios. onMeasure
 * first may shrink the space it can use to a fraction of that ancestor's size. It then picks a
 * scaling branch from the mode bits and passes exact MeasureSpecs to ImageView.onMeasure. When
 * there is no drawable, the drawable has no intrinsic size, or no mode bit is set, the incoming
 * specs are passed through unchanged.
 */
package com.mivorio.dev546104.app957956;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean adjustHeight;
    private final boolean adjustWidth;
    private final double heightRatio;
    private final int referenceViewId;
    private final double widthRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // adjustMode is read as a bit field: bit value 1 turns on height adjustment and bit value
        // 2 turns on width adjustment, so a value of 3 sets both flags.
        this.adjustHeight = (array.getInt(R.styleable.AspectRatioImageView_adjustMode, 0) & 1) == 1;
        this.adjustWidth = (array.getInt(R.styleable.AspectRatioImageView_adjustMode, 0) & 2) == 2;
        // -1 is the "no reference view" marker that onMeasure tests before walking the parent
        // chain.
        this.referenceViewId = array.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
        // Both ratios default to 1.0. When both are left at 1.0, onMeasure skips the
        // reference-view lookup altogether.
        this.widthRatio = (double) array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = (double) array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int dimension;
        double intrinsicWidth;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        // Padding is taken out of the space the drawable can use and added back when the exact
        // specs are built below, so the drawable fits inside the padding.
        double availableWidth = (double) (MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding);
        double availableHeight = (double) (MeasureSpec.getSize(heightMeasureSpec) - verticalPadding);
        // The ancestor cap applies only when a reference id is set and at least one ratio differs
        // from 1.0.
        if (this.referenceViewId != -1 && !(this.widthRatio == 1.0d && this.heightRatio == 1.0d)) {
            // Limit the available size to a fraction of the reference ancestor's size.
            for (ViewParent parent = getParent(); parent instanceof View; parent = parent.getParent()) {
                View view = (View) parent;
                if (view.getId() != this.referenceViewId) {
                    continue;
                } else {
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    if (layoutParams != null) {
                        // An explicit positive layout width wins over the measured width. For
                        // example, a reference width of 1000 with widthRatio 0.5 and 20 px of
                        // horizontal padding gives a cap of 480.
                        dimension = layoutParams.width > 0 ? layoutParams.width : view.getMeasuredWidth();
                        intrinsicWidth = (((double) dimension) * this.widthRatio) - ((double) horizontalPadding);
                        double cappedHeight = layoutParams.height > 0 ? ((((double) layoutParams.height) * this.heightRatio) - ((double) verticalPadding)) : ((((double) view.getMeasuredHeight()) * this.heightRatio) - ((double) verticalPadding));
                        // A cap is used only when it is positive and smaller than the current
                        // space, so the ratio can shrink the space but never grow it.
                        if (!(intrinsicWidth <= 0.0d || availableWidth <= intrinsicWidth)) {
                            availableWidth = intrinsicWidth;
                        }
                        if (!(cappedHeight <= 0.0d || availableHeight <= cappedHeight)) {
                            availableHeight = cappedHeight;
                        }
                    }
                    // The search ends at the first matching ancestor, even when it has no layout
                    // params and so gives no cap.
                    break;
                }
            }
        }
        Drawable drawable = getDrawable();
        if (drawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else if (this.adjustHeight && this.adjustWidth) {
            intrinsicWidth = (double) drawable.getIntrinsicWidth();
            double intrinsicHeight = (double) drawable.getIntrinsicHeight();
            // Drawable.getIntrinsicWidth and getIntrinsicHeight return -1 when a drawable has no
            // intrinsic size, so that case falls back to the default measurement.
            if (intrinsicWidth <= 0.0d || intrinsicHeight <= 0.0d) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // One scale factor, the smaller of the two fits, is applied to both sides. For
            // example, a 200x100 drawable in a 400x400 space gives factors 2 and 4, so the size
            // becomes 400x200. Math.abs keeps the factor positive when padding is larger than the
            // spec size.
            intrinsicWidth = Math.min(Math.abs(availableWidth / intrinsicWidth), Math.abs(availableHeight / intrinsicHeight)) * ((double) drawable.getIntrinsicWidth());
            intrinsicHeight *= Math.min(Math.abs(availableWidth / ((double) drawable.getIntrinsicWidth())), Math.abs(availableHeight / ((double) drawable.getIntrinsicHeight())));
            // Adding 0.5 before the int cast rounds to the nearest pixel.
            super.onMeasure(MeasureSpec.makeMeasureSpec(((int) (intrinsicWidth + 0.5d)) + horizontalPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(((int) (intrinsicHeight + 0.5d)) + verticalPadding, MeasureSpec.EXACTLY));
        } else if (this.adjustHeight) {
            dimension = drawable.getIntrinsicWidth();
            if (dimension > 0) {
                // The height follows from the width. For example, a 200x100 drawable with 300 px
                // of width becomes 150 px high plus vertical padding, and the width spec is passed
                // through unchanged.
                dimension = ((int) (((((double) drawable.getIntrinsicHeight()) * availableWidth) / ((double) dimension)) + 0.5d)) + verticalPadding;
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(dimension, MeasureSpec.EXACTLY));
                return;
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else if (this.adjustWidth) {
            dimension = drawable.getIntrinsicHeight();
            if (dimension <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // The width follows from the height. For example, a 200x100 drawable with 50 px of
            // height becomes 100 px wide plus horizontal padding, and the height spec is kept.
            dimension = ((int) (((((double) drawable.getIntrinsicWidth()) * availableHeight) / ((double) dimension)) + 0.5d)) + horizontalPadding;
            super.onMeasure(MeasureSpec.makeMeasureSpec(dimension, MeasureSpec.EXACTLY), heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
