/*
 * Holds a Glide transformation that circle-crops a bitmap to the requested size, with its caching
 * keyed on the class.
 */
package com.talvenix.sportsprofile.utils;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Glide bitmap transformations for profile photos.
 */
public class ImageTransformations {

	/** Crops the picture to a centred circle. */
	public static class CircleTransform extends BitmapTransformation {
		public CircleTransform(Context context) {
		}

		@Override
		protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
			// Delegates all of the work to Glide's circleCrop.
			return TransformationUtils.circleCrop(pool, toTransform, outWidth, outHeight);
		}

		@Override
		public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
			// The key holds only the class name, so Glide reuses a cached result for any instance
			// of the same class.
			messageDigest.update(getClass().getName().getBytes(Charset.forName("UTF-8")));
		}

		@Override
		public boolean equals(Object o) {
			// Only instances of the exact same class are equal, which matches the cache key; a
			// subclass is not equal to its parent.
			return o != null && o.getClass() == getClass();
		}

		@Override
		public int hashCode() {
			return getClass().getName().hashCode();
		}
	}
}
