/*
 * An ImageView that measures itself so its drawable keeps its proportions. The constructor reads
 * the XML attributes once into final fields, and each measure pass then uses them. It first takes
 * the spec size minus padding as the content limit. If an ancestor id and a non-unit ratio are
 * set, it may shrink that limit to a fraction of that ancestor's size. With both aspect flags set,
 * it scales the drawable to fit both limits. With one flag set, it derives the other side from
 * that limit, and otherwise it measures like a plain ImageView.
 */
package com.miritix.kennyg;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * Both flags set means fitting the drawable inside both limits; exactly one set means deriving
     * the other dimension from that side's limit.
     */
    private final boolean keepWidthAspect;
    private final boolean keepHeightAspect;

    /**
     * Id of an ancestor whose size, multiplied by the ratios below, can further cap the content
     * space; View.NO_ID disables this.
     */
    private final int parentViewId;
    /**
     * Fractions of that ancestor's width and height, defaulting to 1.0; when both stay 1.0 the
     * ancestor search is skipped even if an id is given.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray attributes = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);

        // Bit 1 keeps the width aspect, bit 2 keeps the height aspect
        keepWidthAspect = (attributes.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 0x1) == 0x1;
        keepHeightAspect = (attributes.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 0x2) == 0x2;

        parentViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
        widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // Must come after the last attribute read, since the TypedArray may not be used once
        // recycled.
        attributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int paddingWidth = getPaddingLeft() + getPaddingRight();
        final int paddingHeight = getPaddingTop() + getPaddingBottom();

        // Content space inside the padding; for example, a 400px spec with 16px padding on each
        // side leaves 368.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        if (parentViewId != View.NO_ID) {
            if (widthRatio != 1.0 || heightRatio != 1.0) {
                View parentView = getParent() instanceof View ? (View) getParent() : null;

                // Stops at the first ancestor with the matching id; if none matches up to the
                // window root, which is no view, the limits stay as the spec gave them.
                while (parentView != null) {
                    if (parentView.getId() == parentViewId) {
                        ViewGroup.LayoutParams params = parentView.getLayoutParams();

                        if (params != null) {
                            int parentWidth = 0;
                            int parentHeight = 0;

                            // A positive layout size is a fixed pixel value; MATCH_PARENT and
                            // WRAP_CONTENT are negative, so those fall back to the ancestor's last
                            // measured size.
                            if (params.width > 0) {
                                parentWidth = params.width;
                            } else {
                                parentWidth = parentView.getMeasuredWidth();
                            }

                            if (params.height > 0) {
                                parentHeight = params.height;
                            } else {
                                parentHeight = parentView.getMeasuredHeight();
                            }

                            // Example: an ancestor 1000px wide with widthRatio 0.5 and 20px of
                            // total padding suggests 480.
                            double suggestedWidth = parentWidth * widthRatio - paddingWidth;
                            double suggestedHeight = parentHeight * heightRatio - paddingHeight;

                            // The ancestor can only tighten the limit, and a non-positive
                            // suggestion, such as from an unmeasured ancestor, is ignored.
                            if (suggestedWidth > 0 && maxWidth > suggestedWidth)
                                maxWidth = suggestedWidth;

                            if (suggestedHeight > 0 && maxHeight > suggestedHeight)
                                maxHeight = suggestedHeight;
                        }

                        break;
                    }

                    parentView = parentView.getParent() instanceof View ? (View) parentView.getParent() : null;
                }
            }
        }

        final Drawable d = getDrawable();

        if (d != null) {
            if (keepWidthAspect && keepHeightAspect) {
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();

                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // Math.abs keeps the factor non-negative when the padding exceeds the spec
                    // size.
                    double widthFactor = Math.abs(maxWidth / intrinsicWidth);
                    // An unspecified height (a vertical scroll container) sets no limit.
                    double heightFactor = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                            ? widthFactor : Math.abs(maxHeight / intrinsicHeight);

                    // Example: a 200x100 drawable with limits of 600x200 gives factors 3 and 2, so
                    // it scales by 2 to 400x200 plus padding.
                    double scaleFactor = Math.min(widthFactor, heightFactor);

                    // Adding 0.5 before the int cast rounds the non-negative sizes to the nearest
                    // pixel, and EXACTLY fixes the view at that size.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(((int) (intrinsicWidth * scaleFactor + 0.5)) + paddingWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(((int) (intrinsicHeight * scaleFactor + 0.5)) + paddingHeight, MeasureSpec.EXACTLY));
                } else {
                    // Drawables without an intrinsic size, such as a ColorDrawable reporting -1,
                    // fall back to default measuring.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (keepWidthAspect) {
                double intrinsicWidth = d.getIntrinsicWidth();

                if (intrinsicWidth > 0) {
                    double intrinsicHeight = d.getIntrinsicHeight();
                    // Example: a 300px width limit with a 200x100 drawable gives a 150px height,
                    // while the width keeps the original spec.
                    double scaledHeight = maxWidth * intrinsicHeight / intrinsicWidth;

                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(((int) (scaledHeight + 0.5)) + paddingHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (keepHeightAspect) {
                double intrinsicHeight = d.getIntrinsicHeight();

                if (intrinsicHeight > 0) {
                    double intrinsicWidth = d.getIntrinsicWidth();
                    // Example: a 150px height limit with a 200x100 drawable gives a 300px width,
                    // while the height keeps the original spec.
                    double scaledWidth = maxHeight * intrinsicWidth / intrinsicHeight;

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(((int) (scaledWidth + 0.5)) + paddingWidth, MeasureSpec.EXACTLY),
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
