/*
 * Lets callers chain text and image appends in one expression. Only append(CharSequence) is
 * overridden, so the other append overloads still return the base type.
 */
package com.talvenix.sportsprofile.utils;

import android.text.SpannableStringBuilder;
import android.text.Spanned;

/**
 * SpannableStringBuilder whose appends chain as this type; appendImage adds one placeholder
 * character carrying the given span (an ImageSpan).
 */
public class ImageSpanBuilder extends SpannableStringBuilder {

	public ImageSpanBuilder appendImage(Object span) {
		int start = length();
		super.append(" ");
		setSpan(span, start, length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return this;
	}

	@Override
	public ImageSpanBuilder append(CharSequence text) {
		super.append(text);
		return this;
	}
}
