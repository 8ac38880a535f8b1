/*
 * Measures its children as a FrameLayout and then shrinks its own measured size to a square whose
 * side is the smaller of the measured width and height.
 */
package com.talvenix.running.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SquareLayout extends FrameLayout {
	public SquareLayout(Context context) {
		super(context);
	}

	public SquareLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public SquareLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int measuredWidth = getMeasuredWidth();
		int measuredHeight = getMeasuredHeight();
		int measured = Math.min(measuredWidth, measuredHeight);
		// Only this layout's own size changes here. The children keep the sizes measured against
		// the original bounds, so a 300x500 result becomes 300x300 while a child could still be
		// measured to 500 tall.
		setMeasuredDimension(measured, measured);
	}
}
