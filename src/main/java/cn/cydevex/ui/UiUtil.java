package cn.cydevex.ui;

import android.view.View;
import android.view.ViewGroup;

public class UiUtil {
	/**
	 * Measures a view that is not attached yet, so that getMeasuredHeight() is valid.
	 */
	public static void measureView(View view) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		// The width is unconstrained, so the measured width is whatever the view asks for.
		int width = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		// Only a positive fixed height is kept exactly. Zero and the negative WRAP_CONTENT and
		// MATCH_PARENT constants fall back to unspecified.
		int height = lp != null && lp.height > 0
				? View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY)
				: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(width, height);
	}
}
