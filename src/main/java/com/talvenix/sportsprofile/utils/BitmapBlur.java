/*
 * blur copies the pixels into an int array, then runs three horizontal-then-vertical box passes
 * between that array and a second one, then writes the result back. Each pass keeps running
 * channel sums, so its cost does not grow with the radius. BlurTransform prepares a mutable
 * ARGB_8888 copy for it inside Glide.
 */
package com.talvenix.sportsprofile.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Box blur of a mutable bitmap in place (three passes approach a gaussian), and the Glide
 * transformations built on it.
 */
public class BitmapBlur {
	private static final int PASSES = 3;

	public static void blur(Bitmap bitmap, int radius) {
		// Nothing happens for a null or immutable bitmap or for a radius under 1.
		if (bitmap == null || radius < 1 || !bitmap.isMutable())
			return;
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// Two full-size int arrays are allocated per call, about 4 MB each for 1000 x 1000 pixels.
		int[] pixels = new int[w * h];
		int[] buffer = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		for (int pass = 0; pass < PASSES; pass++) {
			// The horizontal pass writes into buffer and the vertical pass writes back into
			// pixels, so pixels holds the result after each pass.
			boxBlur(pixels, buffer, w, h, radius, true);
			boxBlur(buffer, pixels, w, h, radius, false);
		}
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
	}

	/** Averages each channel over 2 * radius + 1 pixels of a row (or a column), edges clamped. */
	private static void boxBlur(int[] in, int[] out, int w, int h, int radius, boolean horizontal) {
		int lines = horizontal ? h : w;
		int length = horizontal ? w : h;
		int step = horizontal ? 1 : w;
		int window = 2 * radius + 1;
		for (int line = 0; line < lines; line++) {
			int base = horizontal ? line * w : line;
			int a = 0, r = 0, g = 0, b = 0;
			// Seeds the sum for pixel 0, with clamped indexes repeating the edge: at radius 2 it
			// adds pixel 0 three times, plus pixels 1 and 2.
			for (int i = -radius; i <= radius; i++) {
				int p = in[base + clamp(i, length) * step];
				a += p >>> 24; r += (p >> 16) & 0xFF; g += (p >> 8) & 0xFF; b += p & 0xFF;
			}
			for (int i = 0; i < length; i++) {
				// Integer division by window rounds each channel down; at radius 8 it divides by
				// 17.
				out[base + i * step] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
				// Slides the window one step by dropping the pixel at i - radius and adding the
				// one at i + radius + 1, which gives the sum centred on i + 1.
				int pOut = in[base + clamp(i - radius, length) * step];
				int pIn = in[base + clamp(i + radius + 1, length) * step];
				// Alpha uses >>>, so the top byte is read unsigned.
				a += (pIn >>> 24) - (pOut >>> 24);
				r += ((pIn >> 16) & 0xFF) - ((pOut >> 16) & 0xFF);
				g += ((pIn >> 8) & 0xFF) - ((pOut >> 8) & 0xFF);
				b += (pIn & 0xFF) - (pOut & 0xFF);
			}
		}
	}

	private static int clamp(int i, int length) {
		return i < 0 ? 0 : (i >= length ? length - 1 : i);
	}

	/** Crops the picture to fill the target and blurs it. */
	public static class BlurTransform extends BitmapTransformation {
		private static final int RADIUS = 8;

		public BlurTransform(Context context) {
		}

		@Override
		protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
			// Centre-crops first, then copies into a pooled ARGB_8888 bitmap, because blur skips
			// immutable bitmaps.
			Bitmap cropped = TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight);
			Bitmap result = pool.get(cropped.getWidth(), cropped.getHeight(), Bitmap.Config.ARGB_8888);
			new Canvas(result).drawBitmap(cropped, 0, 0, null);
			// The crop goes back to the pool only when it is a new bitmap; the input bitmap stays
			// with Glide.
			if (cropped != toTransform)
				pool.put(cropped);
			blur(result, RADIUS);
			return result;
		}

		@Override
		public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
			// The key is only the class name; the radius is fixed, so all instances give the same
			// output and share cache entries.
			messageDigest.update(getClass().getName().getBytes(Charset.forName("UTF-8")));
		}

		@Override
		public boolean equals(Object o) {
			return o != null && o.getClass() == getClass();
		}

		@Override
		public int hashCode() {
			return getClass().getName().hashCode();
		}
	}

	/**
	 * equals, hashCode and the cache key all use getClass(), so this subclass is cached apart from
	 * its parent even though it crops the same way.
	 */
	public static class CircleTransform extends ImageTransformations.CircleTransform {
		public CircleTransform(Context context) {
			super(context);
		}
	}
}
