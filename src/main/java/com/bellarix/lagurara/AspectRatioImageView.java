/*
 * An ImageView that sizes itself from its drawable's intrinsic aspect ratio, with the available
 * space optionally capped by a fraction of a chosen ancestor's size. The constructor reads every
 * setting once from styled attributes into final fields. onMeasure first turns the incoming specs
 * into content space by taking off padding. It then may shrink that space by walking up to the
 * ancestor whose id matches, and finally picks fit-both, width-driven, height-driven or plain
 * ImageView measuring.
 */
package com.bellarix.lagurara;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int targetViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Both flags come from the same integer, so a value with both bits set, such as 3, turns
		// on both adjustments.
		this.adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x1) == 0x1;
		this.adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x2) == 0x2;
		// NO_ID means there is no ancestor cap. Both ratios default to 1.
		this.targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_targetViewId, View.NO_ID);
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		final int horizontalPadding = getPaddingLeft() + getPaddingRight();
		final int verticalPadding = getPaddingTop() + getPaddingBottom();

		double targetViewWidth = (double) widthSize - horizontalPadding;
		double targetViewHeight = (double) heightSize - verticalPadding;

		// The ancestor walk runs only when an id is set and at least one ratio differs from 1, so
		// with both ratios at 1 the id has no effect.
		if (this.targetViewId != View.NO_ID && (this.widthRatio != 1 || this.heightRatio != 1)) {
			View potentialParent = this.getParent() instanceof View ? (View) this.getParent() : null;

			while (potentialParent != null) {
				if (potentialParent.getId() == this.targetViewId) {

					final ViewGroup.LayoutParams params = potentialParent.getLayoutParams();
					if (params != null) {

						// A positive fixed layout size wins; MATCH_PARENT and WRAP_CONTENT are
						// negative, so those fall back to the measured size. For example, width
						// 1000 with widthRatio 0.5 and padding 20 gives a cap of 480.
						double potentialParentWidth = params.width > 0 ? params.width : potentialParent.getMeasuredWidth();
						potentialParentWidth *= this.widthRatio;
						potentialParentWidth -= horizontalPadding;

						double potentialParentHeight = params.height > 0 ? params.height : potentialParent.getMeasuredHeight();
						potentialParentHeight *= this.heightRatio;
						potentialParentHeight -= verticalPadding;

						// The cap only ever shrinks the space, and a non-positive cap is ignored:
						// a 700 content width with a 480 cap becomes 480.
						if (potentialParentWidth > 0 && targetViewWidth > potentialParentWidth) {
							targetViewWidth = potentialParentWidth;
						}
						if (potentialParentHeight > 0 && targetViewHeight > potentialParentHeight) {
							targetViewHeight = potentialParentHeight;
						}
					}
					// Only the nearest matching ancestor is used; if none matches, the loop ends
					// at the root with no cap.
					break;
				}
				potentialParent = potentialParent.getParent() instanceof View ? (View) potentialParent.getParent() : null;
			}
		}

		Drawable d = this.getDrawable();

		if (d != null) {

			if (this.adjustWidth && this.adjustHeight) {
				double w = d.getIntrinsicWidth();
				double h = d.getIntrinsicHeight();

				if (w > 0 && h > 0) {
					// We restrict the scale to the target view parent bounds
					// (either parent or layout)
					double scale = Math.min(Math.abs(targetViewWidth / w), Math.abs(targetViewHeight / h));

					// Adding 0.5 before the int cast rounds to the nearest pixel instead of
					// truncating.
					w = w * scale + 0.5;
					h = h * scale + 0.5;

					super.onMeasure(MeasureSpec.makeMeasureSpec((int) w + horizontalPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) h + verticalPadding, MeasureSpec.EXACTLY));
				} else {
					// Drawables with no intrinsic size report a non-positive value and get normal
					// ImageView measuring.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.adjustWidth) {
				double w = d.getIntrinsicWidth();
				double h = d.getIntrinsicHeight();

				if (w > 0) {
					// Height follows width: with 480 of width and a 200x100 drawable, h =
					// 480*100/200 + 0.5 = 240.5, cast to 240. The width spec is passed on
					// unchanged.
					h = targetViewWidth * h / w + 0.5;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) h + verticalPadding, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.adjustHeight) {
				double w = d.getIntrinsicWidth();
				double h = d.getIntrinsicHeight();

				if (h > 0) {
					// Height-driven mirror of the branch above: width = height * w / h, with the
					// height spec kept as given.
					w = targetViewHeight * w / h + 0.5;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) w + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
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
