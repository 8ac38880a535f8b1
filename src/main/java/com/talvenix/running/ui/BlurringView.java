/*
 * Draws a blurred, downscaled copy of another view into itself. The target is set with
 * setBlurredView. On each draw, prepareBitmap renders that view at one quarter of each side into a
 * cached bitmap, applyBlur blurs it only when that bitmap was just rebuilt, and onDraw scales it
 * back up. The cache is reused while its size matches, so later changes in the target's content do
 * not appear until its size changes.
 */
package com.talvenix.running.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.talvenix.running.Program;
import com.talvenix.running.utils.Theme;
import com.talvenix.sportsprofile.utils.BitmapBlur;

public class BlurringView extends View {
	private Bitmap blurBitmap;
	private Canvas blurCanvas;

	private int blurRadius;
	private View blurredView;
	/**
	 * Each side of the copy is this many times smaller than the blurred view, and onDraw scales by
	 * the same factor to enlarge it again.
	 */
	private int scaleFactor = 4;

	public BlurringView(Context context) {
		this(context, null);
	}

	public BlurringView(Context context, AttributeSet attrs) {
		super(context, attrs);

		final int radius = Program.dpToPx(2f);
		setBlurRadius(radius);
	}

	protected boolean prepareBitmap() {
		final int width = blurredView.getWidth() / scaleFactor;
		final int height = blurredView.getHeight() / scaleFactor;

		// The size is rounded down to a multiple of 4 and then 4 is added, so it is always a
		// positive multiple of 4. For example, a width of 1001 gives 250, then 250 - 2 + 4 = 252,
		// and a zero-size view still gets 4.
		final int blurWidth = width - (width % 4) + 4;
		final int blurHeight = height - (height % 4) + 4;

		if (blurBitmap != null && blurBitmap.getWidth() == blurWidth && blurBitmap.getHeight() == blurHeight) {
			return false;
		}

		blurBitmap = Bitmap.createBitmap(blurWidth, blurHeight, Bitmap.Config.ARGB_8888);
		if (blurBitmap == null) {
			return false;
		}

		blurCanvas = new Canvas(blurBitmap);
		blurCanvas.scale(1f / scaleFactor, 1f / scaleFactor);
		// The fill goes in before the view draws, so transparent parts of the view show the theme
		// text color.
		blurBitmap.eraseColor(Theme.getTextColor(Program.getContext()));
		blurredView.draw(blurCanvas);
		return true;
	}

	protected void applyBlur() {
		BitmapBlur.blur(blurBitmap, blurRadius);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (blurredView != null) {
			// This is true only when the bitmap was just rebuilt, so the blur runs once per new
			// bitmap and not on every frame.
			final boolean r = prepareBitmap();

			if (r) {
				applyBlur();
			}

			if (blurBitmap != null) {
				canvas.save();
				// Scaling by the factor stretches the small bitmap back to roughly the view's
				// size, and the rounding up can make it reach a few pixels past it.
				canvas.scale(scaleFactor, scaleFactor);
				canvas.drawBitmap(blurBitmap, 0, 0, null);
				canvas.restore();
			}
		}
	}

	public void setBlurRadius(int radius) {
		this.blurRadius = radius;
	}

	public void setBlurredView(View view) {
		blurredView = view;
	}
}
