/*
 * An ImageView that sizes its measured box to follow the drawable's intrinsic proportions. The
 * constructor reads a flag mask, an optional ancestor ID and two ratios from styled attributes.
 * onMeasure first caps the content area at a fraction of that ancestor, then derives one or both
 * dimensions from the drawable and passes exact specs to ImageView's own measuring. Padding is
 * removed before the ratio math and added back afterwards.
 */
package com.mivorio.dev640835.app634405;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean fixWidthAspect;
	private final boolean fixHeightAspect;
	private final int ratioParentId;
	private final double widthRatio;
	private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.AspectRatioImageView, defStyle, 0);
        // Attribute 0 is a bit mask: 1 sets only the width flag, 2 only the height flag, 3 both.
        fixWidthAspect = (a.getInt(0, 0) & 1) == 1;
        fixHeightAspect = (a.getInt(0, 0) & 2) == 2;

		// -1 means no ancestor; ratios of 1 for both also skip the search.
		ratioParentId = a.getResourceId(1, -1);
		widthRatio = a.getFloat(2, 1);
		heightRatio = a.getFloat(3, 1);

        a.recycle();
    }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int hPadding = getPaddingLeft() + getPaddingRight();
		int vPadding = getPaddingTop() + getPaddingBottom();

		double measuredWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
		double measuredHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

		// Limit the available size to a fraction of the given ancestor's size.
		if (ratioParentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			// Walks up the hierarchy until an ancestor's ID matches or the parent is not a View.
			View upParent = this.getParent() instanceof View ? (View) this.getParent() : null;

			while (upParent != null) {
				if (upParent.getId() == ratioParentId) {
					ViewGroup.LayoutParams layoutParams = upParent.getLayoutParams();

					if (layoutParams != null) {
						double maxWidth;
						double maxHeight;

						// A positive layout width is a fixed pixel size; MATCH_PARENT and
						// WRAP_CONTENT are negative, so the ancestor's last measured width is used
						// instead. Example: width 1000, widthRatio 0.5, hPadding 20 gives maxWidth
						// 480.
						if (layoutParams.width > 0) {
							maxWidth = (layoutParams.width * widthRatio) - hPadding;
						}
						else {
							maxWidth = (upParent.getMeasuredWidth() * widthRatio) - hPadding;
						}

						if (layoutParams.height > 0) {
							maxHeight = (layoutParams.height * heightRatio) - vPadding;
						}
						else {
							maxHeight = (upParent.getMeasuredHeight() * heightRatio) - vPadding;
						}

						// A limit only shrinks the size and is ignored when zero or negative.
						if (maxHeight > 0 && measuredHeight > maxHeight) {
							measuredHeight = maxHeight;
						}

						if (maxWidth > 0 && measuredWidth > maxWidth) {
							measuredWidth = maxWidth;
						}
					}
					// Only the first matching ancestor counts, even without layout params.
					break;
				}
				upParent = upParent.getParent() instanceof View ? (View) upParent.getParent() : null;
			}
		}

        // The capped sizes reach the final spec only through these branches; with no drawable or
        // no flag set, the incoming specs pass through unchanged.
        Drawable d = getDrawable();
        if (d != null) {
            if (fixWidthAspect && fixHeightAspect) {
                double imageWidth = d.getIntrinsicWidth();
                double imageHeight = d.getIntrinsicHeight();

                if (imageWidth > 0 && imageHeight > 0) {
					// Scales by the smaller fit factor so the image fits inside the box. Example:
					// box 300x400, image 100x50 gives factors 3 and 8, so 300x150 plus padding.
					final double widthFactorMin = Math.abs(measuredWidth / imageWidth);
					final double heightFactorMin = Math.abs(measuredHeight / imageHeight);
					final double minFactor = Math.min(widthFactorMin, heightFactorMin);
                    measuredWidth = imageWidth * minFactor;
                    measuredHeight = imageHeight * minFactor;

					// Adding 0.5 before the cast rounds to the nearest pixel.
					widthSize = (int)(measuredWidth + 0.5) + hPadding;
					widthMode = MeasureSpec.EXACTLY;

					heightSize = (int)(measuredHeight + 0.5) + vPadding;
					heightMode = MeasureSpec.EXACTLY;
                }
            }
			else if (fixWidthAspect) {
				double imageWidth = d.getIntrinsicWidth();
				double imageHeight = d.getIntrinsicHeight();

				if (imageWidth > 0) {
					// Width 200 with a 100x50 image gives height 100; only the height spec becomes
					// EXACTLY.
					measuredHeight = imageHeight * measuredWidth / imageWidth;

					heightSize = (int)(measuredHeight + 0.5) + vPadding;
					heightMode = MeasureSpec.EXACTLY;
				}
			}
			else if (fixHeightAspect) {
				double imageHeight = d.getIntrinsicHeight();
				double imageWidth = d.getIntrinsicWidth();

				if (imageHeight > 0) {
					measuredWidth = imageWidth * measuredHeight / imageHeight;

					widthSize = (int)(measuredWidth + 0.5) + hPadding;
					widthMode = MeasureSpec.EXACTLY;
				}
			}
        }

		widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, widthMode);
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, heightMode);

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
