/*
 * Sizes an ImageView so its drawable keeps its aspect ratio. The adjust attribute, read once in
 * the constructor, picks whether width, height or both follow the drawable's proportions.
 * onMeasure first takes the space offered by the parent's measure specs, minus padding. It can
 * shrink that space to a fraction of a chosen ancestor's size, then turns it into EXACTLY specs
 * that it hands to ImageView.onMeasure. With no drawable, or a drawable with no intrinsic size on
 * the side used, measuring falls back to the default.
 */
package com.solmetix.laguminang.terbaru;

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
     * Bit 0x1 of the adjust attribute, so adjust values 1 and 3 set it; when set, height is
     * derived from width.
     */
    private final boolean useWidthRatio;
    /**
     * Bit 0x2 of the adjust attribute, so adjust values 2 and 3 set it; when set, width is derived
     * from height.
     */
    private final boolean useHeightRatio;
    private final double widthFactor;
    private final double heightFactor;
    /**
     * Id of an ancestor whose size caps this view; -1 when the attribute is absent, which turns
     * the ancestor lookup off.
     */
    private final int ratioViewId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The TypedArray must be recycled once the values are copied into the final fields, which
        // happens just below.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        useWidthRatio   = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x00000001) == 0x00000001);
        useHeightRatio  = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x00000002) == 0x00000002);
        ratioViewId     = a.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, -1);
        widthFactor     = a.getFloat(R.styleable.AspectRatioImageView_widthFactor, 1.0f);
        heightFactor    = a.getFloat(R.styleable.AspectRatioImageView_heightFactor, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        int pH = getPaddingLeft() + getPaddingRight();
        int pV = getPaddingTop() + getPaddingBottom();

        // Effective content size: the spec size minus padding, kept as double so the ratio maths
        // does not truncate early.
        double eW = widthSpecSize - pH;
        double eH = heightSpecSize - pV;

        // if a ratio view id is defined, get the dimensions of that view, and calculate our effective width
        // and height by multiplying view measurements with specified factors.
        //
        if ((ratioViewId != -1) && ((widthFactor != 1.0) || (heightFactor != 1.0))){
            ViewParent parent = this.getParent();
            // Walks up the ancestors and stops at the first whose id matches; with no match, eW
            // and eH stay as they are.
            while (parent instanceof View) {
                View v = (View) parent;
                if (v.getId() == ratioViewId) {

                    ViewGroup.LayoutParams lp = v.getLayoutParams();
                    if (lp != null) {

                        // A positive layout width is a fixed size and is used as is; MATCH_PARENT
                        // and WRAP_CONTENT are negative, so those use the measured width. Example:
                        // measured width 1000, widthFactor 0.5, padding 20 gives eWr 480, and an
                        // offered eW of 600 shrinks to 480.
                        double rW = (lp.width > 0 ? lp.width : v.getMeasuredWidth());
                        double eWr = (rW * widthFactor) - pH;

                        double rH = (lp.height > 0 ? lp.height : v.getMeasuredHeight());
                        double eHr = (rH * heightFactor) - pV;

                        // The ancestor can only shrink the space, never grow it, and a
                        // non-positive result is ignored.
                        if ((eWr > 0) && (eW > eWr)) {
                            eW = eWr;
                        }

                        if ((eHr > 0) && (eH > eHr)) {
                            eH = eHr;
                        }
                    }
                    // Stops at the first matching ancestor even if it has no layout params.
                    break;
                }
                parent = parent.getParent();
            }
        }

        Drawable mD = getDrawable();
        if (mD != null) {

            // if both width and height must be adjusted
            //
            if (useWidthRatio && useHeightRatio) {

                double mW = mD.getIntrinsicWidth();
                double mH = mD.getIntrinsicHeight();

                // if both width and height are > 0 adjust both
                //
                if ((mW > 0) && (mH > 0)) {

                    // The drawable is scaled to fit inside both bounds. Example: drawable 200x100
                    // in 300x300 gives factors 1.5 and 3; the minimum, 1.5, yields 300x150 plus
                    // padding. An UNSPECIFIED side, as in a scroll container, bounds nothing.
                    double factorW = Math.abs(eW/mW);
                    double factorH = Math.abs(eH/mH);

                    // Width-only UNSPECIFIED falls to factorH; when both sides are UNSPECIFIED,
                    // factorW is used.
                    double factor = heightMode == MeasureSpec.UNSPECIFIED ? factorW
                            : widthMode == MeasureSpec.UNSPECIFIED ? factorH : Math.min(factorW, factorH);

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) ((mW * factor) + 0.5) + pH, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) ((mH * factor) + 0.5) + pV, MeasureSpec.EXACTLY)
                    );

                    return;
                }

                // just leave it to super.
                //
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            // only adjust width
            //
            if (useWidthRatio) {

                double mW = mD.getIntrinsicWidth();

                if (mW > 0) {
                    double mH = mD.getIntrinsicHeight();
                    // heightSpecSize now holds a full measure spec, not a size. Example: eW 300
                    // and a 200x100 drawable give 300*100/200 = 150, so an EXACTLY spec of 150
                    // plus vertical padding; the width spec passes through unchanged.
                    heightSpecSize = MeasureSpec.makeMeasureSpec(
                            (int) (((eW * mH) / mW) + 0.5) + pV,
                            MeasureSpec.EXACTLY
                    );

                    super.onMeasure(widthMeasureSpec, heightSpecSize);
                    return;
                }

                // just leave it to super.
                //
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            // only adjust height
            //
            if (useHeightRatio) {

                double mH = mD.getIntrinsicHeight();

                if (mH > 0) {
                    double mW = mD.getIntrinsicWidth();
                    // widthSpecSize now holds a full measure spec. Example: eH 150 and a 200x100
                    // drawable give 150*200/100 = 300 plus horizontal padding; the height spec
                    // passes through unchanged.
                    widthSpecSize = MeasureSpec.makeMeasureSpec(
                            (int) (((eH * mW) / mH) + 0.5) + pH,
                            MeasureSpec.EXACTLY
                    );

                    super.onMeasure(widthSpecSize, heightMeasureSpec);
                    return;
                }

                // just leave it to super.
                //
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            // just leave it to super.
            //
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // just leave it to super.
        //
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
