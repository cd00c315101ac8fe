/*
 * Checks how AspectRatioImageView measures itself around a 200 x 100 drawable. view builds it from
 * layout attributes, and measure gives it an exact width and an at-most height. The tests cover
 * deriving one side from the drawable's 2:1 ratio and the cap that widthRatio takes from an
 * ancestor whose id matches targetViewId.
 */
package com.bellarix.lagurara;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	private final Activity activity = Robolectric.setupActivity(Activity.class);

	/** A view as a layout would inflate it, showing a 200 x 100 drawable. */
	private AspectRatioImageView view(String adjust, String widthRatio) {
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjust, adjust)
				.addAttribute(R.attr.widthRatio, widthRatio)
				.addAttribute(R.attr.targetViewId, "@id/audio_cache_notification")
				.build();
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		return view;
	}

	private static void measure(AspectRatioImageView view, int width, int height) {
		// The width is fixed and the height only bounded, so the view may choose any height up to
		// the limit.
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
	}

	@Test
	public void derivesTheOtherSideFromTheDrawableRatio() {
		// With adjust width, the 300 px width is kept and halved for the 2:1 drawable to 150; with
		// adjust height, the 50 px limit is kept and doubled to a width of 100.
		AspectRatioImageView width = view("width", "1");
		measure(width, 300, 1000);
		assertEquals(300, width.getMeasuredWidth());
		assertEquals(150, width.getMeasuredHeight());

		AspectRatioImageView height = view("height", "1");
		measure(height, 1000, 50);
		assertEquals(100, height.getMeasuredWidth());
		assertEquals(50, height.getMeasuredHeight());

		AspectRatioImageView both = view("width|height", "1");
		measure(both, 300, 300);
		assertEquals(300, both.getMeasuredWidth());
		assertEquals(150, both.getMeasuredHeight());
	}

	@Test
	public void isCappedByAFractionOfTheAncestorWithTheTargetId() {
		FrameLayout ancestor = new FrameLayout(activity);
		ancestor.setId(R.id.audio_cache_notification);
		// The 400 px size is given only as layout params, and the middle frame puts the target one
		// level above the view's parent.
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		FrameLayout middle = new FrameLayout(activity);
		ancestor.addView(middle);
		AspectRatioImageView view = view("width", "0.5");
		middle.addView(view);
		measure(view, 300, 1000);
		// 100 matches a width cap of 0.5 x 400 = 200 px halved by the 2:1 drawable, below the 150
		// that the 300 px width alone would give.
		assertEquals(100, view.getMeasuredHeight());
	}

	@Test
	public void keepsTheSpecBoundsWhenNoAncestorHasTheTargetId() {
		AspectRatioImageView view = view("width", "0.5");
		activity.setContentView(view);
		measure(view, 300, 1000);
		// Without a matching ancestor the ratio has no effect and the plain 300 / 2 = 150 stands.
		assertEquals(150, view.getMeasuredHeight());
	}
}
